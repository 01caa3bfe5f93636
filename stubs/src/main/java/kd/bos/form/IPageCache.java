/* Stand-in for the ERP platform (kd.bos): the string cache of one form page. */
package kd.bos.form;

public interface IPageCache {

    /** The value under the key, or null. */
    String get(String key);

    void put(String key, String value);
}

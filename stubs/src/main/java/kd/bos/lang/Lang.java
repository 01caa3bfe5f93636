/* Stand-in for the ERP platform (kd.bos): the language of a request. */
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US
}

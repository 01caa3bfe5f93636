/* Stand-in for the ERP platform (kd.bos): an in-memory page cache for the plain form view. */
package kd.bos.form.plain;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PlainPageCache implements IPageCache {

    private final Map<String, String> values = new LinkedHashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    /** A copy of everything cached. */
    public Map<String, String> getAll() {
        return new LinkedHashMap<>(values);
    }
}

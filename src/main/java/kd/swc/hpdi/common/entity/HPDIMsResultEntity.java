package kd.swc.hpdi.common.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * Normalises whatever a configured remote API returns into a list of row maps: a list or array
 * of maps, a single map, a result map carrying its rows under "data" (a false "success" gives no
 * rows), or the same as a JSON string. Anything else gives no rows.
 */
public class HPDIMsResultEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Map<String, Object>> resultEntity;

    private HPDIMsResultEntity(List<Map<String, Object>> resultEntity) {
        this.resultEntity = resultEntity;
    }

    public static HPDIMsResultEntity build(Object remoteResult) {
        List<Map<String, Object>> rows = new ArrayList<>(10);
        collect(remoteResult, rows);
        return new HPDIMsResultEntity(rows);
    }

    private static void collect(Object value, List<Map<String, Object>> rows) {
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.startsWith("{") || text.startsWith("[")) {
                collect(JSON.parse(text), rows);
            }
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (map.containsKey("data") && (map.containsKey("success") || map.size() == 1)) {
                if (!Boolean.FALSE.equals(map.get("success"))) {
                    collect(map.get("data"), rows);
                }
                return;
            }
            Map<String, Object> row = new LinkedHashMap<>(map.size() * 2);
            map.forEach((key, item) -> row.put(String.valueOf(key), item));
            rows.add(row);
        } else if (value instanceof Collection || value instanceof Object[]) {
            Collection<?> items = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            for (Object item : items) {
                if (item instanceof Map) {
                    collect(item, rows);
                }
            }
        }
    }

    public List<Map<String, Object>> getResultEntity() {
        return resultEntity;
    }
}

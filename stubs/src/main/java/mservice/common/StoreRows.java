/* Support for the replacements of other apps' remote services (mservice.*): reads and writes of the
 * stand-in store, and plain row maps built from the declared fields in metadata/<entity>.json. */
package mservice.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class StoreRows {

    private static final Map<String, Map<String, String>> KINDS = new ConcurrentHashMap<>();

    private StoreRows() {
    }

    public static DynamicObject[] query(String entity, String orderBy, QFilter... filters) {
        return ORM.create().query(entity, filters, orderBy);
    }

    public static DynamicObject[] query(String entity, QFilter... filters) {
        return query(entity, null, filters);
    }

    public static DynamicObject one(String entity, Object pk) {
        return pk == null ? null : ORM.create().queryOne(entity, pk);
    }

    public static void save(DynamicObject... objects) {
        if (objects.length > 0) {
            ORM.create().save(objects);
        }
    }

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** Declared top-level fields of an entity (name to kind), in file order; empty without a file. */
    public static Map<String, String> fieldKinds(String entity) {
        return KINDS.computeIfAbsent(entity, StoreRows::readKinds);
    }

    private static Map<String, String> readKinds(String entity) {
        String path = "metadata/" + entity + ".json";
        try (InputStream in = StoreRows.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return Collections.emptyMap();
            }
            byte[] bytes = readAll(in);
            JSONObject meta = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), Feature.OrderedField);
            JSONObject fields = meta.getJSONObject("fields");
            Map<String, String> kinds = new LinkedHashMap<>();
            if (fields != null) {
                fields.forEach((name, def) -> kinds.put(name,
                        def instanceof JSONObject ? ((JSONObject) def).getString("type") : String.valueOf(def)));
            }
            return kinds;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * A plain row map: "id", each declared simple field by its name, each reference as "<field>_id"
     * holding the referenced pk. Collections are left out.
     */
    public static Map<String, Object> toRowMap(DynamicObject row) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", row.getPkValue());
        fieldKinds(row.getDynamicObjectType().getName()).forEach((name, kind) -> {
            if ("basedata".equals(kind)) {
                map.put(name + "_id", pkOf(row.get(name)));
            } else if (!"entry".equals(kind) && !"mulbasedata".equals(kind)) {
                map.put(name, row.get(name));
            }
        });
        return map;
    }

    /** The pk of a referenced object, or the value itself when it is no object. */
    public static Object pkOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            return 0L;
        }
        return Long.parseLong(String.valueOf(value).trim());
    }
}

/* Stand-in for the ERP platform (kd.bos): entity metadata, read from the class-path JSON files metadata/<entity>.json. */
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

/**
 * File format: {"name", "pkType": "long"|"string", "fields": {key: kind | {"type", "entity", "fields"}},
 * "operations": {opKey: plug-in class}}. Kinds: text, long, int, boolean, date, decimal, basedata,
 * mulbasedata, entry. An entity without a file gets a type with only {@code id} (long).
 */
public final class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return CACHE.computeIfAbsent(entityName, EntityMetadataCache::load);
    }

    private static MainEntityType load(String entityName) {
        JSONObject json = readJson("metadata/" + entityName + ".json");
        MainEntityType type = new MainEntityType(entityName);
        boolean stringPk = json != null && "string".equalsIgnoreCase(json.getString("pkType"));
        type.addProperty(new DynamicSimpleProperty("id", stringPk ? String.class : Long.class));
        if (json == null) {
            return type;
        }
        addFields(type, json.getJSONObject("fields"));
        JSONObject operations = json.getJSONObject("operations");
        if (operations != null) {
            for (Map.Entry<String, Object> op : operations.entrySet()) {
                type.addOperation(op.getKey(), String.valueOf(op.getValue()));
            }
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String key = field.getKey();
            if ("id".equals(key)) {
                continue;
            }
            JSONObject spec = field.getValue() instanceof JSONObject ? (JSONObject) field.getValue() : null;
            String kind = spec != null ? spec.getString("type") : String.valueOf(field.getValue());
            String entity = spec != null ? spec.getString("entity") : null;
            type.addProperty(createProperty(key, kind, entity, spec));
        }
    }

    private static DynamicProperty createProperty(String key, String kind, String entity, JSONObject spec) {
        switch (kind == null ? "text" : kind.toLowerCase()) {
            case "long":
                return new DynamicSimpleProperty(key, Long.class);
            case "int":
            case "integer":
                return new DynamicSimpleProperty(key, Integer.class);
            case "boolean":
                return new DynamicSimpleProperty(key, Boolean.class);
            case "date":
                return new DynamicSimpleProperty(key, Date.class);
            case "decimal":
                return new DynamicSimpleProperty(key, BigDecimal.class);
            case "basedata":
                return new BasedataProp(key, entity);
            case "mulbasedata": {
                DynamicObjectType rowType = new DynamicObjectType(key);
                rowType.addProperty(new DynamicSimpleProperty("id", Long.class));
                rowType.addProperty(new BasedataProp("fbasedataid", entity));
                return new MulBasedataProp(key, rowType, entity);
            }
            case "entry": {
                DynamicObjectType rowType = new DynamicObjectType(key);
                rowType.addProperty(new DynamicSimpleProperty("id", Long.class));
                rowType.addProperty(new DynamicSimpleProperty("seq", Integer.class));
                addFields(rowType, spec == null ? null : spec.getJSONObject("fields"));
                return new EntryProp(key, rowType);
            }
            case "text":
                return new TextProp(key);
            default:
                throw new IllegalArgumentException("Unknown field kind '" + kind + "' of field " + key);
        }
    }

    private static JSONObject readJson(String resource) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream found = loader == null ? null : loader.getResourceAsStream(resource);
        if (found == null) {
            found = EntityMetadataCache.class.getClassLoader().getResourceAsStream(resource);
        }
        if (found == null) {
            return null;
        }
        try (InputStream in = found) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            return JSON.parseObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + resource + ": " + e.getMessage(), e);
        }
    }
}

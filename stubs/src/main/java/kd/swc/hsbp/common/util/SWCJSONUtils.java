/* Stand-in for the sibling module hsbp: JSON conversion through fastjson. */
package kd.swc.hsbp.common.util;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.ParameterizedTypeImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class SWCJSONUtils {

    /** Writes a DynamicObject as its property values (references nested, collections as lists). */
    private static final SerializeConfig CONFIG = new SerializeConfig();

    static {
        CONFIG.put(DynamicObject.class,
            (serializer, object, fieldName, fieldType, features) -> serializer.write(valuesOf((DynamicObject) object)));
    }

    private SWCJSONUtils() {
    }

    /** The object as JSON text; a failure to serialise is an IOException. */
    public static String toString(Object obj) throws IOException {
        try {
            return JSON.toJSONString(obj, CONFIG, SerializerFeature.IgnoreErrorGetter);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    /** The JSON text read as an object of type clazz; bad text is an IOException. */
    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        try {
            return JSON.parseObject(json, clazz);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The JSON text read as collectionType of elementTypes, e.g. (List.class, Map.class) for a list of maps. */
    public static <T> T cast(String json, Class<?> collectionType, Class<?>... elementTypes) throws IOException {
        try {
            Type type = new ParameterizedTypeImpl(elementTypes, null, collectionType);
            return JSON.parseObject(json, type);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The bean's readable properties as a map (nested beans as maps, dates kept as dates). */
    public static Map<String, Object> convertObjectToMap(Object obj) {
        if (obj == null) {
            return null;
        }
        return (JSONObject) JSON.toJSON(obj);
    }

    /** A bean of type clazz filled from the map, as convertObjectToMap made it. */
    public static <T> T map2Bean(Map<String, Object> map, Class<T> clazz) {
        if (map == null) {
            return null;
        }
        return new JSONObject(map).toJavaObject(clazz);
    }

    private static Map<String, Object> valuesOf(DynamicObject object) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            values.put(property.getName(), object.get(property.getName()));
        }
        return values;
    }
}

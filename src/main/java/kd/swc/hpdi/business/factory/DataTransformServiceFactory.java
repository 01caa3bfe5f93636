package kd.swc.hpdi.business.factory;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.util.TypeUtils;

import kd.swc.hpdi.business.service.DynamicObjectDataConvertService;
import kd.swc.hpdi.business.service.IDataConvertService;

/**
 * Converters from text to a typed value, chosen by type name: a Java type name
 * ("java.lang.Long", "java.util.Date", "kd.bos.dataentity.entity.DynamicObject", ...) or a short
 * one ("long", "Date", ...); the package is ignored and case does not matter. Text types and
 * unknown or missing names have no converter (null): the text is used as it is. Blank text
 * converts to null.
 */
public final class DataTransformServiceFactory {

    private static final Map<String, IDataConvertService> SERVICES = new HashMap<>(16);

    static {
        IDataConvertService longService = value -> isBlank(value) ? null : Long.valueOf(value.trim());
        IDataConvertService intService = value -> isBlank(value) ? null : Integer.valueOf(value.trim());
        IDataConvertService decimalService = value -> isBlank(value) ? null : new BigDecimal(value.trim());
        IDataConvertService booleanService = value -> isBlank(value) ? null
                : "1".equals(value.trim()) || Boolean.parseBoolean(value.trim());
        // Epoch milliseconds or a date text such as "2024-01-31" or "2024-01-31 08:00:00".
        IDataConvertService dateService = value -> isBlank(value) ? null : TypeUtils.castToDate(value.trim());
        SERVICES.put("long", longService);
        SERVICES.put("int", intService);
        SERVICES.put("integer", intService);
        SERVICES.put("bigdecimal", decimalService);
        SERVICES.put("decimal", decimalService);
        SERVICES.put("boolean", booleanService);
        SERVICES.put("date", dateService);
        SERVICES.put("timestamp", dateService);
        SERVICES.put("dynamicobject", new DynamicObjectDataConvertService());
    }

    private DataTransformServiceFactory() {
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static IDataConvertService getService(String type) {
        if (type == null) {
            return null;
        }
        String simpleName = type.substring(type.lastIndexOf('.') + 1).trim().toLowerCase(Locale.ROOT);
        return SERVICES.get(simpleName);
    }
}

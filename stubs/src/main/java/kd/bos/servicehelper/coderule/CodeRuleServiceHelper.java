/* Stand-in for the ERP platform (kd.bos): code rules; the stand-in numbers each entity from its own counter. */
package kd.bos.servicehelper.coderule;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public final class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    private CodeRuleServiceHelper() {
    }

    /** The next number of the entity, e.g. "TASKCENTER-000001" for hpdi_taskcenter. */
    public static String readNumber(String entityNumber, DynamicObject data, String orgId) {
        long next = COUNTERS.computeIfAbsent(entityNumber, key -> new AtomicLong()).incrementAndGet();
        String prefix = entityNumber.substring(entityNumber.indexOf('_') + 1).toUpperCase(Locale.ROOT);
        return String.format(Locale.ROOT, "%s-%06d", prefix, next);
    }
}

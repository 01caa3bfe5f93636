/* Stand-in for the sibling module hsbp: reads a field of an object by reflection. */
package kd.swc.hsbp.common.util;

import java.lang.reflect.Field;

public final class ReflectUtils {

    private ReflectUtils() {
    }

    /**
     * The value of the named field of target, looked up in its class and superclasses; null when
     * target is null or has no such field.
     */
    public static Object getFieldValue(String fieldName, Object target) {
        if (target == null || fieldName == null) {
            return null;
        }
        for (Class<?> clazz = target.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return null;
    }
}

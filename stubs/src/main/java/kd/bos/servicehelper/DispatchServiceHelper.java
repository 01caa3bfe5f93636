/* Stand-in for the ERP platform (kd.bos): remote service dispatch, done in process by reflection to
 * the replacement class mservice.<app>.<Service>. */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    /**
     * Makes {@code mservice.<appId lower case>.<serviceName>} with its no-arg constructor and calls
     * its public method {@code methodName} that takes as many parameters as given. A missing class
     * or method fails as an unreachable service would, with a KDException.
     */
    public static Object invokeService(String factoryKey, String appId, String serviceName, String methodName,
            Object... params) {
        Object[] args = params == null ? new Object[0] : params;
        String className = "mservice." + String.valueOf(appId).toLowerCase(Locale.ROOT) + "." + serviceName;
        Object service;
        try {
            Class<?> type = Class.forName(className);
            service = type.getConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new KDException(e, new ErrorCode("service.unreachable",
                    "service " + serviceName + " of app " + appId + " (" + factoryKey + ") is unreachable: " + e));
        }
        Method method = findMethod(service.getClass(), methodName, args);
        if (method == null) {
            throw new KDException(new ErrorCode("service.method.missing",
                    "service " + className + " has no method " + methodName + " taking " + args.length + " arguments"));
        }
        try {
            // The call runs in process, so the service gets the caller's own argument objects and
            // the caller gets the returned object itself. Any change either side makes to them is
            // seen by the other, unlike a remote dispatch, which passes serialized copies.
            return method.invoke(service, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new KDException(cause, new ErrorCode("service.error", String.valueOf(cause.getMessage())));
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new KDException(e, new ErrorCode("service.error", String.valueOf(e.getMessage())));
        }
    }

    private static Method findMethod(Class<?> type, String name, Object[] args) {
        Method byCount = null;
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length || Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            if (accepts(m.getParameterTypes(), args)) {
                return m;
            }
            if (byCount == null) {
                byCount = m;
            }
        }
        return byCount;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null ? types[i].isPrimitive() : !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        if (t == int.class) {
            return Integer.class;
        }
        if (t == long.class) {
            return Long.class;
        }
        if (t == boolean.class) {
            return Boolean.class;
        }
        if (t == double.class) {
            return Double.class;
        }
        if (t == float.class) {
            return Float.class;
        }
        if (t == short.class) {
            return Short.class;
        }
        if (t == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }
}

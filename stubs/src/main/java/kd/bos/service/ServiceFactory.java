/* Stand-in for the ERP platform (kd.bos): lookup of the platform's in-process services. */
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.PlainScheduleManager;
import kd.bos.schedule.api.ScheduleManager;

public final class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        // Only ScheduleManager is registered here, so any other type throws KDException.
        SERVICES.put(ScheduleManager.class, PlainScheduleManager.getInstance());
    }

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            throw new KDException(new ErrorCode("service.notfound", "no service " + type.getName()));
        }
        return type.cast(service);
    }
}

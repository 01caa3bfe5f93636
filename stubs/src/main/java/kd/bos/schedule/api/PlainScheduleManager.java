/* Stand-in for the ERP platform (kd.bos): an in-process scheduler service that records the plans
 * it disabled. */
package kd.bos.schedule.api;

import java.util.LinkedHashSet;
import java.util.Set;

public class PlainScheduleManager implements ScheduleManager {

    private final Set<String> disabled = new LinkedHashSet<>();

    private PlainScheduleManager() {
    }

    public static PlainScheduleManager getInstance() {
        return Load.INSTANCE;
    }

    @Override
    public synchronized void disableSchedule(String scheduleId) {
        disabled.add(scheduleId);
    }

    /** Forgets the plans disabled so far (the store of a fresh host). */
    public synchronized void clear() {
        disabled.clear();
    }

    public synchronized boolean isDisabled(String scheduleId) {
        return disabled.contains(scheduleId);
    }

    private static class Load {
        private static final PlainScheduleManager INSTANCE = new PlainScheduleManager();
    }
}

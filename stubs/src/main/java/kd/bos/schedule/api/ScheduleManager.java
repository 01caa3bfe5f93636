/* Stand-in for the ERP platform (kd.bos): the scheduler's management service. */
package kd.bos.schedule.api;

public interface ScheduleManager {

    /** Disables the schedule plan with this id, so it is not started again. */
    void disableSchedule(String scheduleId);
}

/*
 * Stand-in for the platform's schedule manager.
 */
package kd.bos.schedule.api;

public interface ScheduleManager {

    void disableSchedule(String scheduleId);
}

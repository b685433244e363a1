/*
 * Stand-in for the platform's schedule manager: schedule states live in standin.Schedules.
 */
package kd.bos.schedule.serviceImpl;

import kd.bos.schedule.api.ScheduleManager;
import standin.Schedules;

public class ScheduleManagerImpl implements ScheduleManager {

    @Override
    public void disableSchedule(String scheduleId) {
        Schedules.disableSchedule(scheduleId);
    }
}

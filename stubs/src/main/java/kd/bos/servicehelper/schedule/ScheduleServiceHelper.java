/*
 * Stand-in for the platform's schedule queries: the runs recorded by standin.Schedules.
 */
package kd.bos.servicehelper.schedule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.schedule.api.TaskInfo;
import standin.Schedules;

public final class ScheduleServiceHelper {

    private ScheduleServiceHelper() {
    }

    /** The run with this id, or null when there is none. */
    public static TaskInfo queryTask(String taskId) {
        return Schedules.task(taskId);
    }

    /** The runs with these ids that exist, in the order of the ids. */
    public static List<TaskInfo> queryTask(List<String> taskIds) {
        List<TaskInfo> tasks = new ArrayList<>();
        if (taskIds != null) {
            for (String taskId : taskIds) {
                TaskInfo task = Schedules.task(taskId);
                if (task != null) {
                    tasks.add(task);
                }
            }
        }
        return tasks;
    }
}

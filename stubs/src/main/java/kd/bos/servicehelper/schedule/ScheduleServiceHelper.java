/*
 * Stand-in for the platform's schedule service: dispatching a job and querying the runs, both kept
 * by standin.Schedules. The product's file-import job creator needs a dispatch call that the
 * product's files do not name; this one takes the task class and its parameters.
 */
package kd.bos.servicehelper.schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.schedule.api.TaskInfo;
import standin.Schedules;

public final class ScheduleServiceHelper {

    private ScheduleServiceHelper() {
    }

    /** Dispatches a job running the task class with the parameters; returns the id of its run. */
    public static String dispatch(String taskClassName, Map<String, Object> params) {
        return Schedules.dispatch(taskClassName, params);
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

/*
 * Stand-in for the platform's record of one run of a scheduled job: its id, status and failure
 * reason (kept by standin.Schedules).
 */
package kd.bos.schedule.api;

public class TaskInfo {

    private final String id;
    private final String taskClassName;
    private final String status;
    private final String failureReason;

    public TaskInfo(String id, String taskClassName, String status, String failureReason) {
        this.id = id;
        this.taskClassName = taskClassName;
        this.status = status;
        this.failureReason = failureReason;
    }

    public String getId() {
        return id;
    }

    public String getTaskClassName() {
        return taskClassName;
    }

    public String getStatus() {
        return status;
    }

    public String getFailureReason() {
        return failureReason;
    }
}

/*
 * Stand-in for the host's task engine (com.adventnet.taskengine.TaskContext): the schedule and task
 * a run belongs to.
 */
package com.adventnet.taskengine;

public class TaskContext {

    private final Long scheduleId;
    private final Long taskId;

    public TaskContext(Long scheduleId, Long taskId) {
        this.scheduleId = scheduleId;
        this.taskId = taskId;
    }

    public Long getScheduleID() {
        return scheduleId;
    }

    public Long getTaskID() {
        return taskId;
    }
}

/*
 * Stand-in for the host's task engine (com.adventnet.taskengine.Task): a class the scheduler runs.
 */
package com.adventnet.taskengine;

public interface Task {

    void executeTask(TaskContext context) throws TaskExecutionException;

    void stopTask() throws TaskExecutionException;
}

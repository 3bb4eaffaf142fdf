/*
 * Stand-in for the host's task engine failure (com.adventnet.taskengine.TaskExecutionException).
 */
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {

    public TaskExecutionException(String message) {
        super(message);
    }
}

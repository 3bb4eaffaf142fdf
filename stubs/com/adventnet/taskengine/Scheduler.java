/*
 * Stand-in for the host's task engine (the "Scheduler" bean, com.adventnet.taskengine.Scheduler):
 * schedules (table Schedule), tasks (TaskEngine_Task) and their pending runs (Task_Input), kept in
 * the main database of the persistence stand-in. runTask does what the engine does when a run is
 * due: it runs the task's class with the run's context.
 */
package com.adventnet.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Scheduler {

    private Persistence persistence() throws Exception {
        return (Persistence) BeanUtil.lookup("Persistence");
    }

    private Row find(String table, String column, Object value) throws Exception {
        Row row = persistence().get(table, new Criteria(new Column(table, column), value, 0)).getFirstRow(table);
        if (row == null) {
            throw new TaskExecutionException("No " + table + " named " + value);
        }
        return row;
    }

    /** Adds the run of taskInputDO's Task_Input row (its SCHEDULE_TIME) for the schedule and task. */
    public void scheduleTask(String scheduleName, String taskName, DataObject taskInputDO) throws Exception {
        Row input = taskInputDO.getFirstRow("Task_Input");
        input.set("SCHEDULE_ID", find("Schedule", "SCHEDULE_NAME", scheduleName).get("SCHEDULE_ID"));
        input.set("TASK_ID", find("TaskEngine_Task", "TASK_NAME", taskName).get("TASK_ID"));
        input.set("EXECUTION_STATUS", "SCHEDULED");
        persistence().add(taskInputDO);
    }

    /** The pending runs of the schedule and task; none when either is unknown. */
    public List<Row> getAllTaskInput(String scheduleName, String taskName) throws Exception {
        List<Row> inputs = new ArrayList<>();
        Row schedule = persistence().get("Schedule", new Criteria(new Column("Schedule", "SCHEDULE_NAME"), scheduleName, 0)).getFirstRow("Schedule");
        Row task = persistence().get("TaskEngine_Task", new Criteria(new Column("TaskEngine_Task", "TASK_NAME"), taskName, 0)).getFirstRow("TaskEngine_Task");
        if (schedule != null && task != null) {
            Iterator<Row> rows = persistence().get("Task_Input", new Criteria(new Column("Task_Input", "SCHEDULE_ID"), schedule.get("SCHEDULE_ID"), 0)
                    .and(new Column("Task_Input", "TASK_ID"), task.get("TASK_ID"), 0, true)).getRows("Task_Input");
            rows.forEachRemaining(inputs::add);
        }
        return inputs;
    }

    /** Removes the pending runs of the task on the schedule. */
    public void unscheduleTask(Long scheduleId, Long taskId) throws Exception {
        persistence().delete(new Criteria(new Column("Task_Input", "SCHEDULE_ID"), scheduleId, 0)
                .and(new Column("Task_Input", "TASK_ID"), taskId, 0, true));
    }

    /** Runs the task of the named schedule now, as the engine runs a due Task_Input. */
    public void runTask(String scheduleName) throws Exception {
        Row schedule = find("Schedule", "SCHEDULE_NAME", scheduleName);
        Row scheduled = find("Scheduled_Task", "SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
        Row task = find("TaskEngine_Task", "TASK_ID", scheduled.get("TASK_ID"));
        Task instance = (Task) Class.forName((String) task.get("CLASS_NAME")).getDeclaredConstructor().newInstance();
        instance.executeTask(new TaskContext((Long) schedule.get("SCHEDULE_ID"), (Long) task.get("TASK_ID")));
    }
}

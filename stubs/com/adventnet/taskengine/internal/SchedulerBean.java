/*
 * Stand-in for the host's task engine internals (com.adventnet.taskengine.internal.SchedulerBean):
 * moves pending runs (an update of Task_Input) in the main database.
 */
package com.adventnet.taskengine.internal;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;

public class SchedulerBean {

    public int updateNextScheduleTime(UpdateQuery query) throws Exception {
        return ((Persistence) BeanUtil.lookup("Persistence")).update(query);
    }
}

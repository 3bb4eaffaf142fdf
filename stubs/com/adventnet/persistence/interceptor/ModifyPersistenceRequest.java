/*
 * Stand-in for the persistence framework's request (com.adventnet.persistence.interceptor).
 */
package com.adventnet.persistence.interceptor;

import com.adventnet.ds.query.UpdateQuery;

public class ModifyPersistenceRequest extends PersistenceRequest {

    public ModifyPersistenceRequest(UpdateQuery target) {
        super(601);
    }
}

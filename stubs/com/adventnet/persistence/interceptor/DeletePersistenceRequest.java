/*
 * Stand-in for the persistence framework's request (com.adventnet.persistence.interceptor).
 */
package com.adventnet.persistence.interceptor;

import com.adventnet.ds.query.DeleteQuery;

public class DeletePersistenceRequest extends PersistenceRequest {

    public DeletePersistenceRequest(DeleteQuery target) {
        super(602);
    }
}

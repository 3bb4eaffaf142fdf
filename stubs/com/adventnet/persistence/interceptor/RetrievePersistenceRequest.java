/*
 * Stand-in for the persistence framework's request (com.adventnet.persistence.interceptor).
 */
package com.adventnet.persistence.interceptor;

import com.adventnet.ds.query.SelectQuery;

public class RetrievePersistenceRequest extends PersistenceRequest {

    public RetrievePersistenceRequest(SelectQuery target) {
        super(603);
    }
}

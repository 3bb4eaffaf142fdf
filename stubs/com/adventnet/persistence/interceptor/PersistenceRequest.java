/*
 * Stand-in for the persistence framework's request (com.adventnet.persistence.interceptor): an
 * operation type (600 create, 601 modify, 602 delete, 603 retrieve) and named properties.
 */
package com.adventnet.persistence.interceptor;

import java.util.HashMap;
import java.util.Map;

public abstract class PersistenceRequest {

    private final int operationType;
    private final Map<String, Object> properties = new HashMap<>();

    protected PersistenceRequest(int operationType) {
        this.operationType = operationType;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setRequestProperty(String name, Object value) {
        properties.put(name, value);
    }
}

/*
 * Stand-in for the persistence framework's request (com.adventnet.persistence.interceptor).
 */
package com.adventnet.persistence.interceptor;

import com.adventnet.persistence.DataObject;

public class CreatePersistenceRequest extends PersistenceRequest {

    public CreatePersistenceRequest(DataObject target) {
        super(600);
    }
}

/*
 * Stand-in for the persistence framework's interceptor chain (com.adventnet.persistence.interceptor).
 */
package com.adventnet.persistence.interceptor;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * Interceptor contract: configure, link a successor, process requests.
 */
public interface PersistenceInterceptor {

    void setBeanConfiguration(DataObject beanDO);

    Object process(PersistenceRequest request) throws DataAccessException;

    void setNextInterceptor(PersistenceInterceptor next);
}

/*
 * Stand-in for the host framework's bean life cycle (com.adventnet.mfw.bean.Initializable): a bean
 * gets its configuration (rows of table "BeanInterceptor", column CLASSNAME) once.
 */
package com.adventnet.mfw.bean;

import com.adventnet.persistence.DataObject;

public interface Initializable {

    void initialize(DataObject beanDO) throws Exception;
}

/*
 * Stand-in for the host framework's bean registry (com.adventnet.mfw.bean.BeanUtil). The beans
 * "Persistence", "PersistenceLite" and "Persistence-NT" are persistence beans over in-memory H2
 * databases, one for each bean name and org or space id, created with the product's schema and the
 * tables the host stand-ins keep (conf/host-schema.sql). "Scheduler" is the task engine stand-in.
 */
package com.adventnet.mfw.bean;

import com.adventnet.persistence.Persistence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BeanUtil {

    static final String[] SCHEMA = {"conf/security-schema.sql", "conf/host-schema.sql"};

    private static final Map<String, Object> BEANS = new ConcurrentHashMap<>();

    public static Object lookup(String beanName) throws Exception {
        return lookup(beanName, null);
    }

    public static Object lookup(String beanName, String id) throws Exception {
        String key = id == null ? beanName : beanName + "_" + id;
        Object bean = BEANS.get(key);
        if (bean == null) {
            synchronized (BEANS) {
                bean = BEANS.get(key);
                if (bean == null) {
                    bean = create(beanName, key);
                    BEANS.put(key, bean);
                }
            }
        }
        return bean;
    }

    private static Object create(String beanName, String key) throws Exception {
        switch (beanName) {
            case "Persistence":
            case "PersistenceLite":
            case "Persistence-NT":
                return new Persistence("jdbc:h2:mem:" + key.replaceAll("[^A-Za-z0-9_]", "_") + ";DB_CLOSE_DELAY=-1", SCHEMA);
            case "Scheduler":
                return new com.adventnet.taskengine.Scheduler();
            default:
                throw new IllegalArgumentException("No bean named " + beanName);
        }
    }
}

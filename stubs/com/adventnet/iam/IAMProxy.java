/*
 * Stand-in for the host's IAM proxy (com.adventnet.iam.IAMProxy) and its service API: the roles
 * the service defines, kept in memory.
 */
package com.adventnet.iam;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public class IAMProxy {

    private static final IAMProxy INSTANCE = new IAMProxy();

    private final ServiceAPI serviceAPI = new ServiceAPI();

    public static IAMProxy getInstance() {
        return INSTANCE;
    }

    public ServiceAPI getServiceAPI() {
        return serviceAPI;
    }

    public static class ServiceAPI {

        private final Collection<Role> roles = new CopyOnWriteArrayList<>();

        public Collection<Role> getAllRoles() {
            return roles;
        }
    }
}

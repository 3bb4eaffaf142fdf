/*
 * Stand-in for the host's security filter settings (com.adventnet.iam.security.SecurityFilterProperties):
 * the service name is the setting "service.name".
 */
package com.adventnet.iam.security;

import com.zoho.conf.Configuration;

public class SecurityFilterProperties {

    public static String getServiceName() {
        return Configuration.getString("service.name");
    }
}

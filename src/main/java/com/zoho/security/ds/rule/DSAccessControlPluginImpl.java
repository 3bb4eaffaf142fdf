/*
 * Connects data-space access control to the core security filter. initRules loads all rules by
 * constructing DSAccessControlConfig; that object is discarded, because its effect lives in static
 * state. clean clears the per-thread permission data held in UserPermissionStore.
 */
package com.zoho.security.ds.rule;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.zoho.security.SFCorePlugin;
import com.zoho.security.ds.UserPermissionStore;

import java.io.IOException;

import org.xml.sax.SAXException;

public class DSAccessControlPluginImpl implements SFCorePlugin {

    public DSAccessControlPluginImpl() {}

    @Override
    public void initRules(SecurityFilterProperties secFilter) throws SAXException, IOException {
        //DSAccessControl Initialization
        new DSAccessControlConfig(secFilter);
    }
    
    @Override
    public void clean() {
        //Cleaning ThreadLocal Values
        UserPermissionStore.cleanUpThreadLocals();
    }
}

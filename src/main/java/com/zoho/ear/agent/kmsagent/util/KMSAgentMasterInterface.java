/*
 * Single-method source of master key material, returned as a KMSAgentMaster.
 */
package com.zoho.ear.agent.kmsagent.util;

public interface KMSAgentMasterInterface {
    public KMSAgentMaster getMasterKey();
}

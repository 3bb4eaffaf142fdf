/*
 * Holds master key and IV bytes alongside a second pair named new master key and new master IV, as
 * returned by KMSAgentMasterInterface.getMasterKey. Any of the four may be null. The getters
 * return the stored arrays without copying, so writes through them change this object.
 */
package com.zoho.ear.agent.kmsagent.util;

public class KMSAgentMaster {
    private byte[] masterKey = null;
    private byte[] masterIv = null;
    private byte[] newMasterKey = null;
    private byte[] newMasterIv = null;
    
    public KMSAgentMaster(byte[] masterKey, byte[] masterIv, byte[] newMasterKey, byte[] newMasterIv) {
        this.masterKey = masterKey;
        this.masterIv = masterIv;
        this.newMasterKey = newMasterKey;
        this.newMasterIv = newMasterIv;
    }
    
    public byte[] getMasterKey() {
        return masterKey;
    }
    
    public byte[] getMasterIv() {
        return masterIv;
    }
    
    public byte[] getNewMasterKey() {
        return newMasterKey;
    }
    
    public byte[] getNewMasterIv() {
        return newMasterIv;
    }
}

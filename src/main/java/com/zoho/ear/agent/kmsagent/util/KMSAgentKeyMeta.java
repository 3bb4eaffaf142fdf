/*
 * Holds one data key's stored record: its token, master-encrypted key and IV bytes, optional key
 * and IV hashes, a master id and an algorithm name. Fields are set only in the constructors and
 * there are no setters. The getters return the arrays themselves, so writes through them change
 * this object.
 */
package com.zoho.ear.agent.kmsagent.util;

public class KMSAgentKeyMeta {
    private String keyToken = null;
    private byte[] encryptedKeyBytes = null;
    private byte[] encryptedIVBytes = null;
    private byte[] keyHash = null;
    private byte[] ivHash = null;
    private int masterId = 0;
    private String algorithm = null;
    
    /**
     * Used when no hashes are stored; getKeyHash and getIvHash then return null.
     */
    public KMSAgentKeyMeta(String keyToken, byte[] encryptedKeyBytes, byte[] encryptedIVBytes, int masterId , String algorithm) {
        
        this.keyToken = keyToken;
        this.encryptedKeyBytes = encryptedKeyBytes;
        this.encryptedIVBytes = encryptedIVBytes;
        this.masterId = masterId;
        this.algorithm = algorithm;
        
    }
    
    /**
     * Same as the five-argument form, but it also records the key and IV hash bytes.
     */
    public KMSAgentKeyMeta(String keyToken, byte[] encryptedKeyBytes, byte[] encryptedIVBytes, byte[] keyHash,byte[] ivHash, int masterId , String algorithm) {
        
        this.keyToken = keyToken;
        this.encryptedKeyBytes = encryptedKeyBytes;
        this.encryptedIVBytes = encryptedIVBytes;
        this.keyHash = keyHash;
        this.ivHash = ivHash;
        this.masterId = masterId;
        this.algorithm = algorithm;
        
    }
    
    public String getKeyToken() {
        return keyToken;
    }
    
    public byte[] getEncryptedKeyBytes () {
        return encryptedKeyBytes;
    }
    
    public byte[] getEncryptedIVBytes () {
        return encryptedIVBytes;
    }
    
    public byte[] getKeyHash () {
        return keyHash;
    }
    
    public byte[] getIvHash () {
        return ivHash;
    }
    
    public int getMasterId () {
        return masterId;
    }
    
    public String getAlgorithm () {
        return algorithm;
    }
    
}

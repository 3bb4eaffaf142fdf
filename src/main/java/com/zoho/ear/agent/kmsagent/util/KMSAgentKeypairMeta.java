/*
 * Carries an asymmetric key-pair record as stored: encrypted public key, private key and optional
 * passphrase bytes, a master id, an algorithm name and a key size. Three constructors set
 * different subsets, and unset arrays stay null while keySize stays 0. masterId and keySize are
 * package-private, so classes in this package can read or change them directly.
 */
package com.zoho.ear.agent.kmsagent.util;

public class KMSAgentKeypairMeta {
    
    private byte[] encryptedPublickeyBytes=null;
    private byte[] encryptedPrivatekeyBytes=null;
    private byte[] encryptedPassphraseBytes=null;
    int masterId = 0; 
    private String algorithm;
    int keySize;

    /**
     * This is the only constructor that records a passphrase; keySize remains 0.
     */
    public KMSAgentKeypairMeta(byte[] encryptedPublickeyBytes,byte[] encryptedPrivatekeyBytes,byte[] encryptedPassphraseBytes, int masterId,String algorithm) {
        this.algorithm=algorithm;
        this.encryptedPassphraseBytes=encryptedPassphraseBytes;
        this.encryptedPrivatekeyBytes=encryptedPrivatekeyBytes;
        this.encryptedPublickeyBytes=encryptedPublickeyBytes;
        this.masterId = masterId;
    }
    
    /**
     * Sets neither the passphrase nor keySize, so getEncryptedPassphraseBytes returns null and
     * getKeySize returns 0.
     */
    public KMSAgentKeypairMeta(byte[] encryptedPublickeyBytes,byte[] encryptedPrivatekeyBytes, int masterId,String algorithm) {
        this.algorithm=algorithm;
        this.encryptedPrivatekeyBytes=encryptedPrivatekeyBytes;
        this.encryptedPublickeyBytes=encryptedPublickeyBytes;
        this.masterId = masterId;
    }
    
    /**
     * This is the only constructor that sets keySize; the passphrase bytes remain null.
     */
    public KMSAgentKeypairMeta(byte[] encryptedPublickeyBytes,byte[] encryptedPrivatekeyBytes, int masterId,String algorithm,int keySize) {
        this.algorithm=algorithm;
        this.encryptedPrivatekeyBytes=encryptedPrivatekeyBytes;
        this.encryptedPublickeyBytes=encryptedPublickeyBytes;
        this.masterId = masterId;
        this.keySize = keySize;
    }
    
    public String getAlgorithm() {
        return algorithm;
    }

    public byte[] getEncryptedPublickeyBytes() {
        return encryptedPublickeyBytes;
    }

    public byte[] getEncryptedPrivatekeyBytes() {
        return encryptedPrivatekeyBytes;
    }

    public byte[] getEncryptedPassphraseBytes() {
        return encryptedPassphraseBytes;
    }

    public int getMasterId () {
        return masterId;
    }

    public int getKeySize() {
        return keySize;
    }
}

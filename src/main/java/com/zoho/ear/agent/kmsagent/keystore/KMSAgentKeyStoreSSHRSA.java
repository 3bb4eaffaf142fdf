/*
 * Generates an RSA key pair with JSch and writes the private key and an OpenSSH-format public key
 * into memory. Both are then stored as Base64 text through KMSAgentKeyManagement under the type
 * "SSH_RSA_" plus the key size. The two getters fetch those stored halves by key id, so they
 * return Base64 of the written key text, which callers decode to get the key file contents.
 * Failures are logged and rethrown as EARException codes.
 */
package com.zoho.ear.agent.kmsagent.keystore;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.zoho.ear.agent.kmsagent.util.KMSAgentKeyManagement;
import com.zoho.ear.common.util.EARException;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KMSAgentKeyStoreSSHRSA {


    private static final Logger LOGGER = Logger.getLogger(KMSAgentKeyStoreSSHRSA.class.getName());

	public static long generateSSHRSAKeyPair(String owner,int keysize) throws Exception {
		long keyId = -1;
		try {
            ByteArrayOutputStream privatekeyStream = new ByteArrayOutputStream();
            ByteArrayOutputStream publickeyStream = new ByteArrayOutputStream();
			JSch jsch=new JSch();
			KeyPair sshRSAKeyPair = KeyPair.genKeyPair(jsch, KeyPair.RSA,keysize);
			sshRSAKeyPair.writePrivateKey(privatekeyStream);
			// The public key's comment is the owner, an underscore and the current millisecond
			// count, e.g. owner "svc" gives "svc_" followed by that number.
			sshRSAKeyPair.writePublicKey(publickeyStream, owner+"_"+System.currentTimeMillis());
            keyId=KMSAgentKeyManagement.storeKeyPair(Base64.getEncoder().encodeToString(privatekeyStream.toByteArray()), Base64.getEncoder().encodeToString(publickeyStream.toByteArray()), "SSH_RSA_"+ keysize,null);
			// As in the RSA store, an id of 0 means the pair was not saved.
			if(keyId==0){
				LOGGER.log(Level.SEVERE,"KMS Agent KeyStore SSHRSA:::Failed to store SSHRSA Keypair:::");
				throw new EARException("E010_19");
            }
			LOGGER.log(Level.INFO,"KMS Agent KeyStore SSHRSA:::SSHRSA Keypair generated and stored successfully:::");
			return keyId;
        } catch (Exception e) {
            LOGGER.log( Level.SEVERE,"KMS Agent KeyStore SSHRSA::::Exception occurred while generating SSHRSA keypair:::",  e );
            throw new EARException("E016_1");
        }
    }
    
    public static String getSSHRSAPublicKey(long keyid) throws Exception {
		try {
			return KMSAgentKeyManagement.getKeyPair(keyid,"ENC_PUBLICKEY","SSH_RSA");
		} catch (Exception e) {
			LOGGER.log( Level.SEVERE,"KMS Agent KeyStore SSHRSA:::Exception occurred while fetching data:::",  e );
            throw new EARException("E016_2");
		}
    }
    
	/**
	 * Unlike the RSA private-key getter, this one is public and wraps lookup errors itself, as
	 * E016_9.
	 */
	public static String getSSHRSAPrivateKey(long keyid) throws Exception  {
        try {
		return KMSAgentKeyManagement.getKeyPair(keyid,"ENC_PRIVATEKEY","SSH_RSA");
        } catch (Exception e) {
			LOGGER.log( Level.SEVERE,"KMS Agent KeyStore SSHRSA:::Exception occurred while fetching data:::",  e );
            throw new EARException("E016_9");
        }
    }
    
}

/*
 * Generates RSA key pairs, hands them to KMSAgentKeyManagement for storage under a numeric key id,
 * and later reloads them by that id to decrypt, sign or build a certificate. Keys are stored as
 * Base64 text: the private half as PKCS#8 and the public half as X.509. That is why each operation
 * decodes the stored text and rebuilds the key through KeyFactory before using it. Failures inside
 * the operations are logged and rethrown as an EARException with an operation-specific code, so
 * callers see codes rather than JCE exceptions. Only encryption takes a caller-supplied public key
 * instead of a key id.
 */
package com.zoho.ear.agent.kmsagent.keystore;

import com.zoho.ear.agent.kmsagent.util.KMSAgentKeyManagement;
import com.zoho.ear.common.util.CertificateUtil;
import com.zoho.ear.common.util.EARException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static RSA operations; its only field is the logger.
 */
public class KMSAgentKeyStoreRSA {
    private static final Logger LOGGER = Logger.getLogger(KMSAgentKeyStoreRSA.class.getName());

	/**
	 * Returns the id that storage assigns to the new pair; the type label stored with it is "RSA_"
	 * plus the size, e.g. 2048 gives "RSA_2048".
	 */
	public static long generateRSAKeyPair(int keysize) throws Exception {
		long keyId = -1;
		try {
            KeyPairGenerator kpGen = KeyPairGenerator.getInstance("RSA");
            // Only a 3072-bit request sets the public exponent explicitly to F4 (65537); any other
            // size uses the provider's default initialization, and a size it does not support
            // throws, which ends up as E016_1.
            if(keysize==3072) {
                RSAKeyGenParameterSpec kpgSpec = new RSAKeyGenParameterSpec(keysize, RSAKeyGenParameterSpec.F4);
                kpGen.initialize(kpgSpec);
            }
            else {
            kpGen.initialize(keysize);
            }
            KeyPair rsaKeyPair = kpGen.generateKeyPair();
            // Both halves are Base64 of their default encodings (PKCS#8 private, X.509 public), so
            // the other methods can rebuild them with the matching KeySpec; the last argument is
            // passed as null.
            keyId=KMSAgentKeyManagement.storeKeyPair(Base64.getEncoder().encodeToString(rsaKeyPair.getPrivate().getEncoded()), Base64.getEncoder().encodeToString(rsaKeyPair.getPublic().getEncoded()), "RSA_"+ keysize,null);
            // A returned id of 0 is treated as a failed store.
            if(keyId==0){
                LOGGER.log(Level.SEVERE,"KMS Agent KeyStore RSA:::Failed to store RSA Keypair:::");
                throw new EARException("E010_19");
            }
            LOGGER.log(Level.INFO,"KMS Agent KeyStore RSA:::RSA Keypair generated and stored successfully:::");
			return keyId;
        } catch (Exception e) {
            LOGGER.log( Level.SEVERE,"KMS Agent KeyStore RSA::::Exception occurred while generating RSA keypair:::",  e );
            throw new EARException("E016_1");
        }
    }

	/**
	 * Returns the stored public key text as saved by generateRSAKeyPair, i.e. Base64 of the X.509
	 * encoding, selected by the ENC_PUBLICKEY and RSA arguments.
	 */
	public static String getRSAPublicKey(long keyid) throws Exception {
		try {
			return KMSAgentKeyManagement.getKeyPair(keyid,"ENC_PUBLICKEY","RSA");
		} catch (Exception e) {
			LOGGER.log( Level.SEVERE,"KMS Agent KeyStore RSA:::Exception occurred while fetching data:::",  e );
            throw new EARException("E016_2");
		}
	}

	/**
	 * Protected and without its own catch, so lookup errors reach the calling operation, which
	 * reports them under its own error code.
	 */
	protected static String getRSAPrivateKey(long keyid) throws Exception  {
		return KMSAgentKeyManagement.getKeyPair(keyid,"ENC_PRIVATEKEY","RSA");
    }


    /**
     * Decrypts one Base64 ciphertext with the stored private key using the caller's Cipher
     * transformation, which has to match the one used to encrypt; the plaintext bytes become a
     * String through the platform default charset.
     */
    public static String decryptWithPrivateKey(long keyid, String data, String algorithm) throws Exception {
        String decryptData = null;
        byte[] decryptedBytes;
        try {
            byte[] privateKeyBytes = Base64.getDecoder().decode(getRSAPrivateKey(keyid));
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKeyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = kf.generatePrivate(spec);
      
            Cipher decryptCipher = Cipher.getInstance(algorithm);
            decryptCipher.init(Cipher.DECRYPT_MODE, privateKey);
            decryptedBytes = decryptCipher.doFinal(Base64.getDecoder().decode(data));
            decryptData = new String(decryptedBytes);
            LOGGER.log(Level.INFO,"KMS Agent KeyStore RSA:::Decrypted with RSA privatekey successfully:::");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"KMS Agent KeyStore RSA:::Exception occurred while decrypting data with RSA privatekey:::",e);
            throw new EARException("E016_4");
        }
        return decryptData;

    }


    /**
     * Decrypts every string value of a JSON object and keeps each value under its original name;
     * the key and the Cipher are built once and shared by all entries.
     */
    public static JSONObject decryptWithPrivateKey(long keyid, JSONObject data, String algorithm) throws Exception {
        JSONObject decryptedDataObj = new JSONObject();
        try {

            byte[] privateKeyBytes = Base64.getDecoder().decode(getRSAPrivateKey(keyid));
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKeyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = kf.generatePrivate(spec);
      
            Cipher decryptCipher = Cipher.getInstance(algorithm);
           
            JSONArray keyNames=data.names();
            JSONObject failedKeys = new JSONObject();
            for (int keyCount = 0; keyCount < keyNames.length(); keyCount++) {
                try{
            // Initialising inside the loop keeps each value's decryption independent of the entry
            // before it.
            decryptCipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] decryptedBytes = decryptCipher.doFinal(Base64.getDecoder().decode(data.getString(keyNames.get(keyCount).toString())));
            decryptedDataObj.put(keyNames.get(keyCount).toString(), new String(decryptedBytes));
            LOGGER.log(Level.INFO,"Encrypted Data is decrypted for the given keyName:::{0}",keyNames.get(keyCount).toString());
                }
    catch (Exception e) {
        LOGGER.log(Level.SEVERE,"Decryption failed for the given keyName:::{0}",keyNames.get(keyCount).toString());
        LOGGER.log(Level.SEVERE,"Exception occurred while decrypting data",e);
        // A failing value is recorded by name together with its exception, and the loop continues,
        // so one bad entry does not abort the rest.
        failedKeys.put(keyNames.get(keyCount).toString(),e);

    }
            }
    // With no successes, including an input that has no entries, the whole call fails as E016_5.
    if(decryptedDataObj.length()==0){
        LOGGER.log(Level.SEVERE,"KMS Agent KeyStore RSA:::Exception occurred while decrypting bulk data with RSA privatekey:::");
        throw new EARException("E016_5");
    }
    if(failedKeys.length()!=0)
    {
    // A partial success returns the decrypted values plus a "failedKeys" entry holding the failure
    // map as a JSON string; e.g. inputs a and b with b failing give a, plus failedKeys containing
    // b and its exception.
    decryptedDataObj.put("failedKeys", failedKeys.toString());
        LOGGER.log(Level.SEVERE,"KMS Agent KeyStore RSA:::Decrypt Bulk data using RSA Privatekey Partially failed:::{0}",failedKeys.toString());
    }
	 else{
         LOGGER.log(Level.INFO,"KMS Agent KeyStore RSA:::Bulk data using RSA Privatekey decrypted successfully:::");
                }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"KMS Agent KeyStore RSA:::Exception occurred while decrypting bulk data with RSA privatekey:::",e);
        throw new EARException("E016_5");
    }
	return decryptedDataObj;
    }
	
    /**
     * Encrypts with a caller-supplied Base64 X.509 public key rather than a stored one, using the
     * provider's default "RSA" transformation and the platform default charset for the input; the
     * result is standard Base64.
     */
    public static String encryptWithPublicKey(String pubKey, String data) throws Exception {
        String encryptedData = null;
        byte[] encryptedBytes;
        try {
            byte[] publicKeyBytes = Base64.getDecoder().decode(pubKey);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            Cipher encryptCipher = Cipher.getInstance("RSA");
            encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            encryptedBytes = encryptCipher.doFinal(data.getBytes());
            encryptedData = Base64.getEncoder().encodeToString(encryptedBytes);
            LOGGER.log(Level.INFO,"KMS Agent KeyStore RSA:::Data with RSA publickey encrypted successfully:::");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"KMS Agent KeyStore RSA:::Exception occurred while encrypting data with RSA publickey:::",e);
            throw new EARException("E016_6");
        }
        return encryptedData;
    }


    
    /**
     * Rebuilds both halves of the stored pair and passes them, with the common name, to
     * CertificateUtil.generateCertificate, returning its bytes as standard Base64.
     */
    public static String getRSAPublicKeyCert(long keyid,String commonName)throws Exception {
		String pubKeyCert = null;
		try {
			// Errors from getRSAPublicKey arrive already wrapped as E016_2 and are wrapped again
			// here as E016_3.
			byte[] publicKeyBytes = Base64.getDecoder().decode(getRSAPublicKey(keyid));
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);

            byte[] privateKeyBytes = Base64.getDecoder().decode(getRSAPrivateKey(keyid));
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKeyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = kf.generatePrivate(spec);

			pubKeyCert=Base64.getEncoder().encodeToString(CertificateUtil.generateCertificate(commonName,publicKey,privateKey));
			LOGGER.log(Level.INFO,"KMS Agent KeyStore RSA:::RSA public key Certificate is returned:::");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"KMS Agent KeyStore RSA:::Exception occurred while fetching RSA publickey certificate:::",e);
            throw new EARException("E016_3");
		}
		return pubKeyCert;
    }
    
	/**
	 * Signs the UTF-8 bytes of the string through the byte-array overload.
	 */
	public static String signWithPrivateKey(long keyid, String data,boolean removePadding) throws Exception {
		return signWithPrivateKey(keyid,data.getBytes(StandardCharsets.UTF_8), removePadding);
    }
    
    /**
     * Produces a SHA256withRSA signature encoded with the URL-safe Base64 alphabet.
     */
    public static String signWithPrivateKey(long keyid, byte[] dataBytes,boolean removePadding) throws Exception {
        String signedData = null;
        byte[] signatureBytes;
        try {
            byte[] privateKeyBytes = Base64.getDecoder().decode(getRSAPrivateKey(keyid));
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKeyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = kf.generatePrivate(spec);

            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initSign(privateKey);
            sig.update(dataBytes);           
            signatureBytes = sig.sign();
            // Splitting on '=' and keeping the first part strips only the trailing padding, since
            // URL-safe output has '=' nowhere else. For example, a 256-byte signature from a
            // 2048-bit key encodes to 344 characters ending in "==", leaving 342. A 384-byte
            // signature from a 3072-bit key has no padding to remove.
            if(removePadding){
			signedData = Base64.getUrlEncoder().encodeToString(signatureBytes).split("=")[0];
            }
            else{
                signedData = Base64.getUrlEncoder().encodeToString(signatureBytes);
            }
            LOGGER.log(Level.INFO,"KMS Agent KeyStore RSA:::Data with RSA privatekey signed successfully:::");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"KMS Agent KeyStore RSA:::Exception occurred while signing data with RSA privatekey:::",e);
            throw new EARException("E016_7");
        }
        return signedData;
	}

}

/*
 * Performs RSA signing, verification and key wrapping for the JWT code through one lazily created
 * shared instance, which holds a private key read from configuration. Signing without an explicit
 * key loads that key on first use; the other operations take their key as an argument, with public
 * keys given as Base64 X.509 text and private keys as PrivateKey objects. Signatures and
 * ciphertexts are exchanged as base64url text, while decrypted key material is returned as
 * standard Base64 for JWTToken to decode.
 */
package com.zoho.ear.jwt;

import com.zoho.conf.Configuration;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class RSAAlgorithm
{
	private static final Logger LOGGER = Logger.getLogger(RSAAlgorithm.class.getName());
	
	/**
	 * Created on the first getInstance call; createInstance checks it again under the class lock
	 * so that callers arriving together on the first call get the same object.
	 */
	private static RSAAlgorithm instance = null;
	/**
	 * Stays null until loadPrivateKey succeeds with a configured value, and remains null when that
	 * setting is absent.
	 */
	private PrivateKey privateKey;
	
	public static RSAAlgorithm getInstance() {
		if (instance == null) {
			instance = createInstance();
		}
		return instance;
	}

	private static synchronized RSAAlgorithm createInstance() {
		if (instance == null) {
			instance = new RSAAlgorithm();
		}
		return instance;
	}
	
	private RSAAlgorithm ()
	{
		
	}
	
	public void loadPrivateKey()
    {
        // The setting is expected to be Base64 of a PKCS#8 encoded RSA private key; when it is
        // null the field is left unchanged and nothing is raised.
        String privateKeyStr = Configuration.getString("kms.kmslite.privatekey");

        try
        {
            if (privateKeyStr != null)
            {
                byte[] privateKeyBytes = Base64.getDecoder().decode(privateKeyStr);
                PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKeyBytes);
                KeyFactory kf = KeyFactory.getInstance("RSA");
                privateKey = kf.generatePrivate(spec);
            }
        }
        catch (Exception se)
        {
        	LOGGER.log(Level.SEVERE, "KMSLite:::Initializing PrivateKey {0}", se);
        	// Any decode or key-parsing failure is logged and rethrown unchecked, so callers of
        	// sign see a RuntimeException rather than one of the checked exceptions.
        	throw new RuntimeException("Error Initializing PrivateKey :" + se.getMessage());
        }

    }
	
	public String sign (String data, String algorithm) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, InvalidAlgorithmParameterException
	{
		if (privateKey == null) {
			loadPrivateKey();
			// A key that is still null means the configuration holds none, so signing is refused.
			if (privateKey == null)
				throw new IllegalArgumentException ("Given privatekey is null");
		}
		return sign(data, algorithm, privateKey);
	}
	
	public String sign (String data, String algorithm, PrivateKey rsaPrivateKey) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, InvalidAlgorithmParameterException
	{
		// Registering the Bouncy Castle provider before the lookup lets algorithm names it
		// supplies resolve; adding a provider that is already installed leaves the provider list
		// as it was.
		Security.addProvider(new BouncyCastleProvider());
		Signature sig = Signature.getInstance(algorithm);
		sig.initSign (rsaPrivateKey);
		sig.update (data.getBytes(StandardCharsets.UTF_8));
		byte [] signBytes = sig.sign();
		// Unpadded base64url matches the signature segment of a compact JWS, and verify reads it
		// back with the URL decoder.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(signBytes);
	}
	
	public String encryptWithPublicKey (String pubKey, byte[] data, String algorithm) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
	{
		byte[] publicKeyBytes = Base64.getDecoder().decode(pubKey);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(keySpec);
		Cipher encryptCipher = Cipher.getInstance(algorithm);
		// Only this exact, case-sensitive name gets explicit OAEP parameters, which set both the
		// digest and MGF1 to SHA-256; any other transformation string uses the provider's
		// defaults.
		if (algorithm.equals("RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING")) {
			OAEPParameterSpec oaepParams = new OAEPParameterSpec("SHA-256","MGF1", new MGF1ParameterSpec("SHA-256"), PSource.PSpecified.DEFAULT);
			encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey, oaepParams);
		}
		else {
			encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey);
		}
        byte[] encryptedBytes = encryptCipher.doFinal(data);
        // Unlike sign, this output keeps its padding, which the URL decoder in
        // decryptWithPrivateKey accepts.
        return Base64.getUrlEncoder().encodeToString(encryptedBytes);
	}
	
	public String decryptWithPrivateKey (String payload, String algorithm, PrivateKey rsaPrivateKey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
	{
		byte[] cipherBytes = Base64.getUrlDecoder().decode(payload);
		Cipher decryptCipher = Cipher.getInstance(algorithm);
		if (algorithm.equals("RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING")) {
			OAEPParameterSpec oaepParams = new OAEPParameterSpec("SHA-256","MGF1", new MGF1ParameterSpec("SHA-256"), PSource.PSpecified.DEFAULT);
			decryptCipher.init(Cipher.DECRYPT_MODE, rsaPrivateKey, oaepParams);
		}
		else {
			decryptCipher.init(Cipher.DECRYPT_MODE, rsaPrivateKey);
		}
	    byte[] decryptedBytes = decryptCipher.doFinal(cipherBytes);
	    // Returning standard Base64 rather than raw bytes lets the result travel as a String;
	    // JWTToken.decrypt decodes it back into the AES key bytes.
	    return Base64.getEncoder().encodeToString(decryptedBytes);
	}
	
	public boolean verify (String payload, String signature, String algorithm, String rsaPublicKey) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, SignatureException, InvalidAlgorithmParameterException
	{
		Security.addProvider(new BouncyCastleProvider());
		byte[] publicKeyBytes = Base64.getDecoder().decode(rsaPublicKey);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(keySpec);
        Signature sig = Signature.getInstance(algorithm);
		sig.initVerify (publicKey);
		sig.update (payload.getBytes(StandardCharsets.UTF_8));
		// A signature that does not match makes sig.verify return false, while a signature that
		// cannot be decoded throws instead.
		byte[] sigToVerify = Base64.getUrlDecoder().decode(signature);
		return sig.verify(sigToVerify);
	}
}

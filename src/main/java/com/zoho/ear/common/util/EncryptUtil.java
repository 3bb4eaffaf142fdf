/*
 * Wraps the JCE calls the agent needs: building an initialised AES cipher, running one doFinal
 * pass, SHA-256 and HMAC-SHA256 hashing, and sealing or opening a key blob. encryptKey and
 * decryptKey build on getCipherInstance and encryptBytes and share one byte layout: a GCM IV
 * followed by ciphertext with its 128-bit tag. Each helper that calls JCE directly logs a failure
 * and rethrows it as EARException, with a code naming the failing step. No state is kept besides
 * the logger, so calls need no order.
 */
package com.zoho.ear.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

public class EncryptUtil{

	/**
	 * These are this class's own mode flags, not Cipher.ENCRYPT_MODE and DECRYPT_MODE (1 and 2),
	 * so passing Cipher.DECRYPT_MODE (2) matches neither branch below.
	 */
	public static final int ENCRYPTMODE = 1;
	public static final int DECRYPTMODE = 0;

	static final Logger LOGGER = Logger.getLogger(EncryptUtil.class.getName());
	
	/**
	 * The algorithm string decides how serverIV is applied, and only ENCRYPTMODE and DECRYPTMODE
	 * lead to init.
	 */
	public static Cipher getCipherInstance(SecretKeySpec serverKey,IvParameterSpec serverIV,int mode,String algorithm) throws EARException 
	{
		//	create cipher object
		Cipher cipher=null;
		try {

			// A null algorithm makes the String switch throw NullPointerException before any case
			// is tried.
			switch (algorithm) {
			// This case name is not a JCE transformation: it asks the provider registered as "BC"
			// for AES/GCM/NoPadding and hands it the IvParameterSpec unwrapped, leaving the tag
			// length to that provider. Without such a provider the call fails as E003_7.
			case "AES/GCM/NoPaddingBC":
				cipher = Cipher.getInstance("AES/GCM/NoPadding", "BC");
				LOGGER.log(Level.FINE, "KMS:::GCM IV Length:::{0}",serverIV.getIV().length);
				if(mode==ENCRYPTMODE) {
					cipher.init(Cipher.ENCRYPT_MODE, serverKey, serverIV);
				} else if (mode==DECRYPTMODE) {
					cipher.init(Cipher.DECRYPT_MODE, serverKey, serverIV);
				}

				break;

			case "AES/GCM/NoPadding":
				cipher = Cipher.getInstance(algorithm);    	
				// The default provider needs a GCMParameterSpec; 128 is the tag length in bits, so
				// output from this cipher ends in a 16-byte tag.
				GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128,serverIV.getIV());
				LOGGER.log(Level.FINE, "KMS:::GCM IV Length:::{0}",serverIV.getIV().length);
				if(mode==ENCRYPTMODE) {
					cipher.init(Cipher.ENCRYPT_MODE, serverKey, gcmParameterSpec);
				} else if (mode==DECRYPTMODE) {
					cipher.init(Cipher.DECRYPT_MODE, serverKey, gcmParameterSpec);
				}

				break;

			default:
				cipher = Cipher.getInstance(algorithm);    	
				if(mode==ENCRYPTMODE) {
					cipher.init(Cipher.ENCRYPT_MODE, serverKey, serverIV);
				} else if (mode==DECRYPTMODE) {
					cipher.init(Cipher.DECRYPT_MODE, serverKey, serverIV);
				}
				break;
			}

		} catch (NoSuchAlgorithmException e) {
			LOGGER.log(Level.SEVERE, "KMS:::NoSuchAlgorithmException while generating cipher:::");
			throw new EARException(e,"E003_1");
		} catch (NoSuchPaddingException e) {
			LOGGER.log(Level.SEVERE, "KMS:::NoSuchPaddingException while generating cipher:::");
			throw new EARException(e,"E003_2");
		} catch (InvalidKeyException e) {
			LOGGER.log(Level.SEVERE, "KMS:::InvalidKeyException while generating cipher:::");
			throw new EARException(e,"E003_3");
		} catch (InvalidAlgorithmParameterException e) {
			LOGGER.log(Level.SEVERE, "KMS:::InvalidAlgorithmParameterException while generating cipher:::");
			throw new EARException(e,"E003_4");
		} catch (NoSuchProviderException e) {
			LOGGER.log(Level.SEVERE, "KMS:::NoSuchProviderException while generating cipher:::");
			throw new EARException(e,"E003_7");
		}

		return cipher;
	} 
	
	/**
	 * Runs one doFinal over the first bytes_read bytes and serves both directions; decryptKey uses
	 * it to decrypt. A GCM tag mismatch raises AEADBadTagException, a BadPaddingException
	 * subclass, so it surfaces as E005_2.
	 */
	public static byte[] encryptBytes(Cipher cipher,byte[]plainBytes,int bytes_read) throws EARException {

		byte[] cipherBytes = null;
		try {
			cipherBytes = cipher.doFinal(plainBytes, 0, bytes_read);
		} catch (IllegalBlockSizeException e) {
			LOGGER.log(Level.SEVERE, "IllegalBlockSizeException while Encrypting/Decrypting::::", e);
			throw new EARException(e,"E005_1");
		} catch (BadPaddingException e) {
			LOGGER.log(Level.SEVERE, "BadPaddingException while Encrypting/Decrypting::::", e);
			throw new EARException(e,"E005_2");
		}

		return cipherBytes;
	}
	
	/**
	 * The 32-byte SHA-256 digest of the UTF-8 bytes is returned through
	 * HexConverterUtil.BASE16_ENCODE.
	 */
	public static String getHash(String plainText) throws EARException {

		byte[] hashed=null;
		MessageDigest digest=null;
		try {
			digest = MessageDigest.getInstance("SHA-256");
			hashed = digest.digest(plainText.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			LOGGER.log(Level.SEVERE, "NoSuchAlgorithmException while calculating Hash::::", e);
			throw new EARException(e,"E004_1");
		} catch (UnsupportedEncodingException e) {
			LOGGER.log(Level.SEVERE, "UnsupportedEncodingException while calculating Hash::::", e);
			throw new EARException(e,"E004_2");
		}

		return HexConverterUtil.BASE16_ENCODE(hashed);
	} 


	public static byte[] getHash(byte[] plainBytes) throws EARException {

		byte[] hashed=null;
		MessageDigest digest=null;
		try {
			digest = MessageDigest.getInstance("SHA-256");
			hashed = digest.digest(plainBytes);
		} catch (NoSuchAlgorithmException e) {
			LOGGER.log(Level.SEVERE, "NoSuchAlgorithmException while calculating Hash::::", e);
			throw new EARException(e,"E004_1");
		}
		return hashed;
	} 

	/**
	 * HMAC-SHA256 under keyspec, encoded as URL-safe Base64 with padding stripped, so the 32-byte
	 * MAC becomes 43 characters.
	 */
	public static String getHash(String plainText,SecretKeySpec keyspec) throws EARException {

		byte[] hashed=null;
		Mac sha256_HMAC=null;
		try {
			sha256_HMAC = Mac.getInstance("HmacSHA256");
			sha256_HMAC.init(keyspec);
			hashed = sha256_HMAC.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			LOGGER.log(Level.SEVERE, "NoSuchAlgorithmException while calculating Hash::::", e);
			throw new EARException(e,"E004_1");
		} catch (InvalidKeyException e) {
			LOGGER.log(Level.SEVERE, "KMS:::InvalidKeyException while generating Hash:::");
			throw new EARException(e,"E004_4");
		}

		return Base64.getUrlEncoder().withoutPadding().encodeToString(hashed);
	} 

	/**
	 * Reverses encryptKey: the first GCM_IV_LENGTH bytes are the IV, and the rest is ciphertext
	 * with its tag, which the cipher checks before returning the plain key.
	 */
	public static byte[] decryptKey(ByteArrayInputStream encryptedStream,SecretKeySpec keySpec) throws Exception {

		byte []masterIv= new byte[AgentConstants.GCM_IV_LENGTH];
		encryptedStream.read(masterIv, 0, AgentConstants.GCM_IV_LENGTH);
		byte [] encryptedBytes = IOUtils.toByteArray(encryptedStream);
		// getCipherInstance takes an IvParameterSpec; its AES/GCM/NoPadding case rewraps the IV as
		// a 128-bit GCMParameterSpec.
		IvParameterSpec ivSpec = new IvParameterSpec(masterIv);
		Cipher decryptCipher=EncryptUtil.getCipherInstance(keySpec,ivSpec,EncryptUtil.DECRYPTMODE,"AES/GCM/NoPadding");
		byte[] decryptedBytes=EncryptUtil.encryptBytes(decryptCipher, encryptedBytes, encryptedBytes.length);
		return decryptedBytes;
	}

	/**
	 * Produces IV, then ciphertext, then the 16-byte tag; a 32-byte key gives 48 bytes after the
	 * IV. decryptKey reads back exactly AgentConstants.GCM_IV_LENGTH IV bytes, so the two
	 * round-trip only when getAESGCMIV returns that many.
	 */
	public static byte[] encryptKey(byte[] plainBytes,SecretKeySpec keySpec) throws Exception {

		byte []masterIv = RandomGenerator.getAESGCMIV();
		IvParameterSpec ivSpec = new IvParameterSpec(masterIv);
		Cipher encryptCipher = EncryptUtil.getCipherInstance(keySpec,ivSpec,EncryptUtil.ENCRYPTMODE,"AES/GCM/NoPadding");
		byte[] encryptedBytes = EncryptUtil.encryptBytes(encryptCipher, plainBytes, plainBytes.length);

		ByteArrayOutputStream keywithMasterIv = new ByteArrayOutputStream();
		keywithMasterIv.write(masterIv);
		keywithMasterIv.write(encryptedBytes);

		return keywithMasterIv.toByteArray();
	}
}

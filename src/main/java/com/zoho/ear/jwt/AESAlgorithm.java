/*
 * Encrypts and decrypts UTF-8 strings with the single AES key the instance holds. encrypt emits
 * three URL-safe Base64 parts (IV, ciphertext and tag) joined by dots. decrypt takes those three
 * parts back and is its inverse given the same algorithm and AAD. encrypt splits the tag off the
 * cipher output and decrypt rejoins it before doFinal.
 */
package com.zoho.ear.jwt;

import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.RandomGenerator;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESAlgorithm {


	private static final Logger LOGGER=Logger.getLogger(AESAlgorithm.class.getName());
	
	private SecretKeySpec aesKey=null;
	
	/**
	 * The key is random, so another party can decrypt only after reading it out through
	 * getAESKeyBytes.
	 */
	public AESAlgorithm() {
		aesKey = new SecretKeySpec(RandomGenerator.getAESKey(), "AES");
	}
	
	public AESAlgorithm(byte[] aesKeyBytes) {
		aesKey = new SecretKeySpec(aesKeyBytes, "AES");
	}
	
   /**
    * With GCM, a 5-character ASCII string yields 21 bytes from doFinal: a 5-byte ciphertext and a
    * 16-byte tag. The padded encoder turns the tag into 24 characters ending in "==".
    */
   public String encrypt(String data,String algorithm,byte[] aad) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
	   
	   Cipher cipher = Cipher.getInstance(algorithm); 
       byte[] ivBytes=null;
       
       // Only an exact match gets a 128-bit GCMParameterSpec; any other string takes the getAESIV
       // branch.
       if(algorithm.equals("AES/GCM/NoPadding")) {
    	    ivBytes=RandomGenerator.getAESGCMIV();   	   
    	    GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128,ivBytes);
	    	cipher.init(Cipher.ENCRYPT_MODE, aesKey, gcmParameterSpec); 
       } else {
    	    ivBytes=RandomGenerator.getAESIV();   	   
    	    IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
	    	cipher.init(Cipher.ENCRYPT_MODE, aesKey, ivParameterSpec);
       }
	   
    	// The AAD is authenticated but not emitted, so decrypt must receive identical bytes.
    	cipher.updateAAD(aad);
    	byte[] cipherBytesWithAuthTag =	cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
    	
    	// the last 16 bytes of the cipher output are the authentication tag
    	byte[] cipherBytes=new byte[cipherBytesWithAuthTag.length-AgentConstants.GCM_TAG_LENGTH];
    	byte[] authTag=new byte[AgentConstants.GCM_TAG_LENGTH];
    	
		System.arraycopy(cipherBytesWithAuthTag,0,cipherBytes, 0, cipherBytesWithAuthTag.length-AgentConstants.GCM_TAG_LENGTH);
		System.arraycopy(cipherBytesWithAuthTag,cipherBytesWithAuthTag.length-AgentConstants.GCM_TAG_LENGTH,authTag, 0, AgentConstants.GCM_TAG_LENGTH);
    	
		return Base64.getUrlEncoder().encodeToString(ivBytes)+"."+Base64.getUrlEncoder().encodeToString(cipherBytes)+"."+Base64.getUrlEncoder().encodeToString(authTag);
	   
   }
   
   /**
    * Malformed Base64 throws IllegalArgumentException from the decoder. A wrong key, IV, tag or
    * AAD fails doFinal with AEADBadTagException.
    */
   public String decrypt(String data,String iv,String authTag,String algorithm,byte[] aad) throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException {
   
	   Cipher cipher = Cipher.getInstance(algorithm);
	   
	   byte[] cipherTextBytes=Base64.getUrlDecoder().decode(data);
	   byte[] ivBytes=Base64.getUrlDecoder().decode(iv);
	   byte[] authTagBytes=Base64.getUrlDecoder().decode(authTag);
	   
	   // The JCE GCM cipher expects the tag appended after the ciphertext, hence this order.
	   byte[] cipherBytes=new byte[cipherTextBytes.length+authTagBytes.length];
       
	   System.arraycopy( cipherTextBytes, 0, cipherBytes, 0, cipherTextBytes.length );
	   System.arraycopy( authTagBytes, 0, cipherBytes, cipherTextBytes.length, authTagBytes.length );
	   
       if(algorithm.equals("AES/GCM/NoPadding")) {
    	    GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128,ivBytes);
	    	cipher.init(Cipher.DECRYPT_MODE, aesKey, gcmParameterSpec); 
       } else {
    	    IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
	    	cipher.init(Cipher.DECRYPT_MODE, aesKey, ivParameterSpec);
       }
       
       cipher.updateAAD(aad);
       return new String(cipher.doFinal(cipherBytes),StandardCharsets.UTF_8);
       
   }   
   
   /**
    * Strings encrypted under the previous key no longer decrypt on this instance.
    */
   protected void setAESKeyBytes(byte[] aesKeyBytes) {
		aesKey = new SecretKeySpec(aesKeyBytes, "AES");   
	}
	
	protected byte[] getAESKeyBytes() {
		return aesKey.getEncoded();
	}
	
}

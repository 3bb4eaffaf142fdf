/*
 * Parses a compact JWT string into its base64url segments and keeps them exactly as received, so
 * signature checks and decryption run over the original encoded text. A three-part token is
 * treated as a signed JWS and a five-part token as an encrypted JWE. The decoded header supplies
 * the algorithm names, which verify and decrypt map through JWTConstants before handing the work
 * to RSAAlgorithm and AESAlgorithm.
 */
package com.zoho.ear.jwt;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

public class JWTToken
{
	private JWTHeader headerClaims;
	
	private String header;
	private String signature;
	private String encryptedKey;
	private String iv;
	private String authTag;
	private String payload;
	
	public JWTToken (String token) throws ParseException
	{
		// String.split drops trailing empty strings, so "a.b." yields two parts and is rejected
		// below; the header segment must also be valid base64url JSON or decoding throws before
		// any field is set.
		String[] payloadData = token.split("\\.");
		
		if (payloadData.length == 5) {
			this.headerClaims = new JWTHeader(new JSONObject(new String(Base64.getUrlDecoder().decode(payloadData[0]), StandardCharsets.UTF_8)));
			this.header = payloadData[0];
			this.encryptedKey = payloadData[1];
			this.iv = payloadData[2];
			// In the five-part layout the fourth segment is the ciphertext, so getPayload returns
			// encrypted text for such tokens.
			this.payload = payloadData[3];
			this.authTag = payloadData[4];
		}
		else if (payloadData.length == 3) {
			this.headerClaims = new JWTHeader(new JSONObject(new String(Base64.getUrlDecoder().decode(payloadData[0]), StandardCharsets.UTF_8)));
			this.header = payloadData[0];
			this.payload = payloadData[1];
			this.signature = payloadData[2];
		}
		else {
			throw new ParseException ("The given data is Invalid JWS/JWE object", 0);
		}
	}
	
	public boolean verify (RSAAlgorithm rsaalg, String rsaPublicKey) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, SignatureException, InvalidAlgorithmParameterException
	{
		return rsaalg.verify (this.header + "." + this.payload, this.signature, JWTConstants.AlogrithmHeaders.getAlgorithm(this.headerClaims.getAlgorithm()), rsaPublicKey);
	}
	
	public String decrypt (AESAlgorithm encalg, RSAAlgorithm rsaalg, PrivateKey privateKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
	{
		// The unwrapped content key comes back as standard Base64, which is why the next line uses
		// the plain decoder rather than the URL one.
		String aesKey = rsaalg.decryptWithPrivateKey (this.encryptedKey, JWTConstants.AlogrithmHeaders.getAlgorithm(this.headerClaims.getAlgorithm()), privateKey);
		encalg.setAESKeyBytes (Base64.getDecoder().decode(aesKey));
		return encalg.decrypt(this.payload, this.iv, this.authTag, JWTConstants.AlogrithmHeaders.getAlgorithm(this.headerClaims.getEncryptionAlgorithm()), this.header.getBytes());
	}
	
	public String getPayload ()
	{
		return this.payload;
	}
}

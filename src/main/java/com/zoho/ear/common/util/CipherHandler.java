package com.zoho.ear.common.util;

import com.zoho.ear.agent.kmsagent.util.KMSAgentKeyManagementCache;
import com.zoho.ear.agent.util.KeyManagementCache;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class CipherHandler
{
	static final Logger LOGGER = Logger.getLogger(CipherHandler.class.getName());

	/**
	 * Generate Cipher object initialized with AES key and IV of the keytoken
	 * @param keytoken token of the key
	 * @param operation 1 to encrypt, 0 to decrypt
	 * @param refreshToken refresh token used for the key lookup
	 * @param algorithm Name of the algorithm to which the cipher is required to initialize
	 * @param keyFetchType JSONObject to be updated with the key_fetch_type and keytoken_hash of the key lookup
	 * @return Cipher object initialized with AES key and IV of the keytoken
	 * @throws EARException if the key cannot be read or no cipher is created
	 */
	public static Cipher generateCipher(String keytoken, int operation, String refreshToken, String algorithm, JSONObject keyFetchType) throws EARException
	{
		return generateCipher(keytoken, null, operation, refreshToken, null, algorithm, keyFetchType);
	}

	/**
	 * Generate Cipher object initialized with AES key of the keytoken and IV
	 * @param keytoken token of the key
	 * @param operation 1 to encrypt, 0 to decrypt
	 * @param refreshToken refresh token used for the key lookup
	 * @param ivBytes byte array of the IV to use
	 * @param algorithm Name of the algorithm to which the cipher is required to initialize
	 * @param keyFetchType JSONObject to be updated with the key_fetch_type and keytoken_hash of the key lookup
	 * @return Cipher object initialized with AES key of the keytoken and IV
	 * @throws EARException if the key cannot be read or no cipher is created
	 */
	public static Cipher generateCipher(String keytoken, int operation, String refreshToken, byte[] ivBytes, String algorithm, JSONObject keyFetchType) throws EARException
	{
		return generateCipher(keytoken, null, operation, refreshToken, ivBytes, algorithm, keyFetchType);
	}


	/**
	 * Generate Cipher object initialized with AES key and IV of the DEK of passed orgId
	 * @param orgId Organization ID
	 * @param operation 1 to encrypt, 0 to decrypt
	 * @param refreshToken refresh token used for the key lookup
	 * @param algorithm Name of the algorithm to which the cipher is required to initialize
	 * @param keyFetchType JSONObject to be updated with the key_fetch_type of the key lookup
	 * @return Cipher object initialized with AES key and IV of the DEK
	 * @throws EARException if the key cannot be read or no cipher is created
	 */
	public static Cipher generateCipher(long orgId, int operation, String refreshToken, String algorithm, JSONObject keyFetchType) throws EARException
	{
		return generateCipher(orgId, operation, refreshToken, null, algorithm, keyFetchType);
	}

	/**
	 * Generate Cipher object initialized with AES key of the DEK of passed orgId and specified IV
	 * @param orgId Organization ID
	 * @param operation 1 to encrypt, 0 to decrypt
	 * @param refreshToken refresh token used for the key lookup
	 * @param ivBytes byte array of the IV to use, or null to use the IV of the DEK
	 * @param algorithm Name of the algorithm to which the cipher is required to initialize
	 * @param keyFetchType JSONObject to be updated with the key_fetch_type of the key lookup
	 * @return Cipher object initialized with AES key and IV
	 * @throws EARException if the key cannot be read or no cipher is created
	 */
	public static Cipher generateCipher(long orgId, int operation, String refreshToken, byte[] ivBytes, String algorithm, JSONObject keyFetchType) throws EARException
	{
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		JSONObject keyIv = new JSONObject();
		try
		{

			keyIv = KeyManagementCache.getKMSDEK(orgId,operation,refreshToken);        
			keySpec = (SecretKeySpec) keyIv.get("key");
			if(ivBytes != null)
			{
				ivSpec = new IvParameterSpec(ivBytes);
			}
			else 
			{														
				ivSpec = (IvParameterSpec) keyIv.get("iv");
			}
			if(keyIv.has("key_fetch_type")){
				keyFetchType.put("key_fetch_type", keyIv.getInt("key_fetch_type"));
			}

		}		
		catch (JSONException e)
		{
			LOGGER.log(Level.SEVERE, "KMS:::JSONException while fetching key and iv from response json:::", e);
			throw new EARException(e, "E001_11");
		}

		if(operation == AgentConstants.OPERATION_ENCRYPT)
		{
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.ENCRYPTMODE, algorithm);
		}
		else if(operation == AgentConstants.OPERATION_DECRYPT)
		{
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE, algorithm);
		}    

		if(cipher != null)
		{
			LOGGER.log(Level.FINE, "::::Cipher has been Successfully Generated:::");
			return cipher;
		}
		else
		{
			LOGGER.log(Level.SEVERE, "::::Cipher is null:::");
			throw new EARException("E003_5");
		}
	}

	/**
	 * Generate Cipher object initialized with AES key and IV of the module key of the organization, or of the keytoken when orgId is null
	 * @param keytoken token of the key
	 * @param orgId Organization ID
	 * @param operation 1 to encrypt, 0 or 2 to decrypt
	 * @param refreshToken refresh token used for the key lookup
	 * @param ivBytes byte array of the IV to use, or null to use the IV of the key
	 * @param algorithm Name of the algorithm to which the cipher is required to initialize
	 * @param keyFetchType JSONObject to be updated with the key_fetch_type and keytoken_hash of the key lookup
	 * @return Cipher object initialized with AES key and IV
	 * @throws EARException if the key cannot be read or no cipher is created
	 */
	public static Cipher generateCipher(String keytoken, String orgId, int operation, String refreshToken, byte[] ivBytes, String algorithm, JSONObject keyFetchType) throws EARException
	{
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		JSONObject keyIv = new JSONObject();
		try
		{
			if(orgId != null) {
				keyIv = KeyManagementCache.getKMSModuleDEK(keytoken,orgId,operation,refreshToken);
				keySpec = new SecretKeySpec(HexConverterUtil.BASE16_DECODE(keyIv.getString("key")), "AES");
				if(ivBytes != null)
				{
					ivSpec = new IvParameterSpec(ivBytes);
				}
				else 
				{														
					ivSpec = new IvParameterSpec(HexConverterUtil.BASE16_DECODE(keyIv.getString("iv")));
				}
			}
			else {
				keyIv = KeyManagementCache.getKeyIv(keytoken,operation,refreshToken); 
				keySpec = (SecretKeySpec) keyIv.get("key");
				if(ivBytes != null)
				{
					ivSpec = new IvParameterSpec(ivBytes);
				}
				else 
				{														
					ivSpec = (IvParameterSpec) keyIv.get("iv");
				}
			}
			if(keyIv.has("key_fetch_type")){
				keyFetchType.put("key_fetch_type", keyIv.getInt("key_fetch_type"));
			}

			if(keyIv.has("keytoken_hash")){
				keyFetchType.put("keytoken_hash", keyIv.getString("keytoken_hash"));
			}

		}		
		catch (JSONException e)
		{
			LOGGER.log(Level.SEVERE, "KMS:::JSONException while fetching key and iv from response json:::", e);
			throw new EARException(e, "E001_11");
		}

		if(operation == AgentConstants.OPERATION_ENCRYPT)
		{
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.ENCRYPTMODE, algorithm);
		}
		else if(operation == AgentConstants.OPERATION_DECRYPT || operation == AgentConstants.DECRYPT_DIRECT_ACCESS)
		{
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE, algorithm);
		}    

		if(cipher != null)
		{
			LOGGER.log(Level.FINE, "::::Cipher has been Successfully Generated:::");
			return cipher;
		}
		else
		{
			LOGGER.log(Level.SEVERE, "::::Cipher is null:::");
			throw new EARException("E003_5");
		}
	}

	/**
	 * Generate Cipher object initialized with AES key and IV of the module key of the scope
	 * @param keytoken token of the key
	 * @param scopeId Scope ID
	 * @param operation 1 to encrypt, 0 or 2 to decrypt
	 * @param refreshToken refresh token used for the key lookup
	 * @param ivBytes byte array of the IV to use, or null to use the IV of the key
	 * @param algorithm Name of the algorithm to which the cipher is required to initialize
	 * @param keyFetchType JSONObject to be updated with the key_fetch_type of the key lookup
	 * @return Cipher object initialized with AES key and IV
	 * @throws EARException if the key cannot be read or no cipher is created
	 */
	public static Cipher generateCipher(String keytoken, long scopeId, int operation, String refreshToken, byte[] ivBytes, String algorithm, JSONObject keyFetchType) throws EARException
	{
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		JSONObject keyIv = new JSONObject();
		try
		{

			keyIv = KeyManagementCache.getKMSModuleDEK(keytoken,scopeId,operation,refreshToken); 
			keySpec = new SecretKeySpec(HexConverterUtil.BASE16_DECODE(keyIv.getString("key")), "AES");
			if(ivBytes != null)
			{
				ivSpec = new IvParameterSpec(ivBytes);
			}
			else 
			{														
				ivSpec = new IvParameterSpec(HexConverterUtil.BASE16_DECODE(keyIv.getString("iv")));
			}

			if(keyIv.has("key_fetch_type")){
				keyFetchType.put("key_fetch_type", keyIv.getInt("key_fetch_type"));
			}

		}		
		catch (JSONException e)
		{
			LOGGER.log(Level.SEVERE, "KMS:::JSONException while fetching key and iv from response json:::", e);
			throw new EARException(e, "E001_11");
		}

		if(operation == AgentConstants.OPERATION_ENCRYPT)
		{
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.ENCRYPTMODE, algorithm);
		}
		else if(operation == AgentConstants.OPERATION_DECRYPT || operation == AgentConstants.DECRYPT_DIRECT_ACCESS)
		{
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE, algorithm);
		}    

		if(cipher != null)
		{
			LOGGER.log(Level.FINE, "::::Cipher has been Successfully Generated:::");
			return cipher;
		}
		else
		{
			LOGGER.log(Level.SEVERE, "::::Cipher is null:::");
			throw new EARException("E003_5");
		}
	}


	/**
	 * Generate Cipher object initialized with the passed AES key bytes and IV
	 * @param keyBytes byte array of the AES key to use
	 * @param ivBytes byte array of the IV to use
	 * @param operation 1 to encrypt, 0 or 2 to decrypt
	 * @param algorithm Name of the algorithm to which the cipher is required to initialize
	 * @return Cipher object initialized with the AES key and IV
	 * @throws EARException if no cipher is created
	 */
	public static Cipher generateCipher(byte[] keyBytes, byte[] ivBytes, int operation, String algorithm) throws EARException
	{
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		keySpec = new SecretKeySpec(keyBytes, "AES");    
		ivSpec = new IvParameterSpec(ivBytes);

		if(operation == AgentConstants.OPERATION_ENCRYPT)
		{
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.ENCRYPTMODE, algorithm);
		}
		else if(operation == AgentConstants.OPERATION_DECRYPT || operation == AgentConstants.DECRYPT_DIRECT_ACCESS)
		{
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE, algorithm);
		}    

		if(cipher != null)
		{
			LOGGER.log(Level.FINE, "CSK::::Cipher has been Successfully Generated:::");
			return cipher;
		}
		else
		{
			LOGGER.log(Level.SEVERE, "::::Cipher is null:::");
			throw new EARException("E003_5");
		}

	}


	/**
	 * Generate Cipher object initialized with AES key and IV of the keytoken from the KMS agent
	 * @param keytoken token of the key
	 * @param operation 1 to encrypt, 0 to decrypt
	 * @param algorithm Name of the algorithm to which the cipher is required to initialize
	 * @return Cipher object initialized with AES key and IV of the keytoken
	 * @throws EARException if the key cannot be read or no cipher is created
	 */
	public static Cipher generateCipher(String keytoken, int operation, String algorithm) throws EARException
	{
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		JSONObject keyIv = new JSONObject();

		try
		{
			keyIv = KMSAgentKeyManagementCache.getDEK(keytoken,operation);
			keySpec = (SecretKeySpec) keyIv.get("key");
			ivSpec = (IvParameterSpec) keyIv.get("iv");
		}
		catch (JSONException e)
		{
			LOGGER.log(Level.SEVERE, "KMS Agent:::JSONException while fetching key and iv from Response Json:::", e);
			throw new EARException(e, "E001_11");
		}

		if(operation == AgentConstants.OPERATION_ENCRYPT)
		{
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.ENCRYPTMODE, algorithm);
		}
		else if(operation == AgentConstants.OPERATION_DECRYPT)
		{
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE, algorithm);
		}

		if(cipher != null)
		{
			LOGGER.log(Level.FINE, "KMS Agent:::Cipher has been Successfully Generated:::");
			return cipher;
		}
		else
		{
			LOGGER.log(Level.SEVERE, "KMS Agent:::Cipher is null:::");
			throw new EARException("E003_5");
		}
	}

	/**
	 * Generate Cipher object initialized with AES key of the keytoken from the KMS agent and the passed IV
	 * @param keytoken token of the key
	 * @param operation 1 to encrypt, 0 or 2 to decrypt
	 * @param ivBytes byte array of the IV to use
	 * @param algorithm Name of the algorithm to which the cipher is required to initialize
	 * @return Cipher object initialized with AES key of the keytoken and IV
	 * @throws EARException if the key cannot be read or no cipher is created
	 */
	public static Cipher generateCipher(String keytoken, int operation, byte[] ivBytes, String algorithm) throws EARException
	{
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		JSONObject keyIv = new JSONObject();

		try
		{
			keyIv = KMSAgentKeyManagementCache.getDEK(keytoken,operation);
			keySpec = (SecretKeySpec) keyIv.get("key");
			ivSpec = new IvParameterSpec(ivBytes);
		}
		catch (JSONException e)
		{
			LOGGER.log(Level.SEVERE, "KMS:::JSONException while fetching key and iv from response json:::", e);
			throw new EARException(e, "E001_11");
		}

		if(operation == AgentConstants.OPERATION_ENCRYPT)
		{
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.ENCRYPTMODE, algorithm);
		}
		else if(operation == AgentConstants.OPERATION_DECRYPT || operation == AgentConstants.DECRYPT_DIRECT_ACCESS)
		{
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE, algorithm);
		}

		if(cipher != null)
		{
			LOGGER.log(Level.FINE, "KMSAgent::::Cipher has been Successfully Generated:::");
			return cipher;
		}
		else
		{
			LOGGER.log(Level.SEVERE, "KMSAgent::::Cipher is null:::");
			throw new EARException("E003_5");
		}
	}

	/**
	 * Generate Cipher object initialized with the common key of the keytoken and IV
	 * @param keytoken token of the key
	 * @param owner Owner of the Common Key
	 * @param operation 1 to encrypt, 0 or 2 to decrypt
	 * @param ivBytes byte array of the IV to use, or null to use the IV of the key
	 * @param algorithm Name of the algorithm to which the cipher is required to initialize
	 * @param keyFetchType JSONObject to be updated with the key_fetch_type of the key lookup
	 * @return Cipher object initialized with the common key and IV
	 * @throws EARException if the key cannot be read or no cipher is created
	 */
	public static Cipher generateCommonKeyCipher(String keytoken, String owner, int operation, byte[] ivBytes, String algorithm, JSONObject keyFetchType) throws EARException
	{
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		JSONObject keyIv = new JSONObject();
		try
		{			 
			keyIv = KeyManagementCache.getCommonKey(keytoken, owner, operation);
			keySpec = (SecretKeySpec) keyIv.get("key");

			if(ivBytes != null)
			{
				ivSpec = new IvParameterSpec(ivBytes);
			}
			else 
			{														
				ivSpec = (IvParameterSpec) keyIv.get("iv");
			}

			if(keyIv.has("key_fetch_type")){
				keyFetchType.put("key_fetch_type", keyIv.getInt("key_fetch_type"));
			}

		}		
		catch (JSONException e)
		{
			LOGGER.log(Level.SEVERE, "KMS:::JSONException while fetching key and iv from response json:::", e);
			throw new EARException(e, "E001_11");
		}

		if(operation == AgentConstants.OPERATION_ENCRYPT)
		{
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.ENCRYPTMODE, algorithm);
		}
		else if(operation == AgentConstants.OPERATION_DECRYPT || operation == AgentConstants.DECRYPT_DIRECT_ACCESS)
		{
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE, algorithm);
		}    

		if(cipher != null)
		{
			LOGGER.log(Level.FINE, "::::Cipher has been Successfully Generated:::");
			return cipher;
		}
		else
		{
			LOGGER.log(Level.SEVERE, "::::Cipher is null:::");
			throw new EARException("E003_5");
		}
	}

	/**
	 * Generate Cipher object initialized with AES key and IV of the keytoken and advanced to the offset
	 * @param keytoken token of the key
	 * @param operation 1 to encrypt, 0 to decrypt
	 * @param refreshToken refresh token used for the key lookup
	 * @param ivBytes byte array of the IV to use
	 * @param offset byte offset in the stream to start from
	 * @param algorithm Name of the algorithm to which the cipher is required to initialize
	 * @param keyFetchType JSONObject to be updated with the key_fetch_type and keytoken_hash of the key lookup
	 * @return Cipher object initialized with AES key and is advanced to the required offset with the IV
	 * @throws EARException if the key cannot be read or no cipher is created
	 */
	public static Cipher generateCipher(String keytoken, int operation, String refreshToken, byte[] ivBytes, long offset, String algorithm, JSONObject keyFetchType) throws EARException
	{
		return generateCipher(keytoken, null, operation, refreshToken, ivBytes, offset, algorithm, keyFetchType);
	}

	/**
	 * Generate Cipher object initialized with AES key of the DEK of passed orgId and with IV for the required offset
	 * @param orgId Organization ID
	 * @param operation 1 to encrypt, 0 to decrypt
	 * @param refreshToken refresh token used for the key lookup
	 * @param ivBytes byte array of the IV to use, or null to use the IV of the DEK
	 * @param offset byte offset in the stream to start from
	 * @param algorithm Name of the algorithm to which the cipher is required to initialize
	 * @param keyFetchType JSONObject to be updated with the key_fetch_type of the key lookup
	 * @return Cipher object initialized with AES key and is advanced to the required offset with the IV
	 * @throws EARException if the key cannot be read or no cipher is created
	 */
	public static Cipher generateCipher(long orgId, int operation, String refreshToken, byte[] ivBytes, long offset, String algorithm, JSONObject keyFetchType) throws EARException
	{
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		int skip = (int)(offset%AgentConstants.AES_BLOCK_SIZE);
		JSONObject keyIv = new JSONObject();
		try
		{
			keyIv = KeyManagementCache.getKMSDEK(orgId,operation,refreshToken);    
			keySpec = (SecretKeySpec) keyIv.get("key");
			if(ivBytes != null)
			{
				ivSpec = calculateIVForOffset(new IvParameterSpec(ivBytes), (offset-skip));
			}
			else 
			{														
				ivSpec = calculateIVForOffset((IvParameterSpec) keyIv.get("iv"), (offset-skip));
			}
			if(keyIv.has("key_fetch_type")){
				keyFetchType.put("key_fetch_type", keyIv.getInt("key_fetch_type"));
			}

		}		
		catch (JSONException e)
		{
			LOGGER.log(Level.SEVERE, "KMS:::JSONException while fetching key and iv from response json:::", e);
			throw new EARException(e, "E001_11");
		}

		if(operation == AgentConstants.OPERATION_ENCRYPT)
		{
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.ENCRYPTMODE, algorithm);
		}
		else if(operation == AgentConstants.OPERATION_DECRYPT)
		{
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE, algorithm);
		}    

		if(cipher != null)
		{
			LOGGER.log(Level.FINE, "::::Cipher has been Successfully Generated with offset:::");
			byte[] skipBuffer = new byte[skip];
			try
			{
				cipher.update(skipBuffer, 0, skip, skipBuffer);
			}
			catch (ShortBufferException e)
			{
				LOGGER.log(Level.SEVERE, "KMS:::ShortBufferException while Decrypting with offset:::");
				throw new EARException(e, "E003_4");
			}
			Arrays.fill(skipBuffer, (byte) 0);
			return cipher;
		}
		else
		{
			LOGGER.log(Level.SEVERE, "KMS::::Cipher is null:::");
			throw new EARException("E003_5");
		}
	}

	/**
	 * Generate Cipher object initialized with AES key and IV of the module key of the organization, or of the keytoken when orgId is null, advanced to the required offset
	 * @param keytoken token of the key
	 * @param orgId Organization ID
	 * @param operation 1 to encrypt, 0 to decrypt
	 * @param refreshToken refresh token used for the key lookup
	 * @param ivBytes byte array of the IV to use, or null to use the IV of the key
	 * @param offset byte offset in the stream to start from
	 * @param algorithm Name of the algorithm to which the cipher is required to initialize
	 * @param keyFetchType JSONObject to be updated with the key_fetch_type and keytoken_hash of the key lookup
	 * @return Cipher object initialized with AES key and is advanced to the required offset with the IV
	 * @throws EARException if the key cannot be read or no cipher is created
	 */
	public static Cipher generateCipher(String keytoken, String orgId, int operation, String refreshToken, byte[] ivBytes, long offset, String algorithm, JSONObject keyFetchType) throws EARException
	{
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		int skip = (int)(offset%AgentConstants.AES_BLOCK_SIZE);
		JSONObject keyIv = new JSONObject();
		try
		{
			if(orgId != null)
			{
				keyIv = KeyManagementCache.getKMSModuleDEK(keytoken,orgId,operation,refreshToken);
				keySpec = new SecretKeySpec(HexConverterUtil.BASE16_DECODE(keyIv.getString("key")), "AES");
				if(ivBytes != null)
				{
					ivSpec = calculateIVForOffset(new IvParameterSpec(ivBytes), (offset-skip));
				}
				else 
				{														
					ivSpec = calculateIVForOffset(new IvParameterSpec(HexConverterUtil.BASE16_DECODE(keyIv.getString("iv"))), (offset-skip));
				}
			}
			else 
			{
				keyIv = KeyManagementCache.getKeyIv(keytoken,operation,refreshToken); 
				keySpec = (SecretKeySpec) keyIv.get("key");
				if(ivBytes != null)
				{
					ivSpec = calculateIVForOffset(new IvParameterSpec(ivBytes), (offset-skip));
				}
				else 
				{														
					ivSpec = calculateIVForOffset((IvParameterSpec) keyIv.get("iv"), (offset-skip));
				}
			}

			if(keyIv.has("key_fetch_type")){
				keyFetchType.put("key_fetch_type", keyIv.getInt("key_fetch_type"));
			}
			if(keyIv.has("keytoken_hash")){
				keyFetchType.put("keytoken_hash", keyIv.getString("keytoken_hash"));
			}

		}		
		catch (JSONException e)
		{
			LOGGER.log(Level.SEVERE, "KMS:::JSONException while fetching key and iv from response json:::", e);
			throw new EARException(e, "E001_11");
		}

		if(operation == AgentConstants.OPERATION_ENCRYPT)
		{
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.ENCRYPTMODE, algorithm);
		}
		else if(operation == AgentConstants.OPERATION_DECRYPT)
		{
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE, algorithm);
		}    

		if(cipher != null)
		{
			LOGGER.log(Level.FINE, "::::Cipher has been Successfully Generated with offset:::");
			byte[] skipBuffer = new byte[skip];
			try
			{
				cipher.update(skipBuffer, 0, skip, skipBuffer);
			}
			catch (ShortBufferException e)
			{
				LOGGER.log(Level.SEVERE, "KMS:::ShortBufferException while Decrypting with offset:::");
				throw new EARException(e, "E003_4");
			}
			Arrays.fill(skipBuffer, (byte) 0);
			return cipher;
		}
		else
		{
			LOGGER.log(Level.SEVERE, "KMS::::Cipher is null:::");
			throw new EARException("E003_5");
		}
	}

	/**
	 * Generate Cipher object initialized with AES key and IV of the module key of the scope, advanced to the required offset
	 * @param keytoken token of the key
	 * @param scopeId Scope ID
	 * @param operation 1 to encrypt, 0 to decrypt
	 * @param refreshToken refresh token used for the key lookup
	 * @param ivBytes byte array of the IV to use, or null to use the IV of the key
	 * @param offset byte offset in the stream to start from
	 * @param algorithm Name of the algorithm to which the cipher is required to initialize
	 * @param keyFetchType JSONObject to be updated with the key_fetch_type of the key lookup
	 * @return Cipher object initialized with AES key and is advanced to the required offset with the IV
	 * @throws EARException if the key cannot be read or no cipher is created
	 */
	public static Cipher generateCipher(String keytoken, long scopeId, int operation, String refreshToken, byte[] ivBytes, long offset, String algorithm, JSONObject keyFetchType) throws EARException
	{
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		int skip = (int)(offset%AgentConstants.AES_BLOCK_SIZE);
		JSONObject keyIv = new JSONObject();
		try
		{
			keyIv = KeyManagementCache.getKMSModuleDEK(keytoken,scopeId,operation,refreshToken); 
			keySpec = new SecretKeySpec(HexConverterUtil.BASE16_DECODE(keyIv.getString("key")), "AES");
			if(ivBytes != null)
			{
				ivSpec = calculateIVForOffset(new IvParameterSpec(ivBytes), (offset-skip));
			}
			else 
			{														
				ivSpec = calculateIVForOffset(new IvParameterSpec(HexConverterUtil.BASE16_DECODE(keyIv.getString("iv"))), (offset-skip));
			}

			if(keyIv.has("key_fetch_type")){
				keyFetchType.put("key_fetch_type", keyIv.getInt("key_fetch_type"));
			}

		}		
		catch (JSONException e)
		{
			LOGGER.log(Level.SEVERE, "KMS:::JSONException while fetching key and iv from response json:::", e);
			throw new EARException(e, "E001_11");
		}

		if(operation == AgentConstants.OPERATION_ENCRYPT)
		{
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.ENCRYPTMODE, algorithm);
		}
		else if(operation == AgentConstants.OPERATION_DECRYPT)
		{
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE, algorithm);
		}    

		if(cipher != null)
		{
			LOGGER.log(Level.FINE, "::::Cipher has been Successfully Generated with offset:::");
			byte[] skipBuffer = new byte[skip];
			try
			{
				cipher.update(skipBuffer, 0, skip, skipBuffer);
			}
			catch (ShortBufferException e)
			{
				LOGGER.log(Level.SEVERE, "KMS:::ShortBufferException while Decrypting with offset:::");
				throw new EARException(e, "E003_4");
			}
			Arrays.fill(skipBuffer, (byte) 0);
			return cipher;
		}
		else
		{
			LOGGER.log(Level.SEVERE, "KMS::::Cipher is null:::");
			throw new EARException("E003_5");
		}
	}


	/**
	 * Generate Cipher object initialized with AES key and IV of the keytoken from the KMS agent and advanced to the offset
	 * @param keytoken token of the key
	 * @param operation 1 to encrypt, 0 to decrypt
	 * @param ivBytes byte array of the IV to use, or null to use the IV of the key
	 * @param offset byte offset in the stream to start from
	 * @param algorithm Name of the algorithm to which the cipher is required to initialize
	 * @return Cipher object initialized with AES key and is advanced to the required offset with the IV
	 * @throws EARException if the key cannot be read or no cipher is created
	 */
	public static Cipher generateCipher(String keytoken, int operation, byte[] ivBytes, long offset, String algorithm) throws EARException
	{
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		Cipher cipher = null;
		int skip = (int)(offset%AgentConstants.AES_BLOCK_SIZE);
		JSONObject keyIv = new JSONObject();

		try
		{
			keyIv = KMSAgentKeyManagementCache.getDEK(keytoken,operation);
			keySpec = (SecretKeySpec) keyIv.get("key");
			if(ivBytes != null)
			{
				ivSpec = calculateIVForOffset(new IvParameterSpec(ivBytes), (offset-skip));
			}
			else 
			{														
				ivSpec = calculateIVForOffset((IvParameterSpec) keyIv.get("iv"), (offset-skip));
			}
		}
		catch (JSONException e)
		{
			LOGGER.log(Level.SEVERE, "KMS Agent:::JSONException while fetching key and iv from response json:::", e);
			throw new EARException(e, "E001_11");
		}

		if(operation == AgentConstants.OPERATION_ENCRYPT)
		{
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.ENCRYPTMODE, algorithm);
		}
		else if(operation == AgentConstants.OPERATION_DECRYPT)
		{
			cipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE, algorithm);
		}

		if(cipher != null)
		{
			LOGGER.log(Level.FINE, "KMS Agent:::Cipher has been Successfully Generated with offset:::");
			byte[] skipBuffer = new byte[skip];
			try
			{
				cipher.update(skipBuffer, 0, skip, skipBuffer);
			}
			catch (ShortBufferException e)
			{
				LOGGER.log(Level.SEVERE, "KMS Agent:::ShortBufferException while Decrypting with offset:::");
				throw new EARException(e, "E003_4");
			}
			Arrays.fill(skipBuffer, (byte) 0);
			return cipher;
		}
		else
		{
			LOGGER.log(Level.SEVERE, "KMS Agent:::Cipher is null:::");
			throw new EARException("E003_5");
		}
	}

	/**
	 * Calculates the IV of the required offset provided the IV for offset=0 and the offset 
	 * @param iv IV to calculate offset IV from
	 * @param blockOffset offset to be used for calculation
	 * @return IV for the chunk starting from the passed blockOffset
	 */
	private static IvParameterSpec calculateIVForOffset(IvParameterSpec iv, long blockOffset)
	{
		// AES CTR mode operates on a block size of 16.
		// Add the block offset to the input iv to get the right iv paramater to
		// use for the desired offset.
		BigInteger ivBI = new BigInteger(1, iv.getIV());
		BigInteger ivForOffsetBI = ivBI.add(BigInteger.valueOf(blockOffset / AgentConstants.AES_BLOCK_SIZE));

		byte[] ivForOffsetBA = ivForOffsetBI.toByteArray();

		IvParameterSpec ivForOffset;

		if (ivForOffsetBA.length >= AgentConstants.IV_LENGTH) 
		{
			// if the size is bigger than 16 use the last 16 bytes of ivForOffsetBA
			ivForOffset = new IvParameterSpec(ivForOffsetBA, ivForOffsetBA.length - AgentConstants.IV_LENGTH, AgentConstants.IV_LENGTH);
		}
		else
		{
			// if the size is less than 16 pad initial bytes using zeros
			byte[] ivForOffsetBASized = new byte[AgentConstants.IV_LENGTH];
			System.arraycopy(ivForOffsetBA, 0, ivForOffsetBASized, AgentConstants.IV_LENGTH - ivForOffsetBA.length, ivForOffsetBA.length);
			ivForOffset = new IvParameterSpec(ivForOffsetBASized);
		}

		LOGGER.log(Level.FINE, "::::IV has been Successfully Generated for offset:::");
		return ivForOffset;
	}
}

package com.zoho.ear.agent.kmsagent.util;

import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class KMSAgentKeyManagement
{
	static final Logger LOGGER = Logger.getLogger(KMSAgentKeyManagement.class.getName());

	/**
	 * We will be storing encrypted form of key and iv
	 * This will be used to generate key and iv and to call DB methods for data persistence
	 * After generating key and iv we will store them in encrypted form in DB
	 * On Decryption we will get back the encrypted form of key and iv from DB
	 * We will have them decrypted using the MasterKey
	 */

	/** 
	 * @param <code>keyToken</code>
	 * 		A String which is posted by client before every Encryption/Decryption.This It helps for mapping encrypted data with key and iv
	 * 		this is what client uses to identify column in their tables
	 * @param <code>operation</code>
	 * 		An int Value which helps us to Identify whether the incoming request is for {@code Encryption} (1) or {@code Decryption} (0)
	 * @return <code>JSONObject</code>
	 * 		A JSONObject which contains key and iv that were used for encryption
	 * 		This Object will also have an another field to specify the status
	 * 		objects contents : key,iv,status and err_msg
	 * @throws <code>EARException</code>
	 * @throws <code>JSONException</code>
	 */
	public static JSONObject getDEK(String keyToken,int operation) throws EARException, JSONException 
	{
		JSONObject responseJson = new JSONObject();
		KMSAgentKeyMeta kmsKeyMetaObject = null;
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
			keySpec = KMSAgentConfiguration.getMasterKeySpec();
			ivSpec = KMSAgentConfiguration.getMasterIVSpec();
		try 
		{
			kmsKeyMetaObject = KMSAgentConfiguration.getKMSDBInterface().getKey(keyToken);
		} 
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"KMS Agent:::KeyManagement Exception Caught While searching for Key in DB:::",e);
			throw new EARException(e,"E010_5");
		}
		if(kmsKeyMetaObject == null && operation  == AgentConstants.OPERATION_ENCRYPT ) 
		{
			// New Key+iv will be generated and will be stored in DB and after DB inserting the Key+IV 
			byte[] keyBytes = null;
			byte[] ivBytes = null;
			byte[] encryptedKeyBytes = null;
			byte[] encryptedIVBytes  = null;
			LOGGER.log(Level.INFO,"KMS Agent:::New Encryption Request Recieved:::"+keyToken);
			try 
			{
				keyBytes = RandomGenerator.getAESKey();
				ivBytes =	RandomGenerator.getAESIV();

			} 
			catch (Exception e) 
			{
				LOGGER.log(Level.SEVERE,"KMS Agent:::KeyManagement Exception while generating DEK:::",e);
				throw new EARException(e,"E010_6");
			}

			ByteArrayOutputStream keywithMasterIv = new ByteArrayOutputStream();
			try
			{
				//Direct KEK encryptions with different Iv for all the keys
				byte[] masterIv = RandomGenerator.getAESGCMIV();
				IvParameterSpec uniqueIvSpec = new IvParameterSpec(masterIv);
				Cipher encryptCipher = EncryptUtil.getCipherInstance(keySpec, uniqueIvSpec, EncryptUtil.ENCRYPTMODE, "AES/GCM/NoPadding");
				Cipher encryptIvCipher = EncryptUtil.getCipherInstance(keySpec, uniqueIvSpec, EncryptUtil.ENCRYPTMODE, "AES/GCM/NoPadding");
				encryptedKeyBytes = EncryptUtil.encryptBytes(encryptCipher, keyBytes, keyBytes.length);
				encryptedIVBytes = EncryptUtil.encryptBytes(encryptIvCipher, ivBytes, ivBytes.length);
				keywithMasterIv.write(masterIv);
				keywithMasterIv.write(encryptedKeyBytes);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE,"KMS Agent:::KeyManagement Exception Caught While Encrypting DEK with MasterKey:::",e);
				throw new EARException(e,"E010_7");
			}
			try
			{
				KMSAgentConfiguration.getKMSDBInterface().storeKey(new KMSAgentKeyMeta(keyToken, keywithMasterIv.toByteArray(), encryptedIVBytes,1,"AES-256/GCM"));
			}
			catch(SQLException sqle)
			{
				if(sqle.getErrorCode() == 1062) 
				{
					LOGGER.log(Level.SEVERE,"KMS Agent:::KeyManagement Data Access Exception Caught While inserting Key in DB::::Retrying to get keys::::",sqle);
					return getDEK(keyToken, operation);
				}
				//MAKE SURE ALL THE PERMISSIONS ARE CORRECT
				LOGGER.log(Level.SEVERE,"KMS Agent:::KeyManagement Exception Caught While inserting Key in DB:::",sqle);
				throw new EARException(sqle,"E010_8");
			}
			catch(EARException ex)
			{
				LOGGER.log(Level.SEVERE,"KMS Agent:::KeyManagement Data Access Exception Caught While inserting Key in DB::::Retrying to get keys::::",ex);
				return getDEK(keyToken, operation);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE,"KMS Agent:::KeyManagement Exception Caught While inserting Key in DB:::",e);
				throw new EARException(e,"E010_8");
			}
			try
			{
				responseJson.put("key", new SecretKeySpec(keyBytes, "AES"));
				responseJson.put("iv",  new IvParameterSpec(ivBytes));
				responseJson.put("status", "success");
				responseJson.put("err_msg",-1);	
				if(KMSAgentConfiguration.isRedisUsed())
				{
					setRedisKey("ze"+keyToken, keyBytes, ivBytes);
				}			
			}
			catch(JSONException e) 
			{
				LOGGER.log(Level.SEVERE,"KMS Agent:::KeyManagement JSON Exception Caught While adding KeyIv in Json:::",e);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE,"KMS Agent:::KeyManagement Exception While Enrypting RedisKey with RedisMaster:::",e);
			}
		}
		else 
		{
			if(kmsKeyMetaObject == null && operation == AgentConstants.OPERATION_DECRYPT) 
			{
				LOGGER.log(Level.INFO,"KMS Agent:::Wrong Decrypt Request(no key present for decrypt call):::"+keyToken);
				throw new EARException("E010_9");
			}
			if(kmsKeyMetaObject.getEncryptedKeyBytes() != null && operation == AgentConstants.OPERATION_DECRYPT)
			LOGGER.log(Level.INFO,"KMS Agent:::Existing Key Returned for Decrypt Request::::::::::::"+keyToken);
			else
			LOGGER.log(Level.INFO,"KMS Agent:::Existing Key Returned for Encrypt request::::::::::::"+keyToken);
			/*
			 *  An Existing Key+Iv will be retrieved from DB, after retrieval gets decrypted using server encrypted MasterKeyIv
			 *  for non-GCM keys, after decryption these are validated and checked with Hash present in DB table.
			 */
			byte[] encryptedKey = kmsKeyMetaObject.getEncryptedKeyBytes();
			byte[] encryptedIV = kmsKeyMetaObject.getEncryptedIVBytes();
			if(kmsKeyMetaObject.getAlgorithm().equals("AES-256/GCM"))
			{
				try
				{
					// the first 12 bytes of the stored key are the GCM IV used to encrypt it
					ByteArrayInputStream keywithMasterIv = new ByteArrayInputStream(encryptedKey);
					byte[] masterIv = new byte[AgentConstants.GCM_IV_LENGTH];
					keywithMasterIv.read(masterIv, 0, AgentConstants.GCM_IV_LENGTH);
					byte[] encKey = IOUtils.toByteArray(keywithMasterIv);
					Cipher decryptCipher = EncryptUtil.getCipherInstance(keySpec, new IvParameterSpec(masterIv), EncryptUtil.DECRYPTMODE, "AES/GCM/NoPadding");
					byte[] key = EncryptUtil.encryptBytes(decryptCipher, encKey, encKey.length);
					byte[] iv = EncryptUtil.encryptBytes(decryptCipher, encryptedIV, encryptedIV.length);
					LOGGER.log(Level.INFO,"GCM::::::::::KMS Agent::::Key Verified::::::::::::{0}",new Object[]{keyToken});
					responseJson.put("status", "success");
					responseJson.put("key",new SecretKeySpec(key, "AES"));
					responseJson.put("iv", new IvParameterSpec(iv));
					responseJson.put("err_msg", -1);	
					if(KMSAgentConfiguration.isRedisUsed())
					{
						 setRedisKey("ze"+keyToken,key, iv);
					}
				}
				catch(EARException e)
				{
					LOGGER.log(Level.SEVERE,"GCM:::KMS Agent:::Key Verification Failed::::::::::::{0}",new Object[]{keyToken});
					throw new EARException("E010_10");
				}
				catch(IOException e)
				{
					LOGGER.log(Level.SEVERE,"KMS Agent:::KeyManagement Exception Caught While Decrypting DEK with MasterKey:::",e);
					throw new EARException(e,"E010_14");
				}
			}
			else
			{
			    Cipher decryptCipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE, "AES/CTR/NoPadding");
				byte[] key = EncryptUtil.encryptBytes(decryptCipher, encryptedKey, encryptedKey.length);
				byte[] iv = EncryptUtil.encryptBytes(decryptCipher, encryptedIV, encryptedIV.length);
				if(HexConverterUtil.BASE16_ENCODE(EncryptUtil.getHash(key)).equals(HexConverterUtil.BASE16_ENCODE(kmsKeyMetaObject.getKeyHash())) && HexConverterUtil.BASE16_ENCODE(EncryptUtil.getHash(iv)).equals(HexConverterUtil.BASE16_ENCODE(kmsKeyMetaObject.getIvHash())))
				{
					LOGGER.log(Level.INFO,"::::::::::KMS Agent::::Key Verified::::::::::::"+keyToken);
					responseJson.put("status", "success");
					responseJson.put("key",new SecretKeySpec(key, "AES"));
					responseJson.put("iv", new IvParameterSpec(iv));
					responseJson.put("err_msg", -1);	
					if(KMSAgentConfiguration.isRedisUsed())
					{
						 setRedisKey("ze"+keyToken,key, iv);
					}
				}
				else
				{
					LOGGER.log(Level.SEVERE,":::KMS Agent:::Key Verification Failed::::::::::::"+keyToken);
					/*
					 * If hash validations fails we will be throwing an EARException, Client can catch and act accordingly.
					 * What needs to be done is the job of client.
					 */
					throw new EARException("E010_10");
				}
			}
		}
		return responseJson;
	}
	protected static void setRedisKey(String keyToken,byte[] key,byte[] iv) throws EARException, JSONException
	{
		byte[] masterIv = RandomGenerator.getAESGCMIV();
		Cipher encryptCipher = EncryptUtil.getCipherInstance(KMSAgentConfiguration.getMasterKeySpec(), new IvParameterSpec(masterIv), EncryptUtil.ENCRYPTMODE, "AES/GCM/NoPadding");
		Cipher encryptIvCipher = EncryptUtil.getCipherInstance(KMSAgentConfiguration.getMasterKeySpec(), new IvParameterSpec(masterIv), EncryptUtil.ENCRYPTMODE, "AES/GCM/NoPadding");
		KMSAgentConfiguration.getKMSRedisInterface().setKMSAgentRedisKey(keyToken, HexConverterUtil.BASE16_ENCODE(masterIv)+HexConverterUtil.BASE16_ENCODE(EncryptUtil.encryptBytes(encryptCipher, key, key.length)), HexConverterUtil.BASE16_ENCODE(EncryptUtil.encryptBytes(encryptIvCipher, iv, iv.length)));
	}

	/**
	* 
	* @param keyId
	* 		A long value which is used to identify the respective key pair
	*  	
	* @param colName
	* 		A String which will be one of public key, private key or passphrase
	* 
	* @param algorithm
	*  	A String which denotes the algorithm
	*  	
	* @return keyPairDetails
	* 		A String containing either public key, private key or passphrase returned based on the colName parameter
	*  	
	*/

public static String getKeyPair(long keyId, String colName,String algorithm) throws Exception 
{
	SecretKeySpec ks = KMSAgentConfiguration.getMasterKeySpec();
	KMSAgentKeypairMeta kmsAgentKeypairMetaObject = null;
	try 
	{
		kmsAgentKeypairMetaObject = KMSAgentConfiguration.getKMSDBInterface().getKeyPair(keyId,algorithm);
	}
	catch (Exception e) 
	{
		LOGGER.log(Level.SEVERE,":::KMS Agent KeyStore:::Exception occurred while fetching the key:::",e);
		throw new EARException("E010_17");
	}
	ByteArrayInputStream keywithMasterIv = null;
	switch(colName) 
	{
		case("ENC_PUBLICKEY"):
			keywithMasterIv = new ByteArrayInputStream(kmsAgentKeypairMetaObject.getEncryptedPublickeyBytes());
			break;
		case("ENC_PRIVATEKEY"):
			keywithMasterIv = new ByteArrayInputStream(kmsAgentKeypairMetaObject.getEncryptedPrivatekeyBytes());
			break;
		case("ENC_PASSPHRASE"):
			keywithMasterIv = new ByteArrayInputStream(kmsAgentKeypairMetaObject.getEncryptedPassphraseBytes());
			break;
	}
	byte[] masterIv = new byte[AgentConstants.GCM_IV_LENGTH];
	keywithMasterIv.read(masterIv, 0, AgentConstants.GCM_IV_LENGTH);
	byte[] encryptedkey = IOUtils.toByteArray(keywithMasterIv);
	Cipher decryptCipher = EncryptUtil.getCipherInstance(ks, new IvParameterSpec(masterIv), EncryptUtil.DECRYPTMODE, "AES/GCM/NoPadding");
	try
	{
		byte[] decryptedKey = EncryptUtil.encryptBytes(decryptCipher, encryptedkey, encryptedkey.length);
		LOGGER.log(Level.INFO,":::KMS Agent KeyStore:::::::Key Verified::::::{0}",new Object[]{keyId});
		return new String(decryptedKey);
	}
	catch(Exception e) 
	{
		LOGGER.log(Level.SEVERE,":::KMS Agent KeyStore:::::::Key Verification Failed::::::::::{0}",new Object[]{keyId});
		throw new EARException("E010_18"+keyId);
	}
}

	/**
	 * 
	 * @param privatekey
	 * 		A String containing the privatekey
	 * 
	 * @param publickey
	 * 		A String containing the publickey
	 * 
	 * @param algorithm
	 * 		A String which denotes the algorithm
	 * 
	 * @param passphrase
	 * 		A String containing the passphrase
	 * 
	 * @return
	 * 		A keyId which is long value and used to identify the key pair
	 */

	public static long storeKeyPair(String privatekey,String publickey,String algorithm,String passphrase) throws Exception 
	{
		SecretKeySpec ks = KMSAgentConfiguration.getMasterKeySpec();
		byte[] prvKeyBytes = privatekey.getBytes();
		byte[] pubKeyBytes = publickey.getBytes();
		byte[] masterIv = RandomGenerator.getAESGCMIV();
		IvParameterSpec privateKeyIvSpec = new IvParameterSpec(masterIv);
		Cipher encryptCipher = EncryptUtil.getCipherInstance(ks, privateKeyIvSpec, EncryptUtil.ENCRYPTMODE, "AES/GCM/NoPadding");
		byte[] publicMasterIv = RandomGenerator.getAESGCMIV();
		IvParameterSpec publicKeyIvSpec = new IvParameterSpec(publicMasterIv);
		Cipher encryptPublicCipher = EncryptUtil.getCipherInstance(ks, publicKeyIvSpec, EncryptUtil.ENCRYPTMODE, "AES/GCM/NoPadding");
		byte[] newEncryptedPrivateKeyValue = EncryptUtil.encryptBytes(encryptCipher, prvKeyBytes, prvKeyBytes.length);
		byte[] newEncryptedPublicKeyValue = EncryptUtil.encryptBytes(encryptPublicCipher, pubKeyBytes, pubKeyBytes.length);
		byte[] newEncryptedPassphrase = null;
		ByteArrayOutputStream passPhrasewithMasterIv = new ByteArrayOutputStream();
		if(passphrase != null)	
		{
			byte[] passphraseBytes = passphrase.getBytes();
			byte[] passphraseMasterIv = RandomGenerator.getAESGCMIV();
			IvParameterSpec passphraseIvSpec = new IvParameterSpec(passphraseMasterIv);
			Cipher encryptPassphraseCipher = EncryptUtil.getCipherInstance(ks, passphraseIvSpec, EncryptUtil.ENCRYPTMODE, "AES/GCM/NoPadding");
			byte[] encryptedPassphrase = EncryptUtil.encryptBytes(encryptPassphraseCipher, passphraseBytes, passphraseBytes.length);
			passPhrasewithMasterIv.write(passphraseMasterIv);
			passPhrasewithMasterIv.write(encryptedPassphrase);
			newEncryptedPassphrase = passPhrasewithMasterIv.toByteArray();
		}
		ByteArrayOutputStream keywithMasterIv = new ByteArrayOutputStream();
		keywithMasterIv.write(masterIv);
		keywithMasterIv.write(newEncryptedPrivateKeyValue);
		ByteArrayOutputStream pubkeywithMasterIv = new ByteArrayOutputStream();
		pubkeywithMasterIv.write(publicMasterIv);
		pubkeywithMasterIv.write(newEncryptedPublicKeyValue);
		try
		{
			long keyId=KMSAgentConfiguration.getKMSDBInterface().storeKeyPair(new KMSAgentKeypairMeta(pubkeywithMasterIv.toByteArray(), keywithMasterIv.toByteArray(), newEncryptedPassphrase,1 ,algorithm ));
			return keyId;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,":::KMS Agent KeyStore:::Exception occurred while inserting key in DB:::",e);
			throw new EARException("E010_19");
		}
	}

	/**
	 * 
	 * @param keyId
	 * 		A long value which is used to identify the respective key pair
	 * 
	 * @param algorithm
	 * 		A String which denotes the algorithm
	 * 
	 * @return JSONObject Containing privateKey and passphrase
	 * @throws Exception 
	 */
	public static JSONObject getPGPKey(long keyId,String algorithm) throws Exception 
	{
		SecretKeySpec ks = KMSAgentConfiguration.getMasterKeySpec();
		KMSAgentKeypairMeta kmsAgentKeypairMetaObject = null;
		try 
		{
			kmsAgentKeypairMetaObject = KMSAgentConfiguration.getKMSDBInterface().getKeyPair(keyId,algorithm);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,":::KMS Agent KeyStore:::Exception occurred while fetching the key:::",e);
			throw new EARException("E010_17");
		}
		ByteArrayInputStream keywithMasterIv = null;
		ByteArrayInputStream passPhrasewithMasterIv = null;
		keywithMasterIv = new ByteArrayInputStream(kmsAgentKeypairMetaObject.getEncryptedPrivatekeyBytes());
		passPhrasewithMasterIv = new ByteArrayInputStream(kmsAgentKeypairMetaObject.getEncryptedPassphraseBytes());
		byte[] masterIv = new byte[AgentConstants.GCM_IV_LENGTH];
		keywithMasterIv.read(masterIv, 0, AgentConstants.GCM_IV_LENGTH);
		byte[] passphraseMasterIv = new byte[AgentConstants.GCM_IV_LENGTH];
		passPhrasewithMasterIv.read(passphraseMasterIv, 0, AgentConstants.GCM_IV_LENGTH);
		byte[] encryptedkey = IOUtils.toByteArray(keywithMasterIv);	
		Cipher decryptCipher = EncryptUtil.getCipherInstance(ks, new IvParameterSpec(masterIv), EncryptUtil.DECRYPTMODE, "AES/GCM/NoPadding");
		byte[] encryptedPassphrase = IOUtils.toByteArray(passPhrasewithMasterIv);
		Cipher decryptPassphraseCipher = EncryptUtil.getCipherInstance(ks, new IvParameterSpec(passphraseMasterIv), EncryptUtil.DECRYPTMODE, "AES/GCM/NoPadding");
		try
		{
			byte[] decryptedKey = EncryptUtil.encryptBytes(decryptCipher, encryptedkey, encryptedkey.length);
			byte[] decryptedPassphrase = EncryptUtil.encryptBytes(decryptPassphraseCipher, encryptedPassphrase, encryptedPassphrase.length);
			LOGGER.log(Level.INFO,":::KMS Agent KeyStore:::::::Key Verified::::::{0}",new Object[]{keyId});
			JSONObject json = new JSONObject();
			json.put("privatekey", new String(decryptedKey));
			json.put("passphrase", new String(decryptedPassphrase));
			return json;
		}
		catch(Exception e) 
		{
			LOGGER.log(Level.SEVERE,":::KMS Agent KeyStore:::::::Key Verification Failed::::::::::{0}",new Object[]{keyId});
			throw new EARException("E010_18"+keyId);
		}
	}


	/**
	 * 
	 * @param keyId
	 * 		A long value which denotes the id of the PGPKey
	 * 
	 * @param privatekey
	 * 		A String containing the privateKey
	 * 
	 * @param publickey
	 * 		A String containing the PublicKey
	 * 
	 * 
	 * @param passphrase
	 * 		A String containing the passphrase
	 * @return 
	 * 		The status returned by the DB update
	 * @throws Exception 
	 */

	public static int updatePGPKey(long keyId,String privatekey,String publickey,String passphrase) throws Exception {
		SecretKeySpec ks = KMSAgentConfiguration.getMasterKeySpec();
		byte[] prvKeyBytes = privatekey.getBytes();
		byte[] pubKeyBytes = publickey.getBytes();
		byte[] passphraseBytes = passphrase.getBytes();
		byte[] masterIv = RandomGenerator.getAESGCMIV();
		IvParameterSpec privateKeyIvSpec = new IvParameterSpec(masterIv);
		Cipher encryptCipher = EncryptUtil.getCipherInstance(ks, privateKeyIvSpec, EncryptUtil.ENCRYPTMODE, "AES/GCM/NoPadding");
		byte[] publicMasterIv = RandomGenerator.getAESGCMIV();
		IvParameterSpec publicKeyIvSpec = new IvParameterSpec(publicMasterIv);
		Cipher encryptPublicCipher = EncryptUtil.getCipherInstance(ks, publicKeyIvSpec, EncryptUtil.ENCRYPTMODE, "AES/GCM/NoPadding");
		byte[] passphraseMasterIv = RandomGenerator.getAESGCMIV();
		IvParameterSpec passphraseIvSpec = new IvParameterSpec(passphraseMasterIv);
		Cipher encryptPassphraseCipher = EncryptUtil.getCipherInstance(ks, passphraseIvSpec, EncryptUtil.ENCRYPTMODE, "AES/GCM/NoPadding");
		byte[] newEncryptedPrivateKeyValue = EncryptUtil.encryptBytes(encryptCipher, prvKeyBytes, prvKeyBytes.length);
		byte[] newEncryptedPublicKeyValue = EncryptUtil.encryptBytes(encryptPublicCipher, pubKeyBytes, pubKeyBytes.length);
		byte[] newEncryptedPassphrase = EncryptUtil.encryptBytes(encryptPassphraseCipher, passphraseBytes, passphraseBytes.length);
		ByteArrayOutputStream keywithMasterIv = new ByteArrayOutputStream();
		keywithMasterIv.write(masterIv);
		keywithMasterIv.write(newEncryptedPrivateKeyValue);
		ByteArrayOutputStream pubkeywithMasterIv = new ByteArrayOutputStream();
		pubkeywithMasterIv.write(publicMasterIv);
		pubkeywithMasterIv.write(newEncryptedPublicKeyValue);
		ByteArrayOutputStream passPhrasewithMasterIv = new ByteArrayOutputStream();
		passPhrasewithMasterIv.write(passphraseMasterIv);
		passPhrasewithMasterIv.write(newEncryptedPassphrase);
		try
		{
			int status=KMSAgentConfiguration.getKMSDBInterface().updateKeyPair(new KMSAgentKeypairMeta(pubkeywithMasterIv.toByteArray(), keywithMasterIv.toByteArray(),passPhrasewithMasterIv.toByteArray(),1,"PGP_4096"),keyId);
			return status;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,":::KMS Agent KeyStore:::Exception occurred while updating key in DB:::",e);
			throw new EARException("E010_19");
		}
	}

	/**
	 * @param keyId
	 * 		A long value which denotes the id of the AESKey
	 *  	
	 * @return returnJson
	 * 		A JSONObject that has key and iv
	 * @throws Exception 
	 */
	public static JSONObject getAESKey(long keyId) throws Exception 
	{
		JSONObject returnJson=new JSONObject();
		KMSAgentKeypairMeta keyMeta = null;
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		keySpec = KMSAgentConfiguration.getMasterKeySpec();
		ivSpec = KMSAgentConfiguration.getMasterIVSpec();
		try 
		{
			keyMeta=KMSAgentConfiguration.getKMSDBInterface().getKeyPair(keyId,"AES_256");
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,":::KMS Agent KeyStore:::Exception occurred while fetching the AES key:::",e);
			throw new EARException("E010_17");
		}
		ByteArrayInputStream keywithMasterIv = new ByteArrayInputStream(keyMeta.getEncryptedPrivatekeyBytes());
		byte[] masterIv = new byte[AgentConstants.GCM_IV_LENGTH];
		keywithMasterIv.read(masterIv, 0, AgentConstants.GCM_IV_LENGTH);
		byte[] encryptedkey = IOUtils.toByteArray(keywithMasterIv);
		Cipher decryptCipher = EncryptUtil.getCipherInstance(keySpec, new IvParameterSpec(masterIv), EncryptUtil.DECRYPTMODE, "AES/GCM/NoPadding");
		ByteArrayInputStream ivwithMasterIv = new ByteArrayInputStream(keyMeta.getEncryptedPublickeyBytes());
		byte[] aesIvMasterIv = new byte[AgentConstants.GCM_IV_LENGTH];
		ivwithMasterIv.read(aesIvMasterIv, 0, AgentConstants.GCM_IV_LENGTH);
		byte[] encryptediv = IOUtils.toByteArray(ivwithMasterIv);	
		Cipher decryptIvCipher = EncryptUtil.getCipherInstance(keySpec, new IvParameterSpec(aesIvMasterIv), EncryptUtil.DECRYPTMODE, "AES/GCM/NoPadding");
		try
		{
			byte[] decryptedKey = EncryptUtil.encryptBytes(decryptCipher, encryptedkey, encryptedkey.length);
			byte[] decryptedIv = EncryptUtil.encryptBytes(decryptIvCipher, encryptediv, encryptediv.length);
			LOGGER.log(Level.INFO,":::KMS Agent KeyStore:::::::Key Verified::::::{0}",new Object[]{keyId});
			returnJson.put("key", new String(decryptedKey));
			returnJson.put("iv", new String(decryptedIv));
			return returnJson;
		}
		catch(Exception e) 
		{
			LOGGER.log(Level.SEVERE,":::KMS Agent KeyStore:::::::Key Verification Failed::::::::::{0}",new Object[]{keyId});
			throw new EARException("E010_18"+keyId);
		}

	}

	/**
	 * A method to delete a key-pair given keyId
	 * @param keyId
	 * 		A long value which is used to identify the key pair to be deleted
	 * @throws Exception
	 */
	public static void deleteKeyPair(long keyId) throws Exception 
	{
		KMSAgentConfiguration.getKMSDBInterface().deleteKeyPair(keyId);
	}

	/**
	 * 
	 * @param keyId
	 * 		A long value which is used to get the key pair algorithm
	 * @return
	 * 	  A string value containing the key pair algorithm
	 * @throws Exception
	 */

	public static String getAlgorithm(long keyId) throws Exception 
	{
		return KMSAgentConfiguration.getKMSDBInterface().getAlgorithm(keyId);
	}

	public static void generateRequestKeyPair(String keyLabel) throws Exception
	{
		JSONObject keypair = null;
		if(KMSAgentConfiguration.getKMSDBInterface().isRequestKeypairPresent(keyLabel))
		{
			LOGGER.log(Level.INFO,":::KMS Agent EARKeyManager:::Request Keypair already present:::keylabel:{0}",new Object[]{keyLabel});
			throw new EARException("E020_9");
		}
		try
		{
			keypair =  KMSAgentPEUtil.generateKeyPair();
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,":::KMS Agent EARKeyManager:::Exception while generating keypair:::",e);
			throw new EARException("E020_3");
		}
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		keySpec = KMSAgentConfiguration.getMasterKeySpec();
		ivSpec = KMSAgentConfiguration.getMasterIVSpec();
		byte[] masterIv = RandomGenerator.getAESGCMIV();
		IvParameterSpec privateKeyIvSpec = new IvParameterSpec(masterIv);
		Cipher encryptCipher = EncryptUtil.getCipherInstance(keySpec, privateKeyIvSpec, EncryptUtil.ENCRYPTMODE, "AES/GCM/NoPadding");
		byte[] publicMasterIv = RandomGenerator.getAESGCMIV();
		IvParameterSpec publicKeyIvSpec = new IvParameterSpec(publicMasterIv);
		Cipher encryptPublicCipher = EncryptUtil.getCipherInstance(keySpec, publicKeyIvSpec, EncryptUtil.ENCRYPTMODE, "AES/GCM/NoPadding");
		String publickey = keypair.getString("publickey");
		String privatekey = keypair.getString("privatekey");
		byte[] newEncryptedPrivateKeyValue = EncryptUtil.encryptBytes(encryptCipher, privatekey.getBytes(), privatekey.getBytes().length);
		byte[] newEncryptedPublicKeyValue = EncryptUtil.encryptBytes(encryptPublicCipher, publickey.getBytes(), publickey.getBytes().length);
		ByteArrayOutputStream keywithMasterIv = new ByteArrayOutputStream();
		keywithMasterIv.write(masterIv);
		keywithMasterIv.write(newEncryptedPrivateKeyValue);
		ByteArrayOutputStream pubkeywithMasterIv = new ByteArrayOutputStream();
		pubkeywithMasterIv.write(publicMasterIv);
		pubkeywithMasterIv.write(newEncryptedPublicKeyValue);
		KMSAgentKeypairMeta keypairMeta = new KMSAgentKeypairMeta(pubkeywithMasterIv.toByteArray(), keywithMasterIv.toByteArray(), 1 ,"RSA",2048 );
		try
		{
			KMSAgentConfiguration.getKMSDBInterface().storeRequestKeyPair(keypairMeta,keyLabel);
			LOGGER.log(Level.INFO,":::KMS Agent EARKeyManager:::Request Keypair stored successfully:::keylabel:{0}",new Object[]{keyLabel});
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,":::KMS Agent EARKeyManager:::Exception while storing keypair:::keylabel:{0}:::{1}",new Object[]{keyLabel,e});
			throw new EARException("E020_4");
		}
	}

	public static String storeResponsePublicKey(String keyLabel,String publicKey,int expiry) throws Exception
	{
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		keySpec = KMSAgentConfiguration.getMasterKeySpec();
		ivSpec = KMSAgentConfiguration.getMasterIVSpec();
		byte[] masterIv = RandomGenerator.getAESGCMIV();
		IvParameterSpec privateKeyIvSpec = new IvParameterSpec(masterIv);
		Cipher encryptCipher = EncryptUtil.getCipherInstance(keySpec, privateKeyIvSpec, EncryptUtil.ENCRYPTMODE, "AES/GCM/NoPadding");
		byte[] newEncryptedPublicKeyValue = EncryptUtil.encryptBytes(encryptCipher, publicKey.getBytes(), publicKey.getBytes().length);
		ByteArrayOutputStream pubkeywithMasterIv = new ByteArrayOutputStream();
		pubkeywithMasterIv.write(masterIv);
		pubkeywithMasterIv.write(newEncryptedPublicKeyValue);
		try
		{
			KMSAgentConfiguration.getKMSDBInterface().storeResponsePublickey(pubkeywithMasterIv.toByteArray(), keyLabel, expiry);
			LOGGER.log(Level.INFO,":::KMS Agent EARKeyManager:::Response Publickey stored in DB:::keylabel:{0}",new Object[]{keyLabel});
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,":::KMS Agent EARKeyManager:::Exception while storing response publickey:::",e);
			throw new EARException("E020_5");
		}
		return "KeyId-"+keyLabel;
	}

	/**
	 * 
	 * @param keyLabel
	 * 		A String Value which is used to get the Request PublicKey.
	 * @return
	 * 		A String Value which retuns the Request PublicKey.
	 * @throws Exception
	 */
	public static String getRequestPublicKey(String keyLabel) throws Exception 
	{
		return (KMSAgentKeyManagementCache.getRequestPublicKey(keyLabel));
	}

	/**
	 *
	 * @param keyLabel
	 * 		A String Value which is used to get the Request PrivateKey.
	 * @return
	 * 		A String Value which retuns the Request PrivateKey.
	 * @throws Exception
	 */
	public static String getRequestPrivateKey(String keyLabel) throws Exception 
	{
		return (KMSAgentKeyManagementCache.getRequestPrivateKey(keyLabel));
	}

	/**
	 *
	 * @param headerId
	 * 		A String Value of the form KeyId-keyLabel which is used to get the Response PublicKey.
	 * @return
	 * 		A String Value which retuns the Response PublicKey.
	 * @throws Exception
	 */
	public static String getResponsePublicKey(String headerId) throws Exception 
	{
		String[] headerIdMeta = headerId.split("-", 2);
		if(headerIdMeta.length != 2 || !headerIdMeta[0].equals("KeyId"))
		throw new EARException("E020_10");
		return (KMSAgentKeyManagementCache.getResponsePublicKey(headerIdMeta[1]));
	}

	public static void deleteExpiredResponsePublicKeys() throws Exception 
	{
		try
		{
			KMSAgentConfiguration.getKMSDBInterface().deleteResponsePublickey();
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,":::KMS Agent EARKeyManager:::Exception occurred while deleting reponse publickeys:::",e);
			throw new EARException("E020_8");
		}
	}
}

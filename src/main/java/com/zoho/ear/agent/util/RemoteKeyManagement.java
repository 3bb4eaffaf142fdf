/*
 * Returns per-token encryption keys as JSON, creating a new AES key the first time a token is used
 * for encryption. getDEK and getKMSModuleDEK share one flow: get the KEK JSON from
 * KeyManagementCache, look the token up with KeyManagementDBUtil.getKey, then create and store a
 * key, reject a decrypt that has no key, or pass on the key that was found. When
 * AgentConfiguration.isRemoteRedisUsed holds, each returned key is also written to the remote
 * Redis cache through setRedisKey, which encrypts it under a master key first; failures there are
 * only logged. getBulkDEKs runs getDEK in decrypt mode over a list of tokens. The failure paths
 * shown return "status":"failed" with an "err_msg" instead of throwing.
 */
package com.zoho.ear.agent.util;

import com.adventnet.persistence.DataAccessException;
import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.EARErrorCodes;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteKeyManagement
	{

		static final Logger LOGGER = Logger.getLogger(RemoteKeyManagement.class.getName());

		/**
		 * keyToken names a key within orgId, and refreshToken is passed on to every cache,
		 * configuration and remote call. The result is the JSON that getKey returned, with
		 * "cache_in_agent" copied from the KEK JSON. A newly created key also adds "key",
		 * "status":"success" and "err_msg":-1.
		 */
		public static JSONObject getDEK(String keyToken, String orgId, int operation, String refreshToken)
			{
				JSONObject responseJson =new JSONObject();
				JSONObject orgKeyIv = new JSONObject();
				// -1 sends the org down the addKEK branch below, which then stores the partition
				// id carried in the KEK JSON.
				int          valueExists  = -1 ;
				// Stays 0 unless the KEK JSON has "cache_time". It is only used as the expiry
				// passed to setRedisKey.
				int cacheExpiry =0;
				try
					{
						valueExists = KeyManagementDBUtil.getKMSPartitionId(orgId);
					}
				catch (Exception e)
					{
						LOGGER.log(Level.SEVERE,"KMS Module:::Exception while fetching partition id from DB:::",e);
						try
							{
								responseJson.put("status", "failed");
								responseJson.put("err_msg", "KMS Module:::Partition Id not fetched from DB");
							}
						catch (JSONException e1)
							{
								LOGGER.log(Level.SEVERE,"KeyManagement JSON Exception Caught :",e1);
							}
						return responseJson;
					}
				try
					{
						if(valueExists != -1)
							{
								// The stored partition id picks which KEK getKEK returns for the
								// org.
								orgKeyIv = KeyManagementCache.getKEK(orgId, valueExists, refreshToken);
							}
						else
							{
								// First use for this org: addKEK creates the KEK, and its
								// "partition_id" is saved so later calls take the getKEK branch.
								// If storing that id throws, the error is still reported as "KEK
								// Not fetched".
								orgKeyIv = KeyManagementCache.addKEK(orgId, refreshToken);
								KeyManagementDBUtil.storeKMSPartitionId(orgId, orgKeyIv.getInt("partition_id"));
							}
					}
				catch (Exception e)
					{
						LOGGER.log(Level.SEVERE,"KMS Module:::KEK Not fetched from KMS Server:::",e);
						try
							{
								responseJson.put("status", "failed");
								responseJson.put("err_msg", "KMS Module:::KEK Not fetched from KMS Server");
							}
						catch (JSONException e1)
							{
								LOGGER.log(Level.SEVERE,"KeyManagement JSON Exception Caught :",e1);
							}
						return responseJson;
					}
				try
					{
					// The KEK JSON is passed to the lookup. Whether the result holds "key" decides
					// which branch runs below.
					responseJson = KeyManagementDBUtil.getKey(keyToken, orgId, orgKeyIv);
					// "cache_in_agent" goes back to the caller, while "cache_time" is kept only as
					// the remote cache expiry.
					if(orgKeyIv.has("cache_in_agent")){
					responseJson.put("cache_in_agent",orgKeyIv.getBoolean("cache_in_agent"));
					}
					if(orgKeyIv.has("cache_time"))
					{
						cacheExpiry= orgKeyIv.getInt("cache_time");
					}
					}
				catch (Exception e)
					{
						LOGGER.log(Level.SEVERE,"KeyManagement Exception Caught While searching for Key in DB:",e);
						try
							{
								responseJson.put("status", "failed");
								responseJson.put("err_msg", "KMS Module:::KeyManagement Exception Caught While searching for Key in DB");
							}
						catch (JSONException e1)
							{
								LOGGER.log(Level.SEVERE,"KeyManagement JSON Exception Caught :",e1);
							}
						return responseJson;
					}

				// Branches: no key with encrypt creates a key; no key with decrypt fails; a key
				// with decrypt is returned. Anything else falls to the final else, including a key
				// with encrypt. An unknown operation with no key also lands there:
				// getString("key") throws inside its try, the error is logged, and the lookup JSON
				// is returned unchanged.
				if(!responseJson.has("key") && operation == AgentConstants.OPERATION_ENCRYPT)
					{
						byte[] keyBytes = null;
						LOGGER.log(Level.INFO,"KMS Module::New Encryption Request Recieved:::"+keyToken);
						try{
							// Throwable is caught, so even an Error here does not leave the
							// method. keyBytes then stays null for the steps below.
							keyBytes = RandomGenerator.getAESKey();
						}catch (Throwable e){
							e.printStackTrace();
							LOGGER.log(Level.SEVERE,"KMS MODULE:::KeyManagement Exception while generating DEK::::", e);
		}
						try
							{
								// The new key is stored with null as its last argument, and its
								// remote cache copy below is likewise written without an iv.
								KeyManagementDBUtil.storeKey(keyToken, orgId, orgKeyIv, keyBytes, null);
							}
						catch (DataAccessException dae)
							{
								LOGGER.log(Level.SEVERE,"KeyManagement Data Access Exception Caught While inserting Key in DB::::Retrying to get keys::::",dae);
								// The retry re-runs the whole method: partition lookup, KEK fetch
								// and key lookup. If another request stored a key for this token
								// in the meantime, the second pass returns that key instead of
								// inserting again.
								return(getDEK(keyToken, orgId, operation, refreshToken));
							}
						catch (Exception e)
							{
								LOGGER.log(Level.SEVERE,"KeyManagement Exception Caught While inserting Key in DB:",e);
								try
									{
										responseJson.put("status", "failed");
										responseJson.put("err_msg", "KMS Module:::KeyManagement Exception Caught While inserting Key in DB");
									}
								catch (JSONException e1)
									{
										LOGGER.log(Level.SEVERE,"KeyManagement JSON Exception Caught :",e1);
									}
								return responseJson;
							}
						try
							{
								// The key is hex-encoded. err_msg is the number -1 on success,
								// while every failure in this method sets a string.
								responseJson.put("key", HexConverterUtil.BASE16_ENCODE(keyBytes));
								responseJson.put("status", "success");
								responseJson.put("err_msg", -1);
								// The remote cache key is "ze"+orgId+keyToken; org "42" with token
								// "abc" gives "ze42abc". A failure in setRedisKey is caught below
								// and only logged, so the response still says success.
								if(AgentConfiguration.isRemoteRedisUsed(refreshToken)){
									setRedisKey("ze"+orgId+keyToken,keyBytes,null,refreshToken,cacheExpiry);
								}
							}
						catch (JSONException e)
							{
								LOGGER.log(Level.SEVERE,"KeyManagement JSON Exception Caught While adding Key,iv in json:",e);
							}catch (Exception e)
							{
								LOGGER.log(Level.SEVERE,"::::KMS Exception::::While Enrypting RedisKey with RedisMaster::::",e);
							}
					}
				else if(!responseJson.has("key") && operation ==AgentConstants.OPERATION_DECRYPT)
					{
						LOGGER.log(Level.SEVERE,"KMS Module:::Wrong Decrypt Request(no key present) for decrypt call:::{0}",keyToken);
			    try
					    {
						    // The audit entry needs the zaaid from AgentConfiguration. If that
						    // fails, a warning is logged and the failed response is still
						    // returned.
						    EARCustomLog.log("EARAgent:::KMSModule:::Wrong Decrypt Request(no key present) for decrypt call:::",keyToken,AgentConfiguration.getZaaid(refreshToken),-1, null);
					    }
				    catch (Exception e)
					    {
						    LOGGER.log(Level.WARNING,":::Audit Log Exception:::while fetching zaaid:::",e);
					    }
						try
							{
								responseJson.put("status", "failed");
								responseJson.put("err_msg", "KMS Module:::Wrong Decrypt Request(no key present for decrypt call)");
							}
						catch (JSONException e1)
							{
								LOGGER.log(Level.SEVERE,"KeyManagement JSON Exception Caught :",e1);
							}
						return responseJson;
					}
				else if(responseJson.has("key") && operation ==AgentConstants.OPERATION_DECRYPT)
					{
					try{
							// Every decrypt that finds a key rewrites its remote cache copy. The
							// hex key and iv are decoded back to bytes because setRedisKey
							// encrypts raw bytes.
							if(AgentConfiguration.isRemoteRedisUsed(refreshToken)){
								if(responseJson.has("iv")) {
									setRedisKey("ze"+orgId+keyToken,HexConverterUtil.BASE16_DECODE(responseJson.getString("key")), HexConverterUtil.BASE16_DECODE(responseJson.getString("iv")),refreshToken,cacheExpiry);
								}else{
									setRedisKey("ze"+orgId+keyToken,HexConverterUtil.BASE16_DECODE(responseJson.getString("key")), null,refreshToken,cacheExpiry);
								}
							}
					}catch (Exception e)
							{
								LOGGER.log(Level.SEVERE,"::::KMS Exception::::While Enrypting RedisKey with RedisMaster::::",e);
							}
		    LOGGER.log(Level.INFO,":::::::::::Existing Key Returned for Decrypt Request::::::::::::"+ keyToken);
					}
				else
					{
					// Reached mainly when encrypt finds a key already stored: that key is reused
					// and refreshed in the remote cache exactly as in the decrypt case, instead of
					// a new key being made.
					try{
							if(AgentConfiguration.isRemoteRedisUsed(refreshToken)){
								if(responseJson.has("iv")) {
									setRedisKey("ze"+ orgId+ keyToken,HexConverterUtil.BASE16_DECODE(responseJson.getString("key")), HexConverterUtil.BASE16_DECODE(responseJson.getString("iv")),refreshToken,cacheExpiry);
								}else{
									setRedisKey("ze"+orgId+keyToken,HexConverterUtil.BASE16_DECODE(responseJson.getString("key")), null,refreshToken,cacheExpiry);
								}
							}
					}catch (Exception e)
							{
								LOGGER.log(Level.SEVERE,"::::KMS Exception::::While Enrypting RedisKey with RedisMaster::::",e);
							}
		    LOGGER.log(Level.INFO,":::::::::::Existing Key Returned for encrypt request::::::::::::"+keyToken);
					}
				return responseJson;
			}

		/**
		 * Same flow as getDEK, but keys are scoped by scopeId instead of an org. The KEK comes
		 * from getKMSModuleKEK by operation, with no partition id to read or store.
		 */
		public static JSONObject getKMSModuleDEK(String keyToken, String scopeId, int operation, String refreshToken)
			{
				JSONObject responseJson =new JSONObject();
				JSONObject orgKeyIv = new JSONObject();
				int cacheExpiry =0;
				try
					{
						// The operation picks the KEK here, so encrypt and decrypt calls may be
						// given different KEK JSON for the same scope.
						orgKeyIv = KeyManagementCache.getKMSModuleKEK(operation,refreshToken);
					}
				catch (Exception e)
					{
						LOGGER.log(Level.SEVERE,"KMS Module:::KEK Not fetched from KMS Server:::",e);
						try
							{
								responseJson.put("status", "failed");
								responseJson.put("err_msg", "KMS Module:::KEK Not fetched from KMS Server");
							}
						catch (JSONException e1)
							{
								LOGGER.log(Level.SEVERE,"KeyManagement JSON Exception Caught :",e1);
							}
						return responseJson;
					}
				try
					{
						// scopeId goes where getDEK passes orgId, so one store holds both kinds of
						// key.
						responseJson = KeyManagementDBUtil.getKey(keyToken, scopeId, orgKeyIv);
						if(orgKeyIv.has("cache_in_agent")){
							responseJson.put("cache_in_agent",orgKeyIv.getBoolean("cache_in_agent"));
						}
						if(orgKeyIv.has("cache_time"))
							{
								cacheExpiry= orgKeyIv.getInt("cache_time");
							}
					}
				catch (Exception e)
					{
						LOGGER.log(Level.SEVERE,"KeyManagement Exception Caught While searching for Key in DB:",e);
						try
							{
								responseJson.put("status", "failed");
								responseJson.put("err_msg", "KMS Module:::KeyManagement Exception Caught While searching for Key in DB");
							}
						catch (JSONException e1)
							{
								LOGGER.log(Level.SEVERE,"KeyManagement JSON Exception Caught :",e1);
							}
						return responseJson;
					}

				// Same four-way branch as in getDEK. An unknown operation with no key ends in the
				// final else, where the decode throws, is logged, and the lookup JSON is returned.
				if(!responseJson.has("key") && operation == AgentConstants.OPERATION_ENCRYPT)
					{
						byte[] keyBytes = null;
						LOGGER.log(Level.INFO,"KMS Module::New Encryption Request Recieved:::"+keyToken);
						try{
						keyBytes = RandomGenerator.getAESKey();
						}catch (Throwable e){
							e.printStackTrace();
							LOGGER.log(Level.SEVERE,"KMS MODULE:::KeyManagement Exception while generating DEK::::", e);
		}
						try
							{
								KeyManagementDBUtil.storeKey(keyToken, scopeId, orgKeyIv, keyBytes, null);
							}
						catch (DataAccessException dae)
							{
								LOGGER.log(Level.SEVERE,"KeyManagement Data Access Exception Caught While inserting Key in DB::::Retrying to get keys::::",dae);
								// Retries this method, not getDEK, so the retry again uses the
								// operation-based KEK.
								return(getKMSModuleDEK(keyToken, scopeId, operation, refreshToken));
							}
						catch (Exception e)
							{
								LOGGER.log(Level.SEVERE,"KeyManagement Exception Caught While inserting Key in DB:",e);
								try
									{
										responseJson.put("status", "failed");
										responseJson.put("err_msg", "KMS Module:::KeyManagement Exception Caught While inserting Key in DB");
									}
								catch (JSONException e1)
									{
										LOGGER.log(Level.SEVERE,"KeyManagement JSON Exception Caught :",e1);
									}
								return responseJson;
							}
						try
							{
								responseJson.put("key", HexConverterUtil.BASE16_ENCODE(keyBytes));
								responseJson.put("status", "success");
								responseJson.put("err_msg", -1);
								if(AgentConfiguration.isRemoteRedisUsed(refreshToken)){
									// The cache key is "ze"+scopeId+keyToken, the same layout as
									// getDEK uses with an org id.
									setRedisKey("ze"+scopeId+keyToken,keyBytes,null,refreshToken,cacheExpiry);
								}
							}
						catch (JSONException e)
							{
								LOGGER.log(Level.SEVERE,"KeyManagement JSON Exception Caught While adding Key,iv in json:",e);
							}catch (Exception e)
							{
								LOGGER.log(Level.SEVERE,"::::KMS Exception::::While Enrypting RedisKey with RedisMaster::::",e);
							}
					}
				else if(!responseJson.has("key") && operation ==AgentConstants.OPERATION_DECRYPT)
					{
						LOGGER.log(Level.SEVERE,"KMS Module:::Wrong Decrypt Request(no key present) for decrypt call:::{0}",keyToken);
						try
							{
								// The audit call matches getDEK's. Failing to get the zaaid only
								// produces a warning.
								EARCustomLog.log("EARAgent:::KMSModule:::Wrong Decrypt Request(no key present) for decrypt call:::",keyToken,AgentConfiguration.getZaaid(refreshToken),-1, null);
							}
						catch (Exception e)
							{
								LOGGER.log(Level.WARNING,":::Audit Log Exception:::while fetching zaaid:::",e);
							}
						try
							{
								responseJson.put("status", "failed");
								responseJson.put("err_msg", "KMS Module:::Wrong Decrypt Request(no key present for decrypt call)");
							}
						catch (JSONException e1)
							{
								LOGGER.log(Level.SEVERE,"KeyManagement JSON Exception Caught :",e1);
							}
						return responseJson;
					}
				else if(responseJson.has("key") && operation ==AgentConstants.OPERATION_DECRYPT)
					{
						try{
							// The remote cache copy is refreshed on every successful decrypt
							// lookup, with the iv encrypted too when the store holds one.
							if(AgentConfiguration.isRemoteRedisUsed(refreshToken)){
								if(responseJson.has("iv")) {
									setRedisKey("ze"+scopeId+keyToken,HexConverterUtil.BASE16_DECODE(responseJson.getString("key")), HexConverterUtil.BASE16_DECODE(responseJson.getString("iv")),refreshToken,cacheExpiry);
								}else{
									setRedisKey("ze"+scopeId+keyToken,HexConverterUtil.BASE16_DECODE(responseJson.getString("key")), null,refreshToken,cacheExpiry);
								}
							}
						}catch (Exception e)
							{
								LOGGER.log(Level.SEVERE,"::::KMS Exception::::While Enrypting RedisKey with RedisMaster::::",e);
							}
						LOGGER.log(Level.INFO,":::::::::::Existing Key Returned for Decrypt Request::::::::::::"+ keyToken);
					}
				else
					{
						try{
							// The existing key is reused for encrypt, and its remote cache copy is
							// refreshed as well.
							if(AgentConfiguration.isRemoteRedisUsed(refreshToken)){
								if(responseJson.has("iv")) {
									setRedisKey("ze"+scopeId+keyToken,HexConverterUtil.BASE16_DECODE(responseJson.getString("key")), HexConverterUtil.BASE16_DECODE(responseJson.getString("iv")),refreshToken,cacheExpiry);
								}else{
									setRedisKey("ze"+scopeId+keyToken,HexConverterUtil.BASE16_DECODE(responseJson.getString("key")), null,refreshToken,cacheExpiry);
								}
							}
						}catch (Exception e)
							{
								LOGGER.log(Level.SEVERE,"::::KMS Exception::::While Enrypting RedisKey with RedisMaster::::",e);
							}
						LOGGER.log(Level.INFO,":::::::::::Existing Key Returned for encrypt request::::::::::::"+keyToken);
					}
				return responseJson;
			}
		/**
		 * The DEKs of the given key tokens that exist for the org, each as getDEK returns it with its
		 * "keytoken" added, under "keylist".
		 */
		public static JSONObject getBulkDEKs(String orgId, List<String> keyTokens, String refreshToken)
			{
				JSONObject responseJson = new JSONObject();
				// A null or empty list fails with E008_19 before any partition or KEK lookup.
				if(keyTokens == null || keyTokens.isEmpty())
					{
						LOGGER.log(Level.SEVERE,"KMS Module:::Bulk DEK request with no keytoken:::{0}",orgId);
						responseJson.put("status", "failed");
						responseJson.put("err_msg", EARErrorCodes.getErrorDescription("E008_19"));
						return responseJson;
					}
				try
					{
						JSONArray keyList = new JSONArray();
						for(String keyToken : keyTokens)
							{
								// Decrypt mode means a missing token never gets a key created.
								// getDEK's failure JSON has no "key", so the filter below drops
								// that token. With tokens [a, b, c] and only a and c stored,
								// keylist has two entries and status is still "success". Each call
								// repeats the partition and KEK lookup.
								JSONObject dek = getDEK(keyToken, orgId, AgentConstants.OPERATION_DECRYPT, refreshToken);
								if(dek.has("key"))
									{
										// The token is added so callers can match each entry to
										// its request, since the list drops failed tokens and
										// keeps only the order of those found.
										dek.put("keytoken", keyToken);
										keyList.put(dek);
									}
							}
						responseJson.put("status", "success");
						responseJson.put("keylist", keyList);
					}
				catch (Exception e)
					{
						// E008_20 covers only exceptions raised here, because getDEK reports its
						// own failures as JSON instead of throwing.
						LOGGER.log(Level.SEVERE,"KMS Module:::Exception while fetching bulk DEKs from DB:::",e);
						responseJson.put("status", "failed");
						responseJson.put("err_msg", EARErrorCodes.getErrorDescription("E008_20"));
					}
				return responseJson;
			}

		/**
		 * Stores the key under the given name as hex(masterIv) followed by hex(ciphertext),
		 * encrypted with AES/GCM/NoPadding under the master key spec that AgentConfiguration gives
		 * for refreshToken. A reader must know the IV length to split the two parts. An expiry of
		 * 0 is passed through as given.
		 */
		private static void setRedisKey(String keyToken,byte[] key,byte[] iv,String refreshToken,int expiry) throws Exception{
			// A new IV is drawn on every call, so rewriting the same key produces a different
			// stored value.
			byte[] masterIv =RandomGenerator.getAESGCMIV();
			IvParameterSpec ivspec=new IvParameterSpec(masterIv);
			Cipher encryptCipher = EncryptUtil.getCipherInstance(AgentConfiguration.getRedisMasterKeySpec(refreshToken),ivspec, EncryptUtil.ENCRYPTMODE, "AES/GCM/NoPadding");
			// Stays null when no iv is given and is passed to setRemoteRedisKey as null.
			String encryptedIv = null;
			if(iv != null){
				// A second cipher is built from the same spec and the same ivspec. encryptedIv
				// therefore carries no IV of its own and depends on the masterIv prefix stored
				// with the key.
				Cipher encryptIvCipher = EncryptUtil.getCipherInstance(AgentConfiguration.getRedisMasterKeySpec(refreshToken), ivspec, EncryptUtil.ENCRYPTMODE, "AES/GCM/NoPadding");
				encryptedIv = HexConverterUtil.BASE16_ENCODE(EncryptUtil.encryptBytes(encryptIvCipher, iv, iv.length));
			}
			KMSRedisUtil.setRemoteRedisKey(keyToken,HexConverterUtil.BASE16_ENCODE(masterIv)+HexConverterUtil.BASE16_ENCODE(EncryptUtil.encryptBytes(encryptCipher,key,key.length)),encryptedIv,refreshToken,expiry);
		}

	}

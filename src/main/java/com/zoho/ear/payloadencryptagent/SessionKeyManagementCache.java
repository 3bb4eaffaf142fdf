/*
 * Keeps session keys encrypted at rest for each space and serves them through an in-memory LRU
 * cache keyed by spaceId and keyId. Storing encrypts the key with the space's data encryption key
 * before SessionKeyManagementDBUtil writes it. Reading checks the cache first and otherwise falls
 * back to the database, which decrypts the stored value into a new SessionKey that is then cached.
 * Deleting clears the cache entry before the stored row.
 */
package com.zoho.ear.payloadencryptagent;

import com.zoho.ear.agent.util.KeyManagementCache;
import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.LRUCacheMap;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class SessionKeyManagementCache {

  static final Logger LOGGER = Logger.getLogger(SessionKeyManagementCache.class.getName());
  /**
   * Size, eviction batch and validity come from AgentConfiguration, with validity read as
   * milliseconds; entries are keyed as spaceId + "_" + keyId, for example "42_k1".
   */
  private static final LRUCacheMap<String, SessionKey> KMS_SESSION_KEY_CACHE = new LRUCacheMap<>( AgentConfiguration.maxEntries, AgentConfiguration.evictionBatchSize, AgentConfiguration.cacheValidity, TimeUnit.MILLISECONDS );

  public static void storeSessionKey(String spaceId, String keyId, String key, int keyExpiry) throws EARException
  {
    try {
      String refreshToken = EARKeyManager.getEARRefreshToken();

      if (refreshToken == null || refreshToken.isEmpty()) {
        LOGGER.log(Level.SEVERE, "EARKeyManager:::RefreshToken is not set:::");

        throw new EARException("E019_19");
      }
      // spaceId must parse as a long; a NumberFormatException here is reported as E008_12 by the
      // catch below.
      JSONObject keyIv = KeyManagementCache.getKMSDEK(Long.parseLong(spaceId), AgentConstants.OPERATION_ENCRYPT, refreshToken);
      SecretKeySpec keySpec = (SecretKeySpec) keyIv.get("key");
      byte[] encryptedKey = EncryptUtil.encryptKey(key.getBytes(StandardCharsets.UTF_8), keySpec);
      SessionKeyManagementDBUtil.storeSessionKey(spaceId, keyId, encryptedKey, keyExpiry);
    }
    catch (EARException ex){
    	// EARException is rethrown as it is, so codes raised further down, such as the
    	// refresh-token or duplicate-key errors, reach the caller unchanged.
    	throw ex;
    }
    catch (Exception e){
      LOGGER.log(Level.SEVERE,"Exception while Storing Session key with keyId {0} spaceId {1}", new Object[]{keyId, spaceId});
      LOGGER.log(Level.SEVERE,"Exception while Storing Session key", e);
      throw new EARException ("E008_12");
    }
  }

  public static String getSessionKey(String spaceId, String keyId) throws EARException
  {
    if(KMS_SESSION_KEY_CACHE.containsKey(spaceId+"_"+keyId)){
      SessionKey sessionKey = KMS_SESSION_KEY_CACHE.get(spaceId+"_"+keyId);
      // A null or expired entry is removed, and the method then falls through to the database read
      // below.
      if(sessionKey != null && !sessionKey.isExpired()){
        LOGGER.log(Level.INFO, "Session key fetched from cache with keyId {0} spaceId {1}", new Object[]{keyId, spaceId});
        return sessionKey.getKey();
      }
      else{
        KMS_SESSION_KEY_CACHE.remove(spaceId+"_"+keyId);
        LOGGER.log(Level.INFO,"Expired Session key removed from cache with keyId {0} and spaceId {1}", new Object[]{keyId, spaceId});
      }
    }

    // getSessionKeyFromDb either returns a non-null key or throws, so neither the put nor getKey
    // needs a null check.
    SessionKey key = SessionKeyManagementDBUtil.getSessionKeyFromDb(spaceId, keyId);
    KMS_SESSION_KEY_CACHE.put(spaceId+"_"+keyId, key);
    return key.getKey();
  }

  public static void deleteSessionKey(String spaceId, String keyId) throws EARException{
    try{
      // The cache entry is removed before the database delete, so even when the delete fails the
      // key is no longer served from memory.
      KMS_SESSION_KEY_CACHE.remove(spaceId+"_"+keyId);
      SessionKeyManagementDBUtil.deleteSessionKey(spaceId, keyId);
    }
    catch (EARException ex){
      throw ex;
    }
    catch (Exception e){
      LOGGER.log(Level.SEVERE,"Exception while Deleting Session key with keyId {0} spaceId {1}", new Object[]{keyId, spaceId});
      LOGGER.log(Level.SEVERE,"Exception while Deleting Session key", e);

      throw new EARException("E008_16");
    }

  }

}

/*
 * Resolves data encryption keys and RSA key strings for the agent, checking an in-process LRU
 * cache first. getDEK tries the local DEK cache first. When Redis is enabled it then tries a Redis
 * hash whose fields are decrypted with the master key, and it finally falls back to the KMS
 * database through KMSAgentKeyManagement. Hits from Redis and from the database are written back
 * to the local cache. The three key-string getters share one pattern: look in their cache, read
 * master-encrypted bytes from the database interface, split off a leading GCM IV, decrypt with the
 * master key and cache the resulting string. All caches are static and shared by every caller, and
 * their size, eviction batch and validity come from KMSAgentConfiguration when the class loads.
 */
package com.zoho.ear.agent.kmsagent.util;

import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.LRUCacheMap;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
* This class fetches KeyIV from LRUCache/RemoteRedisCache/KMSDB
*/

public class KMSAgentKeyManagementCache {
    
    final static Logger LOGGER =  Logger.getLogger(KMSAgentKeyManagementCache.class.getName());
    /**
     * Maps a key token to a JSON object holding "key" and "iv". Entries built from Redis hold
     * SecretKeySpec and IvParameterSpec objects, while database entries hold whatever
     * KMSAgentKeyManagement.getDEK returned under those names. Entry validity is cacheValidity
     * read as milliseconds.
     */
    private static final LRUCacheMap<String, JSONObject> KMS_DEK_KEY_CACHE = new LRUCacheMap<> (KMSAgentConfiguration.maxEntries, KMSAgentConfiguration.evictionBatchSize, KMSAgentConfiguration.cacheValidity, TimeUnit.MILLISECONDS);
    

    /**
     * This cache and the two below are keyed by key label and hold decrypted key text; each getter
     * reads and fills only its own cache.
     */
    private static final LRUCacheMap<String, String> REQUEST_PUBLICKEY_CACHE = new LRUCacheMap<> (KMSAgentConfiguration.maxEntries, KMSAgentConfiguration.evictionBatchSize, KMSAgentConfiguration.cacheValidity, TimeUnit.MILLISECONDS);
    private static final LRUCacheMap<String, String> REQUEST_PRIVATEKEY_CACHE = new LRUCacheMap<> (KMSAgentConfiguration.maxEntries, KMSAgentConfiguration.evictionBatchSize, KMSAgentConfiguration.cacheValidity, TimeUnit.MILLISECONDS);
    private static final LRUCacheMap<String, String> RESPONSE_PUBLICKEY_CACHE = new LRUCacheMap<> (KMSAgentConfiguration.maxEntries, KMSAgentConfiguration.evictionBatchSize, KMSAgentConfiguration.cacheValidity, TimeUnit.MILLISECONDS);
    
    
    /**
     * 
     * This method returns key and iv.
     * 
     * @param keyToken key identifier.
     * @param operation
     * 
     * @return JSONObject contains key and iv.
     */
    public static JSONObject getDEK (String keyToken, int operation) throws JSONException, EARException
    {
        JSONObject keyIv = new JSONObject();
        
        if( KMS_DEK_KEY_CACHE.containsKey(keyToken) ){
            
            LOGGER.log(Level.FINE,":::KMS Agent:::KeyIv returned from Cache:::Keytoken:::"+keyToken);
            return KMS_DEK_KEY_CACHE.get(keyToken);
        }
        
        // Redis is consulted only when it is configured; otherwise the lookup goes straight to the
        // database.
        if (KMSAgentConfiguration.isRedisUsed())
		{
            
            //Get Key from Redis Cache
            Map<String,String> keymap = null;
            
            // The Redis key is the token with a "ze" prefix. A null or empty map means a miss or
            // an unreachable Redis, and control falls through to the database.
            keymap = KMSAgentConfiguration.getKMSRedisInterface().getKMSAgentRedisKey("ze"+keyToken);
            
            if( keymap != null && !keymap.isEmpty())
            {
                try {
                    
                    // The stored "key" field carries a hex-encoded master GCM IV in front of the
                    // encrypted key; decryptWithMaster splits them.
                    keyIv = decryptWithMaster(keymap.get("key"),keymap.get("iv"));

                    LOGGER.log(Level.FINE,":::KMS Agent:::DEK returned from Redis Cache::::Keytoken:::"+keyToken);
                    
                    //populate to LocalCache
                    KMS_DEK_KEY_CACHE.put(keyToken, keyIv);
                    
                    return keyIv;

                } catch (Exception e) {

                    LOGGER.log(Level.SEVERE,":::KMS Agent:::Exception While Decrypting RedisKey with RedisMaster::::",e);
                }
                // When a Redis entry exists but cannot be decrypted, the method returns null
                // rather than falling back to the database, so callers must handle a null DEK.
                return null;

            }
        }
        
        //Get Key from DB
        keyIv = getDEKFromDB(keyToken, operation);

        //populate to LocalCache
        KMS_DEK_KEY_CACHE.put(keyToken, keyIv);
        
        // The database result has already been cached under the token. getDEKFromDB throws
        // EARException on a failed lookup, so nothing is cached in that case.
        LOGGER.log(Level.FINE,":::KMS Agent:::DEK returned from Local KMS DB:::Populated in cache:::");
        
        return keyIv;
    }
    
    
    /**
     * decryptWithMaster for decrypting key n iv with master key n iv.
     * Used by getDEK method.
     * 
     * @param eKey encrypted key
     * @param eIv encrypted iv
     */
    private static JSONObject decryptWithMaster(String eKey , String eIv) throws Exception {

        // eKey is hex text whose first ENCODED_GCM_IV_LENGTH characters encode the master GCM IV
        // and whose remainder encodes the encrypted key; eIv is the hex of the encrypted IV. One
        // cipher built from the master key and that IV decrypts both values.
        JSONObject returnJson = new JSONObject();
        // Each two hex characters give one byte, so a prefix of N characters yields an IV of N/2
        // bytes, and the rest of the string becomes the ciphertext.
        byte [] masterIv = HexConverterUtil.BASE16_DECODE(eKey.substring(0, AgentConstants.ENCODED_GCM_IV_LENGTH));
        byte [] key = HexConverterUtil.BASE16_DECODE(eKey.substring(AgentConstants.ENCODED_GCM_IV_LENGTH));
        byte [] iv = HexConverterUtil.BASE16_DECODE(eIv);

        // The cipher is initialised in DECRYPTMODE, so EncryptUtil.encryptBytes decrypts here; the
        // mode, not the helper's name, sets the direction.
        Cipher decryptCipher = EncryptUtil.getCipherInstance(KMSAgentConfiguration.getMasterKeySpec(), new IvParameterSpec(masterIv), EncryptUtil.DECRYPTMODE, "AES/GCM/NoPadding");

        // Results are wrapped as an AES SecretKeySpec and an IvParameterSpec, so a later hit on a
        // Redis-sourced entry returns ready-to-use key objects.
        returnJson.put("key", new SecretKeySpec(EncryptUtil.encryptBytes(decryptCipher, key, key.length), "AES"));
        returnJson.put("iv", new IvParameterSpec(EncryptUtil.encryptBytes(decryptCipher, iv, iv.length)));
        
        return returnJson;
        
    }
    
    /**
     * 
     * This method returns key and iv.
     * 
     * @param keyToken key identifier.
     * @return JSONObject contains key and iv.
     */
    private static JSONObject getDEKFromDB (String keyToken, int operation) throws JSONException, EARException
    {
        JSONObject keyIv = new JSONObject();

        // Only a "status" of "success" is accepted. The "key" and "iv" values are copied unchanged
        // into a fresh object. A missing "status" makes get throw JSONException.
        JSONObject response = KMSAgentKeyManagement.getDEK(keyToken,operation);
        if (response.get("status").equals("success")) {
            keyIv.put("key", response.get("key"));
            keyIv.put("iv", response.get("iv"));
            return keyIv;
        }
        // For any other status, err_msg is logged and EARException E010_11 is thrown. If err_msg
        // is absent, getString throws JSONException before that.
        LOGGER.log(Level.SEVERE,":::KMS Agent:::DEK NOT returned from KMS DB:::ERROR While Populating in cache:::"+response.getString("err_msg") );
        throw new EARException("E010_11");
        
    }
    
    /**
     * Get Response Publickey from KMS DB
     * 
     * @param keyLabel
     * @return response publickey string
     * @throws Exception
     */
    public static String getResponsePublicKey(String keyLabel) throws Exception {
        
        // Same cache-first pattern as getDEK, keyed by key label.
        if( RESPONSE_PUBLICKEY_CACHE.containsKey(keyLabel) ){
            LOGGER.log(Level.FINE,":::KMS Agent EARKeyManager:::Response Publickey returned from cache:::keylabel:{0}",new Object[]{keyLabel});
            return RESPONSE_PUBLICKEY_CACHE.get(keyLabel); 
        }
        
        SecretKeySpec keySpec = null;
        IvParameterSpec ivSpec = null;
        
        // Decryption uses the master key together with the IV read from the front of the stored
        // bytes below.
        keySpec = KMSAgentConfiguration.getMasterKeySpec();
        ivSpec = KMSAgentConfiguration.getMasterIVSpec();
        
        byte[] encryptedResponsePublickeyBytes=null;
        try {
            // Any failure to fetch the bytes is logged and raised as E020_7.
            encryptedResponsePublickeyBytes = KMSAgentConfiguration.getKMSDBInterface().getResponsePublickey(keyLabel);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,":::KMS Agent EARKeyManager:::Exception occurred while fetching response publickey:::keylabel:{0}:::{1}",new Object[]{keyLabel,e});
            throw new EARException("E020_7");
        }
        
        // Stored layout: the first GCM_IV_LENGTH bytes are the IV and the rest is the ciphertext.
        // A null array from the database interface fails here with NullPointerException, outside
        // both try blocks.
        ByteArrayInputStream keywithMasterIv= new ByteArrayInputStream(encryptedResponsePublickeyBytes);

        byte [] masterIv = new byte[AgentConstants.GCM_IV_LENGTH];
        // If the stored array is shorter than GCM_IV_LENGTH, the tail of masterIv stays zero and
        // the ciphertext read next is empty.
        keywithMasterIv.read( masterIv, 0, AgentConstants.GCM_IV_LENGTH);

        // Drains whatever remains after the IV as the ciphertext.
        byte[] encryptedKey = IOUtils.toByteArray(keywithMasterIv);
        
        Cipher decryptCipher = EncryptUtil.getCipherInstance(keySpec, new IvParameterSpec(masterIv), EncryptUtil.DECRYPTMODE, "AES/GCM/NoPadding");
        byte[] decryptedKey =null;
        try {
            // GCM checks its authentication tag while decrypting, so tampered data or data under a
            // different master key throws here; that is why success is logged as "Verified" and
            // failure as E020_7.
            decryptedKey = EncryptUtil.encryptBytes(decryptCipher,encryptedKey, encryptedKey.length);
            LOGGER.log(Level.INFO,":::KMS Agent EARKeyManager:::::::Response PublicKey Verified:::keylabel:{0}",new Object[]{keyLabel});
            // new String decodes with the platform default charset.
            String publickey =  new String(decryptedKey);
            // Only successful decryptions are cached, so a failed label is fetched and decrypted
            // again on the next call.
            RESPONSE_PUBLICKEY_CACHE.put(keyLabel,publickey);
            return publickey;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,":::KMS Agent EARKeyManager:::::::Response PublicKey Verification Failed:::keylabel:{0}",new Object[]{keyLabel});
            throw new EARException("E020_7");
        }
        
    }
    
    /**
     * Get Request PrivateKey from KMS DB
     * 
     * @param keyLabel
     * @return request privatekey string
     * @throws Exception
     */
    public static String getRequestPrivateKey(String keyLabel) throws Exception {
        
        // Same flow as getResponsePublicKey, but it reads the request private key and reports
        // failures as E020_6.
        if( REQUEST_PRIVATEKEY_CACHE.containsKey(keyLabel) ){
            LOGGER.log(Level.FINE,":::KMS Agent EARKeyManager:::Request Privatekey returned from cache:::keylabel:{0}",new Object[]{keyLabel});
            return REQUEST_PRIVATEKEY_CACHE.get(keyLabel); 
        }
        
        SecretKeySpec keySpec = null;
        IvParameterSpec ivSpec = null;
        
        keySpec = KMSAgentConfiguration.getMasterKeySpec();
        ivSpec = KMSAgentConfiguration.getMasterIVSpec();
        
        byte[] encryptedRequestPrivatekeyBytes=null;
        try {
            encryptedRequestPrivatekeyBytes = KMSAgentConfiguration.getKMSDBInterface().getRequestPrivatekey(keyLabel);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,":::KMS Agent EARKeyManager:::Exception occurred while fetching request privatekey:::keylabel:{0}:::{1}",new Object[]{keyLabel,e});
            // A fetch failure and a decryption failure both surface as E020_6, so the code alone
            // does not tell them apart.
            throw new EARException("E020_6");
        }
        
        ByteArrayInputStream keywithMasterIv= new ByteArrayInputStream(encryptedRequestPrivatekeyBytes);

        byte [] masterIv = new byte[AgentConstants.GCM_IV_LENGTH];
        keywithMasterIv.read( masterIv, 0, AgentConstants.GCM_IV_LENGTH);

        byte[] encryptedKey = IOUtils.toByteArray(keywithMasterIv);
        
        Cipher decryptCipher = EncryptUtil.getCipherInstance(keySpec, new IvParameterSpec(masterIv), EncryptUtil.DECRYPTMODE, "AES/GCM/NoPadding");
        byte[] decryptedKey =null;
        try {
            decryptedKey = EncryptUtil.encryptBytes(decryptCipher,encryptedKey, encryptedKey.length);
            LOGGER.log(Level.INFO,":::KMS Agent EARKeyManager:::::::Request PrivateKey Verified:::keylabel:{0}",new Object[]{keyLabel});
            String privatekey = new String(decryptedKey);
            REQUEST_PRIVATEKEY_CACHE.put(keyLabel,privatekey);
            return privatekey;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,":::KMS Agent EARKeyManager:::::::Request PrivateKey Verification Failed:::keylabel:{0}",new Object[]{keyLabel});
            throw new EARException("E020_6");
        }
    }
    
    /**
     * Get Request Publickey from KMS DB
     * 
     * @param keyLabel
     * @return request publickey string
     * @throws Exception
     */
    public static String getRequestPublicKey(String keyLabel) throws Exception {
        
        // Same flow again for the request public key. It shares E020_6 with the private-key
        // getter, not E020_7 with the response public key.
        if( REQUEST_PUBLICKEY_CACHE.containsKey(keyLabel) ){
            LOGGER.log(Level.FINE,":::KMS Agent EARKeyManager:::Request Publickey returned from cache:::keylabel:{0}",new Object[]{keyLabel});
            return REQUEST_PUBLICKEY_CACHE.get(keyLabel); 
        }
        
        SecretKeySpec keySpec = null;
        IvParameterSpec ivSpec = null;
        
        keySpec = KMSAgentConfiguration.getMasterKeySpec();
        ivSpec = KMSAgentConfiguration.getMasterIVSpec();
        
        byte[] encryptedRequestPublickeyBytes=null;
        try {
            encryptedRequestPublickeyBytes = KMSAgentConfiguration.getKMSDBInterface().getRequestPublickey(keyLabel);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,":::KMS Agent EARKeyManager:::Exception occurred while fetching request publickey:::keylabel:{0}:::{1}",new Object[]{keyLabel,e});
            throw new EARException("E020_6");
        }
        
        ByteArrayInputStream keywithMasterIv= new ByteArrayInputStream(encryptedRequestPublickeyBytes);

        byte [] masterIv = new byte[AgentConstants.GCM_IV_LENGTH];
        keywithMasterIv.read( masterIv, 0, AgentConstants.GCM_IV_LENGTH);

        byte[] encryptedKey = IOUtils.toByteArray(keywithMasterIv);
        
        Cipher decryptCipher = EncryptUtil.getCipherInstance(keySpec, new IvParameterSpec(masterIv), EncryptUtil.DECRYPTMODE, "AES/GCM/NoPadding");
        byte[] decryptedKey =null;
        try {
            decryptedKey = EncryptUtil.encryptBytes(decryptCipher,encryptedKey, encryptedKey.length);
            LOGGER.log(Level.INFO,":::KMS Agent EARKeyManager:::::::Request PublicKey Verified:::keylabel:{0}",new Object[]{keyLabel});
            String publickey = new String(decryptedKey);
            REQUEST_PUBLICKEY_CACHE.put(keyLabel,publickey);
            return publickey;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,":::KMS Agent EARKeyManager:::::::Request PublicKey Verification Failed:::keylabel:{0}",new Object[]{keyLabel});
            throw new EARException("E020_6");
        }
    }
    
}

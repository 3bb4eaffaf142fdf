/*
 * Resolves AES keys and IVs for several kinds of key material (per-keytoken keys, common keys
 * shared between services, organisation DEKs, KEKs and module DEKs) through a three-tier lookup.
 * The tiers are an in-process LRU cache, then a shared Redis cache whose entries are wrapped by a
 * master key, then an HTTP or in-process call to a key server. Each public or protected getter
 * builds a cache key from the zaaid, org id or keytoken and returns a cached entry if one is
 * present. Otherwise it asks getKeyFromRedis, and on a miss calls the server. It tags the result
 * with key_fetch_type, records timing through generateReport, and stores the entry in its LRU
 * unless the entry carries cache_in_agent=false. Per-tenant settings (zaaid, KMS type, URLs, Redis
 * flags) are all read from AgentConfiguration using the caller's refresh token.
 */
package com.zoho.ear.agent.util;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.LRUCacheMap;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyManagementCache {
    static final Logger LOGGER = Logger.getLogger(KeyManagementCache.class.getName());
    /**
     * Holds per-keytoken key/IV entries, shared by getKeyIv (key "zaaid_keytoken") and
     * getCommonKey (key zaaid+keytoken+owner, no separator). Both formats live in one map, so the
     * two must not produce the same string. All five caches take the same size, eviction-batch and
     * validity settings from AgentConfiguration.
     */
    private static final LRUCacheMap<String, JSONObject> KMS_KEY_CACHE = new LRUCacheMap<String, JSONObject>(AgentConfiguration.maxEntries, AgentConfiguration.evictionBatchSize, AgentConfiguration.cacheValidity, TimeUnit.MILLISECONDS);
    /**
     * Holds organisation DEKs from getKMSDEK, keyed "zaaid_orgId".
     */
    private static final LRUCacheMap<String,JSONObject> KMS_DEK_KEY_CACHE = new LRUCacheMap<String,JSONObject>(AgentConfiguration.maxEntries, AgentConfiguration.evictionBatchSize, AgentConfiguration.cacheValidity, TimeUnit.MILLISECONDS);
    /**
     * Holds KEKs, filled by getKEK and addKEK under "zaaid_orgId" and by getKMSModuleKEK under the
     * bare zaaid.
     */
    private static final LRUCacheMap<String,JSONObject> KMS_KEK_KEY_CACHE = new LRUCacheMap<String,JSONObject>(AgentConfiguration.maxEntries, AgentConfiguration.evictionBatchSize, AgentConfiguration.cacheValidity, TimeUnit.MILLISECONDS);
    /**
     * Holds module DEKs for the String-orgId getKMSModuleDEK and for getBulkKMSModuleDEK, keyed
     * orgId+keytoken. Bulk-loaded entries are therefore visible only to that overload.
     */
    private static final LRUCacheMap<String,JSONObject> KMSMODULE_DEK_KEY_CACHE = new LRUCacheMap<String,JSONObject>(AgentConfiguration.maxEntries, AgentConfiguration.evictionBatchSize, AgentConfiguration.cacheValidity, TimeUnit.MILLISECONDS);
    /**
     * Holds module DEKs for the long-orgId getKMSModuleDEK overload, kept apart from the
     * String-orgId cache even though the key format orgId+keytoken is the same.
     */
    private static final LRUCacheMap<String, JSONObject> KMS_MODULE_DEK_KEY_CACHE = new LRUCacheMap<String, JSONObject>(AgentConfiguration.maxEntries, AgentConfiguration.evictionBatchSize, AgentConfiguration.cacheValidity, TimeUnit.MILLISECONDS);

    /**
     * Returns a JSON object holding a SecretKeySpec under "key" and an IvParameterSpec under "iv"
     * for a keytoken, checking the LRU, then Redis, then the KMS /getKeyIv endpoint. The raw
     * keytoken only forms the LRU key; its hash is what goes to Redis and the server.
     */
    public static JSONObject getKeyIv(String keyToken,int operation, String refreshToken) throws JSONException,EARException {
        long startTime = System.currentTimeMillis();
        String keytoken_hash = EncryptUtil.getHash(keyToken);
        int kmsType = AgentConfiguration.getKMSType(refreshToken);
        String zaaid = AgentConfiguration.getZaaid(refreshToken);
        // Two different keys are built. With zaaid "z1" and keytoken "abc", the LRU key is
        // "z1_abc" while the Redis key is "z1" followed directly by the hash of "abc", to which
        // getKeyFromRedis later prepends "ze".
        String prefixedKeytoken = zaaid + "_" + keyToken;
        String prefixed_keytoken_hash = zaaid + keytoken_hash;

        JSONObject keyIv = new JSONObject();
        JSONObject params = new JSONObject();
        // Direct-access decryption skips every cache and sends OPERATION_DECRYPT rather than the
        // caller's operation. The server result is returned as is: it has no key_fetch_type or
        // keytoken_hash and is never cached.
        if(operation == AgentConstants.DECRYPT_DIRECT_ACCESS){
            params.put("keytoken",keytoken_hash);
            params.put("operation",String.valueOf(AgentConstants.OPERATION_DECRYPT));
            params.put("kms_type",String.valueOf(kmsType));
            return getKeyFromKMSServer("/getKeyIv",params,true,refreshToken);
        }
        else if(KMS_KEY_CACHE.containsKey(prefixedKeytoken)) {
            // containsKey and get are two separate lookups. A null from get falls through to Redis
            // instead of returning null to the caller.
            JSONObject keyiv = KMS_KEY_CACHE.get(prefixedKeytoken);
            if(keyiv != null){
                generateReport(operation, AgentConstants.KMS_LRU_KEY, System.currentTimeMillis() - startTime);
                // The cached object itself is mutated, so every caller holding this entry sees the
                // latest key_fetch_type and keytoken_hash.
                keyiv.put("key_fetch_type",AgentConstants.KMS_LRU_KEY);
                keyiv.put("keytoken_hash", keytoken_hash);
                return keyiv;
            }
        }
        // getKeyFromRedis returns null both on a miss and on any unwrap failure, so either case
        // ends in a server call.
        if ((keyIv = getKeyFromRedis(prefixed_keytoken_hash, AgentConstants.KMS_REDIS_KEY, refreshToken, kmsType)) != null){
            LOGGER.log(Level.FINE, ":::KMS:::KeyIv returned from KMS Redis Cache:::Zaaid:::"+ zaaid +"::::Keytoken:::" + keytoken_hash);
            generateReport(operation, AgentConstants.KMS_REDIS_KEY, System.currentTimeMillis() - startTime);
            keyIv.put("key_fetch_type",AgentConstants.KMS_REDIS_KEY);
        }
        else{
            params.put("keytoken",keytoken_hash);
            params.put("operation",String.valueOf(operation));
            params.put("kms_type",String.valueOf(kmsType));
            // A failed server response throws EARException from getKeyFromKMSServer, so nothing
            // below runs and nothing is cached.
            keyIv = getKeyFromKMSServer("/getKeyIv",params,true,refreshToken);
            LOGGER.log(Level.FINE, ":::KMS:::KeyIv returned from KMS server:::Populating in cache:::");
            generateReport(operation, AgentConstants.KMS_SERVER_KEY, System.currentTimeMillis() - startTime);
            keyIv.put("key_fetch_type",AgentConstants.KMS_SERVER_KEY);
        }
        // keytoken_hash is added before caching, so LRU hits already carry it. The LRU branch
        // above re-puts it anyway.
        keyIv.put("keytoken_hash", keytoken_hash);
        // An absent cache_in_agent counts as true. Only an explicit false keeps the entry out of
        // the LRU, which makes every later call go to Redis or the server.
        if(keyIv.has("cache_in_agent") ? keyIv.getBoolean("cache_in_agent") : true) {
            KMS_KEY_CACHE.put(prefixedKeytoken, keyIv);
        }
        return keyIv;
    }

    /**
     * Fetches a key that an owner service shares with consumers, using the fixed refresh token
     * "-1" for all configuration lookups. Redis hits are checked against the entry's consumer
     * list. The server call is made without OAuth and returns the zaaid used for later cache keys.
     */
    public static JSONObject getCommonKey(String keyToken,String owner,int operation) throws JSONException, EARException {
        long startTime = System.currentTimeMillis();
        String consumer = SecurityFilterProperties.getServiceName();
        String refreshToken = "-1";
        String prefixedKeytoken = null;
        int kmsType = -1;
        String zaaid = null;

        JSONObject keyIv = new JSONObject();
        JSONObject params = new JSONObject();
        
        // Before the first server response has stored a zaaid under "-1", zaaid and
        // prefixedKeytoken stay null and the LRU lookup is skipped.
        if(AgentConfiguration.getZaaid(refreshToken) != null) {
            zaaid = AgentConfiguration.getZaaid(refreshToken);
            // No separator is used: zaaid "z1", keytoken "k", owner "svc" gives "z1ksvc".
            prefixedKeytoken = zaaid + keyToken+owner;
        }
        if (prefixedKeytoken != null && KMS_KEY_CACHE.containsKey(prefixedKeytoken)) {
            JSONObject keyiv = KMS_KEY_CACHE.get(prefixedKeytoken);
            if(keyiv != null){
                generateReport(operation, AgentConstants.KMS_COMMON_LRU_KEY, System.currentTimeMillis() - startTime);
                keyiv.put("key_fetch_type",AgentConstants.KMS_COMMON_LRU_KEY);
                return keyiv;
            }
        }
        // A KMS type of -1 means no type is configured; kmsType then stays -1 and the Redis lookup
        // below is skipped.
        if(AgentConfiguration.getKMSType(refreshToken) != -1) {
            kmsType = AgentConfiguration.getKMSType(refreshToken);
        }
        if (kmsType != -1 && (keyIv = getKeyFromRedis(prefixedKeytoken, AgentConstants.KMS_REDIS_KEY, refreshToken, kmsType)) != null){
            // The consumer check applies only when the Redis entry has a consumer field and
            // checkCommonkey is enabled. Access is allowed if the comma-separated list holds this
            // service's name or "all", or if the owner is this service itself. For example, list
            // "svcA,svcB" with consumer "svcC" and owner "svcD" throws E001_33.
            if(keyIv.has("consumer") && AgentConfiguration.checkCommonkey()) {
                String value=(String) keyIv.get("consumer");
                // The split is on bare commas, so a list written as "svcA, svcB" yields " svcB"
                // with a leading space, which will not match "svcB".
                List<String> listOfConsumer = Arrays.asList(value.split(","));
                if(!listOfConsumer.contains(consumer) && !listOfConsumer.contains("all")) {
                    if(!owner.equals(consumer)){
                        LOGGER.log(Level.INFO, "Service name {0} is not in the intended consumers list for the keytoken {1}",new Object[]{consumer,keyToken});
                        throw new EARException("E001_33");
                    }
                }
            }
            LOGGER.log(Level.FINE, ":::KMS:::KeyIv returned from KMS Redis Cache:::Zaaid::{0}::::Keytoken:::{1}", new Object[]{zaaid, prefixedKeytoken});
            generateReport(operation, AgentConstants.KMS_COMMON_REDIS_KEY, System.currentTimeMillis() - startTime);
            keyIv.put("key_fetch_type",AgentConstants.KMS_COMMON_REDIS_KEY);
        }
        else{
            // Unlike getKeyIv, the keytoken is sent unhashed, together with owner and consumer, so
            // the server can apply its own access rules.
            params.put("keytoken",keyToken);
            params.put("owner",owner);
            params.put("operation",String.valueOf(operation));
            params.put("consumer",consumer);
            keyIv = getKeyFromKMSServer("/kms/getcommonkey",params,false,refreshToken);
            LOGGER.log(Level.FINE, ":::KMS:::KeyIv returned from KMS server:::Populating in cache:::");
            generateReport(operation, AgentConstants.KMS_COMMON_SERVER_KEY, System.currentTimeMillis() - startTime);
            keyIv.put("key_fetch_type",AgentConstants.KMS_COMMON_SERVER_KEY);
            
            // getString throws JSONException if the response carries no ZAAID, so a common-key
            // response is expected to include one. The cache key is rebuilt from it because it may
            // have been null above.
            zaaid = keyIv.getString("ZAAID");
            prefixedKeytoken = zaaid + keyToken+owner;
            // Storing the zaaid under "-1" lets later calls build prefixedKeytoken and hit the LRU
            // and Redis tiers.
            AgentConfiguration.updateZaaid(refreshToken, zaaid);
        }
        if(keyIv.has("cache_in_agent") ? keyIv.getBoolean("cache_in_agent") : true) {
            KMS_KEY_CACHE.put(prefixedKeytoken, keyIv);
        }
        return keyIv;
    }

    /**
     * Returns the DEK for a numeric organisation, looked up in the LRU as "zaaid_orgId", then in
     * Redis under "zdek" plus zaaid plus orgId with no underscore, then from /kms/getDEK.
     */
    public static JSONObject getKMSDEK(long orgId,int operation, String refreshToken) throws JSONException, EARException {
        long startTime = System.currentTimeMillis();
        String zaaid = AgentConfiguration.getZaaid(refreshToken);
        String prefixedKeytoken = zaaid+"_"+orgId;
        JSONObject keyIv = new JSONObject();
        JSONObject params = new JSONObject();
        if(KMS_DEK_KEY_CACHE.containsKey(prefixedKeytoken)){
            JSONObject keyiv = KMS_DEK_KEY_CACHE.get(prefixedKeytoken);
            if(keyiv != null){
                generateReport(operation, AgentConstants.KMS_DEK_LRU_KEY, System.currentTimeMillis() - startTime);
                keyiv.put("key_fetch_type",AgentConstants.KMS_DEK_LRU_KEY);
                return keyiv;
            }
        }
        int kmsType = AgentConfiguration.getKMSType(refreshToken);
        if((keyIv = getKeyFromRedis(zaaid+orgId,AgentConstants.KMS_DEK_REDIS_KEY, refreshToken, kmsType)) != null){
        	// byokEnabled is simply the inverse of cache_in_agent (false when the flag is absent)
        	// and is used only in the log line.
        	boolean byokEnabled = keyIv.has("cache_in_agent") ? !(keyIv.getBoolean("cache_in_agent")) : false;
            LOGGER.log(Level.INFO, ":::KMS::::DEK returned from KMS Redis Cache:::Zaaid:::{0}::::OrgId:::{1}::::BYOK Enabled:::{2}", new Object[]{zaaid,orgId,byokEnabled});
            generateReport(operation, AgentConstants.KMS_DEK_REDIS_KEY, System.currentTimeMillis() - startTime);
            keyIv.put("key_fetch_type",AgentConstants.KMS_DEK_REDIS_KEY);
        }
        else{
            params.put("org_id",String.valueOf(orgId));
            params.put("operation",String.valueOf(operation));
            params.put("kms_type",String.valueOf(kmsType));
            keyIv = getKeyFromKMSServer("/kms/getDEK",params,true, refreshToken);
            boolean byokEnabled = keyIv.has("cache_in_agent") ? !(keyIv.getBoolean("cache_in_agent")) : false;
            LOGGER.log(Level.INFO, ":::KMS:::DEK returned from KMS server:::Populated in cache:::Zaaid:::{0}::::OrgId:::{1}::::BYOK Enabled:::{2}", new Object[]{zaaid,orgId,byokEnabled});
            generateReport(operation, AgentConstants.KMS_DEK_SERVER_KEY, System.currentTimeMillis() - startTime);
            keyIv.put("key_fetch_type",AgentConstants.KMS_DEK_SERVER_KEY);
        }
        if(keyIv.has("cache_in_agent") ? keyIv.getBoolean("cache_in_agent") : true) {
        	KMS_DEK_KEY_CACHE.put(prefixedKeytoken, keyIv);
        }
        return keyIv;
    }

    /**
     * Returns the KEK for an organisation given as a String; kmsPartitionId is sent to the server
     * only on a miss. Every report is recorded as OPERATION_DECRYPT, whatever the caller is doing.
     */
    protected static JSONObject getKEK(String orgId,int kmsPartitionId, String refreshToken) throws JSONException, EARException {
        long startTime = System.currentTimeMillis();
        String zaaid = AgentConfiguration.getZaaid(refreshToken);
        // The LRU key uses the org id string as given, while Redis and the server get the value of
        // KeyManagementDBUtil.getLongOrgId(orgId).
        String prefixedKeytoken = zaaid+"_"+orgId;
        JSONObject keyIv = new JSONObject();
        JSONObject params = new JSONObject();
        if(KMS_KEK_KEY_CACHE.containsKey(prefixedKeytoken)){
            JSONObject keyiv = KMS_KEK_KEY_CACHE.get(prefixedKeytoken);
            if(keyiv != null){
                LOGGER.log(Level.FINE, ":::KMS Module:::KEK returned from Cache:::Zaaid:::{0}::::Keytoken:::{1}", new Object[]{zaaid, orgId});
                generateReport(AgentConstants.OPERATION_DECRYPT, AgentConstants.KMS_KEK_LRU_KEY, System.currentTimeMillis() - startTime);
                keyiv.put("key_fetch_type",AgentConstants.KMS_KEK_LRU_KEY);
                return keyiv;
            }
        }
        int kmsType = AgentConfiguration.getKMSType(refreshToken);
        if((keyIv = getKeyFromRedis(zaaid+KeyManagementDBUtil.getLongOrgId(orgId),AgentConstants.KMS_KEK_REDIS_KEY, refreshToken, kmsType)) != null){
        	boolean byokEnabled = keyIv.has("cache_in_agent") ? !(keyIv.getBoolean("cache_in_agent")) : false;
            LOGGER.log(Level.INFO, ":::KMS Module:::KEK returned from KMS Redis Cache:::Zaaid:::{0}::::OrgId:::{1}::::BYOK Enabled:::{2}", new Object[]{zaaid,orgId,byokEnabled});
            generateReport(AgentConstants.OPERATION_DECRYPT, AgentConstants.KMS_KEK_REDIS_KEY, System.currentTimeMillis() - startTime);
            keyIv.put("key_fetch_type",AgentConstants.KMS_KEK_REDIS_KEY);
        }
        else{
            params.put("org_id",String.valueOf(KeyManagementDBUtil.getLongOrgId(orgId)));
            params.put("partition_id",String.valueOf(kmsPartitionId));
            params.put("kms_type",String.valueOf(kmsType));
            keyIv = getKeyFromKMSServer("/kms/getKEK",params,true, refreshToken);
            boolean byokEnabled = keyIv.has("cache_in_agent") ? !(keyIv.getBoolean("cache_in_agent")) : false;
            LOGGER.log(Level.INFO, ":::KMS Module:::KEK returned from KMS server:::Populating in cache:::Zaaid:::{0}::::OrgId:::{1}::::BYOK Enabled:::{2}", new Object[]{zaaid,orgId,byokEnabled});
            generateReport(AgentConstants.OPERATION_DECRYPT, AgentConstants.KMS_SERVER_KEK_GET_KEY, System.currentTimeMillis() - startTime);
            keyIv.put("key_fetch_type",AgentConstants.KMS_SERVER_KEK_GET_KEY);
        }
        if(keyIv.has("cache_in_agent") ? keyIv.getBoolean("cache_in_agent") : true) {
        	KMS_KEK_KEY_CACHE.put(prefixedKeytoken, keyIv);
        }
        return keyIv;
    }

    /**
     * Returns the KEK for the tenant as a whole, keyed by the bare zaaid in the same cache that
     * getKEK keys by "zaaid_orgId". The zaaid is also what gets sent as org_id.
     */
    protected static JSONObject getKMSModuleKEK(int operation, String refreshToken) throws JSONException,EARException{
        long startTime = System.currentTimeMillis();
        String zaaid = AgentConfiguration.getZaaid(refreshToken);
        JSONObject keyIv = new JSONObject();
        JSONObject params = new JSONObject();
        if(KMS_KEK_KEY_CACHE.containsKey(zaaid)){
            JSONObject keyiv = KMS_KEK_KEY_CACHE.get(zaaid);
            if(keyiv != null){
                generateReport(operation, AgentConstants.KMS_KEK_LRU_KEY, System.currentTimeMillis() - startTime);
                keyiv.put("key_fetch_type",AgentConstants.KMS_KEK_LRU_KEY);
                return keyiv;
            }
        }
        int kmsType = AgentConfiguration.getKMSType(refreshToken);
        if((keyIv = getKeyFromRedis(zaaid,AgentConstants.KMS_KEK_REDIS_KEY, refreshToken, kmsType)) != null){
            LOGGER.log(Level.FINE, ":::KMS Module:::KEK returned from Redis Cache:::Zaaid:::" + zaaid);
            generateReport(operation, AgentConstants.KMS_KEK_REDIS_KEY, System.currentTimeMillis() - startTime);
            keyIv.put("key_fetch_type",AgentConstants.KMS_KEK_REDIS_KEY);
        }
        else{
            params.put("org_id",zaaid);
            params.put("kms_type",String.valueOf(kmsType));
            keyIv = getKeyFromKMSServer("/kms/getKEK",params,true, refreshToken);
            LOGGER.log(Level.FINE, ":::KMS Module:::KEK returned from KMS server:::Populated in cache:::");
            generateReport(operation, AgentConstants.KMS_MODULE_KEK_KEY, System.currentTimeMillis() - startTime);
            keyIv.put("key_fetch_type",AgentConstants.KMS_MODULE_KEK_KEY);
        }
        // Unlike the other getters, this one caches the result without checking cache_in_agent.
        KMS_KEK_KEY_CACHE.put(zaaid, keyIv);
        return keyIv;
    }

    /**
     * Asks the KMS server to create a KEK for the organisation and returns its key, IV and
     * partition_id. There is no cache read, but the result is placed in the KEK cache so a later
     * getKEK for the same org id can be served from the LRU.
     */
    protected static JSONObject addKEK(String orgId, String refreshToken) throws Exception {
        long startTime = System.currentTimeMillis();
        String zaaid = AgentConfiguration.getZaaid(refreshToken);
        String prefixedKeytoken = zaaid+"_"+orgId;
        JSONObject keyIv = new JSONObject();
        // The initial empty JSONObject is discarded; addKeyInRemoteServer either returns the
        // server's key or throws.
        keyIv = addKeyInRemoteServer(orgId,AgentConstants.KMS_SERVER_KEK_ADD_KEY, refreshToken);
        boolean byokEnabled = keyIv.has("cache_in_agent") ? !(keyIv.getBoolean("cache_in_agent")) : false;
        LOGGER.log(Level.INFO, ":::KMS Module:::KEK returned from KMS server:::Populating in cache:::Zaaid:::{0}::::OrgId:::{1}::::BYOK Enabled:::{2}", new Object[]{zaaid,orgId,byokEnabled});
        generateReport(AgentConstants.OPERATION_ENCRYPT, AgentConstants.KMS_SERVER_KEK_ADD_KEY, System.currentTimeMillis() - startTime);
        if(keyIv.has("cache_in_agent") ? keyIv.getBoolean("cache_in_agent") : true) {
        	KMS_KEK_KEY_CACHE.put(prefixedKeytoken, keyIv);
        }
        // The tag is added after caching, but the cached entry is this same object, so it carries
        // the tag as well.
        keyIv.put("key_fetch_type",AgentConstants.KMS_SERVER_KEK_ADD_KEY);
        return keyIv;
    }

    /**
     * Returns a module DEK keyed by orgId+keytoken, with no zaaid in the key. Entries from this
     * path hold hex strings under "key" and "iv" rather than SecretKeySpec and IvParameterSpec
     * objects. Both the local-DB branch and the remote HTTP branch record
     * KMSMODULE_DEK_REMOTE_SERVER_KEY as the fetch type.
     */
    public static JSONObject getKMSModuleDEK(String keyToken,String orgId,int operation, String refreshToken) throws JSONException,EARException{
        long startTime = System.currentTimeMillis();
        String prefixedKeytoken = orgId+keyToken;
        JSONObject keyIv = new JSONObject();
        if(KMSMODULE_DEK_KEY_CACHE.containsKey(prefixedKeytoken)) {
            JSONObject keyiv = KMSMODULE_DEK_KEY_CACHE.get(prefixedKeytoken);
            if(keyiv != null){
                generateReport(operation, AgentConstants.KMSMODULE_DEK_LRU_KEY, System.currentTimeMillis() - startTime);
                keyiv.put("key_fetch_type",AgentConstants.KMSMODULE_DEK_LRU_KEY);
                return keyiv;
            }
        }
       int kmsType = AgentConfiguration.getKMSType(refreshToken);
       // This type reads the remote Redis configured for the module, not the agent's own Redis,
       // even though both use the "ze" prefix.
       if((keyIv = getKeyFromRedis(prefixedKeytoken,AgentConstants.KMSMODULE_DEK_REDIS_KEY, refreshToken, kmsType)) != null) {
    	   boolean byokEnabled = keyIv.has("cache_in_agent") ? !(keyIv.getBoolean("cache_in_agent")) : false;
    	   LOGGER.log(Level.INFO, ":::KMS Module:::DEK returned from DOCS Redis Cache:::OrgId:::{0}::::Keytoken:::{1}::::BYOK Enabled:::{2}",new Object[]{orgId,keyToken,byokEnabled});
           generateReport(operation, AgentConstants.KMSMODULE_DEK_REDIS_KEY, System.currentTimeMillis() - startTime);
           keyIv.put("key_fetch_type", AgentConstants.KMSMODULE_DEK_REDIS_KEY);
       } else {
    	  // When the local KMS flag is set the DEK comes in-process from
    	  // RemoteKeyManagement.getDEK; otherwise it comes over HTTP from the remote module URL.
    	  // Either way the whole success response, status field included, becomes the returned and
    	  // cached entry.
    	  if(AgentConfiguration.getLocalKMSFlag(refreshToken)) {
    		  keyIv = getDEKForLocal(keyToken, orgId, operation, refreshToken);
    		  boolean byokEnabled = keyIv.has("cache_in_agent") ? !(keyIv.getBoolean("cache_in_agent")) : false;
    		  LOGGER.log(Level.INFO, ":::KMS Module:::DEK returned from Local DB:::Populated in cache:::OrgId:::{0}::::Keytoken:::{1}::::BYOK Enabled:::{2}",new Object[]{orgId,keyToken,byokEnabled});
    		  generateReport(operation, AgentConstants.KMSMODULE_DEK_REMOTE_SERVER_KEY, System.currentTimeMillis() - startTime);
    	  } else {
    		  keyIv = getKeyFromRemoteServer(keyToken, orgId, operation, AgentConstants.KMSMODULE_DEK_REMOTE_SERVER_KEY, refreshToken);
    		  boolean byokEnabled = keyIv.has("cache_in_agent") ? !(keyIv.getBoolean("cache_in_agent")) : false;
    		  LOGGER.log(Level.INFO, ":::KMS Module:::DEK returned from DOCS server:::Populated in cache:::OrgId:::{0}::::Keytoken:::{1}::::BYOK Enabled:::{2}",new Object[]{orgId,keyToken,byokEnabled});
    		  generateReport(operation, AgentConstants.KMSMODULE_DEK_REMOTE_SERVER_KEY, System.currentTimeMillis() - startTime);
    	  }
          keyIv.put("key_fetch_type", AgentConstants.KMSMODULE_DEK_REMOTE_SERVER_KEY);
       }
       if(keyIv.has("cache_in_agent") ? keyIv.getBoolean("cache_in_agent") : true) {
    	   KMSMODULE_DEK_KEY_CACHE.put(prefixedKeytoken, keyIv);
       }
       return keyIv;
    }
    
    /**
     * Has the same lookup order as the String-orgId overload, but uses its own cache. On a miss it
     * always calls RemoteKeyManagement.getKMSModuleDEK, whatever the local KMS flag says.
     */
    public static JSONObject getKMSModuleDEK(String keyToken,long orgId,int operation, String refreshToken) throws JSONException,EARException{
        long startTime = System.currentTimeMillis();
        String prefixedKeytoken = orgId+keyToken;
        JSONObject keyIv = new JSONObject();
        if(KMS_MODULE_DEK_KEY_CACHE.containsKey(prefixedKeytoken)) {
            JSONObject keyiv = KMS_MODULE_DEK_KEY_CACHE.get(prefixedKeytoken);
            if(keyiv != null){
                generateReport(operation, AgentConstants.KMSMODULE_DEK_LRU_KEY, System.currentTimeMillis() - startTime);
                keyiv.put("key_fetch_type",AgentConstants.KMSMODULE_DEK_LRU_KEY);
                return keyiv;
            }
        }
       int kmsType = AgentConfiguration.getKMSType(refreshToken);
       if((keyIv = getKeyFromRedis(prefixedKeytoken,AgentConstants.KMSMODULE_DEK_REDIS_KEY, refreshToken, kmsType)) != null) {
    	   boolean byokEnabled = keyIv.has("cache_in_agent") ? !(keyIv.getBoolean("cache_in_agent")) : false;
    	   LOGGER.log(Level.INFO, ":::KMS Module:::DEK returned from Remote Redis Cache:::OrgId:::{0}::::Keytoken:::{1}::::BYOK Enabled:::{2}",new Object[]{orgId,keyToken,byokEnabled});
           generateReport(operation, AgentConstants.KMSMODULE_DEK_REDIS_KEY, System.currentTimeMillis() - startTime);
           keyIv.put("key_fetch_type", AgentConstants.KMSMODULE_DEK_REDIS_KEY);
       } else {
    	   keyIv = RemoteKeyManagement.getKMSModuleDEK(keyToken, String.valueOf(orgId), operation, refreshToken);
	       // get("status") throws JSONException if the field is missing. Any value other than
	       // "success" is logged with err_msg and turned into E001_1.
	       if(!(keyIv.get("status").equals("success"))) {
	    	   LOGGER.log(Level.SEVERE,":::KMS Module:::DEK NOT returned from KMS Module:::ERROR While Populating in cache:::"+keyIv.getString("err_msg"));
	    	   throw new EARException("E001_1");
	       }
	       boolean byokEnabled = keyIv.has("cache_in_agent") ? !(keyIv.getBoolean("cache_in_agent")) : false;
    	   LOGGER.log(Level.INFO, ":::KMS Module:::DEK returned from Local DB:::Populated in cache:::OrgId:::{0}::::Keytoken:::{1}::::BYOK Enabled:::{2}",new Object[]{orgId,keyToken,byokEnabled});
    	   generateReport(operation, AgentConstants.KMSMODULE_DEK_REMOTE_SERVER_KEY, System.currentTimeMillis() - startTime);
	       keyIv.put("key_fetch_type", AgentConstants.KMSMODULE_DEK_REMOTE_SERVER_KEY);
       }
       if(keyIv.has("cache_in_agent") ? keyIv.getBoolean("cache_in_agent") : true) {
    	   KMS_MODULE_DEK_KEY_CACHE.put(prefixedKeytoken, keyIv);
       }
       return keyIv;
    }
    
    /**
     * Preloads the module DEK cache for many keytokens at once and returns nothing; callers then
     * read individual keys through the String-orgId getKMSModuleDEK. Each returned element must
     * carry "keytoken", which is stripped before caching, and cache_in_agent is not consulted
     * here.
     */
    public static void getBulkKMSModuleDEK(String orgId,List<String> keyTokenList,String refreshToken) throws EARException{
    	JSONArray dekLists = new JSONArray();
    	if(AgentConfiguration.getLocalKMSFlag(refreshToken)) {
    	   dekLists = getBulkDEKsForLocal(keyTokenList, orgId, refreshToken);
    	} else {
    	   // kmsinit runs before the HTTP call so that the remote module URL and credentials for
    	   // this refresh token are ready. The local path does not call it.
    	   AgentConfiguration.kmsinit(refreshToken);
    	   // A list of 0 keytokens is still sent to the server; the loop below then caches
    	   // whatever the response's keylist holds.
    	   dekLists = getKeysFromRemoteServer(new JSONArray(keyTokenList),orgId, refreshToken);
    	}
        for(int i=0;i<dekLists.length();i++) {
        	JSONObject dekObject = dekLists.getJSONObject(i);
        	String keyToken = dekObject.getString("keytoken");
        	dekObject.remove("keytoken");
        	// The key orgId+keyToken matches the one built by getKMSModuleDEK(String, String,
        	// ...). For example, org "42" with keytoken "t1" is cached under "42t1".
        	KMSMODULE_DEK_KEY_CACHE.put(orgId+keyToken, dekObject);
        }
    }

    /**
     * POSTs the org id and the keytoken list, serialized as a JSON string, to the module's
     * /kms/bulk/getDEK and returns the response's keylist array.
     */
    private static JSONArray getKeysFromRemoteServer(JSONArray keytokenList,String orgId,String refreshToken)throws JSONException, EARException{
    String remoteURL = null;
    JSONObject response = null;
    JSONObject params =  new JSONObject();
    params.put("org_id",orgId);
    params.put("keytokenlist", keytokenList.toString());
    remoteURL = AgentConfiguration.getRemoteKMSModuleURL(refreshToken) + "/kms/bulk/getDEK";
    // Both a non-success status and an EARException from HttpHandler end up as a new E001_1 that
    // wraps the original.
    try {
	       response = HttpHandler.getHTTPResponse(remoteURL,params,"POST",true, refreshToken);
	       if(!(response.getString("status").equals("success"))) {
	    	   LOGGER.log(Level.SEVERE,":::KMS:::Bulk Keys NOT returned from KMS:::ERROR While Populating in cache:::",response.getString("err_msg"));
	    	   throw new EARException("E001_1");
	       }
    } catch (EARException e) {
	    	   LOGGER.log(Level.SEVERE,":::KMS:::Bulk Keys NOT returned from KMS:::ERROR While Populating in cache:::",e);
	    	   throw new EARException(e,"E001_1");
    }
	return response.getJSONArray("keylist");
}
    
    /**
     * Looks up a key in Redis and unwraps it with the Redis master key, returning null on a miss,
     * when the relevant Redis is disabled, for an unknown type, or when unwrapping or parsing
     * fails. Callers rely on that null to fall through to the server. The type chooses the prefix
     * ("ze", "zdek" or "zkek") and which Redis is used.
     */
    private static JSONObject getKeyFromRedis(String keyToken, int type, String refreshToken, int kmsType){
        Map<String,String> keymap = null;
        if(type==AgentConstants.KMS_REDIS_KEY && AgentConfiguration.isRedisUsed()) {
        	keymap=KMSRedisUtil.getRedisKey("ze"+keyToken, kmsType, refreshToken);
        } else if(type==AgentConstants.KMS_DEK_REDIS_KEY && AgentConfiguration.isRedisUsed()) {
        	keymap=KMSRedisUtil.getRedisKey("zdek"+keyToken, kmsType, refreshToken);	
        } else if(type==AgentConstants.KMS_KEK_REDIS_KEY && AgentConfiguration.isRedisUsed()) {
        	keymap=KMSRedisUtil.getRedisKey("zkek"+keyToken, kmsType, refreshToken);
        } else if(type==AgentConstants.KMSMODULE_DEK_REDIS_KEY && AgentConfiguration.isRemoteRedisUsed(refreshToken)) {
        	// The module-DEK path has its own unwrap, which returns hex strings, and it never
        	// reaches the shared code below. It always returns here.
        	keymap=KMSRedisUtil.getRemoteRedisKey("ze"+keyToken, refreshToken, AgentConfiguration.isRemoteRedisAuthEnabled(refreshToken));
        	if(keymap!=null && !keymap.isEmpty()) {
	           try {
	        	   JSONObject decryptedMaster = null;
	           		// A module entry may be stored without an IV, in which case the result has
	           		// only "key".
	           		if(keymap.containsKey("iv")) {
	           			decryptedMaster = decryptKMSModuleDEKWithRedisMaster(keymap.get("key"), keymap.get("iv"), refreshToken);
	           		} else {
	           			decryptedMaster = decryptKMSModuleDEKWithRedisMaster(keymap.get("key"), null, refreshToken);
	           		}
	           		if(keymap.containsKey("cache_in_agent")) {
	        		   decryptedMaster.put("cache_in_agent",Boolean.parseBoolean(keymap.get("cache_in_agent")));
	        	   }
	        	   if(keymap.containsKey("consumer")) {
		        		   decryptedMaster.put("consumer",keymap.get("consumer"));
	        	   }
	        	   return decryptedMaster;
	           }
	           catch (Exception e) {
	               LOGGER.log(Level.SEVERE,"::::KMS Exception::::While Decrypting RedisKey with RedisMaster::::",e);
	               return null;
	           }
        	}
           return null;  
        }
        // The shared path for the first three types. It expects both "key" and "iv" in the hash; a
        // missing one surfaces as an exception and so as null.
        if(keymap!=null && !keymap.isEmpty()) {
            try {
                JSONObject decryptedMaster = decryptWithRedisMaster(keymap.get("key"), keymap.get("iv"), refreshToken);
                if(keymap.containsKey("cache_in_agent")) {
                	decryptedMaster.put("cache_in_agent",Boolean.parseBoolean(keymap.get("cache_in_agent")));
                }
                if(keymap.containsKey("cache_time")) {
                	// cache_time is parsed as an int; a non-numeric value throws
                	// NumberFormatException, which the catch below turns into a null result.
                	decryptedMaster.put("cache_time",Integer.parseInt(keymap.get("cache_time")));
                }
                if(keymap.containsKey("consumer")) {
                	decryptedMaster.put("consumer",keymap.get("consumer"));
                }
                return decryptedMaster;
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE,"::::KMS Exception::::While Decrypting RedisKey with RedisMaster::::",e);
                return null;
            }
        }
        else{
            return null;
        }
    }

    /**
     * Unwraps a Redis key entry with AES/GCM under the tenant's Redis master key. The first
     * ENCODED_GCM_IV_LENGTH hex characters of eKey are the GCM IV, and the remainder is the
     * wrapped key. Each pair of hex characters decodes to one byte, so the IV prefix yields half
     * as many bytes as its character count.
     */
    private static JSONObject decryptWithRedisMaster(String eKey,String eIv, String refreshToken) throws Exception{
        JSONObject returnJson = new JSONObject();
        byte[] masterIv = HexConverterUtil.BASE16_DECODE(eKey.substring(0, AgentConstants.ENCODED_GCM_IV_LENGTH));
        byte[] key = HexConverterUtil.BASE16_DECODE(eKey.substring(AgentConstants.ENCODED_GCM_IV_LENGTH));
        byte[] iv = HexConverterUtil.BASE16_DECODE(eIv);
        // The cipher is created in decrypt mode; EncryptUtil.encryptBytes then only runs the bytes
        // through it.
        Cipher decryptCipher  = EncryptUtil.getCipherInstance(AgentConfiguration.getRedisMasterKeySpec(refreshToken), new IvParameterSpec(masterIv), EncryptUtil.DECRYPTMODE, "AES/GCM/NoPadding");
        // The results are wrapped as SecretKeySpec and IvParameterSpec, the same shape
        // getKeyFromKMSServer produces, so callers cannot tell which tier supplied the key.
        returnJson.put("key", new SecretKeySpec(EncryptUtil.encryptBytes(decryptCipher, key, key.length),"AES"));
        returnJson.put("iv",new IvParameterSpec(EncryptUtil.encryptBytes(decryptCipher, iv, iv.length)));
    	return returnJson;
    }

    /**
     * Works like decryptWithRedisMaster, but re-encodes the unwrapped key and IV as hex strings.
     * That matches the hex-string format the module DEK server responses use.
     */
    private static JSONObject decryptKMSModuleDEKWithRedisMaster(String eKey, String eIv, String refreshToken) throws Exception{
        JSONObject returnJson = new JSONObject();
        byte[] masterIv = HexConverterUtil.BASE16_DECODE(eKey.substring(0, AgentConstants.ENCODED_GCM_IV_LENGTH));
        byte[] key = HexConverterUtil.BASE16_DECODE(eKey.substring(AgentConstants.ENCODED_GCM_IV_LENGTH));
        Cipher decryptCipher  = EncryptUtil.getCipherInstance(AgentConfiguration.getRedisMasterKeySpec(refreshToken), new IvParameterSpec(masterIv), EncryptUtil.DECRYPTMODE, "AES/GCM/NoPadding");
        returnJson.put("key",HexConverterUtil.BASE16_ENCODE(EncryptUtil.encryptBytes(decryptCipher, key, key.length)));
        if(eIv != null) {
            byte[] iv = HexConverterUtil.BASE16_DECODE(eIv);
            returnJson.put("iv", HexConverterUtil.BASE16_ENCODE(EncryptUtil.encryptBytes(decryptCipher, iv, iv.length)));
        }
       
       return returnJson;
   }

    /**
     * POSTs params to the EAR domain plus kmsURI, with or without OAuth as the flag says. On
     * success it hex-decodes key and iv into spec objects. Only cache_in_agent and ZAAID are
     * copied over from the rest of the response.
     */
    private static JSONObject getKeyFromKMSServer(String kmsURI, JSONObject params, boolean oauth, String refreshToken) throws JSONException,EARException{
        JSONObject keyIv = new JSONObject();
        JSONObject response = HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain() + kmsURI,params,"POST",oauth, refreshToken);
        if(response.get("status").equals("success")) {
            keyIv.put("key", new SecretKeySpec(HexConverterUtil.BASE16_DECODE(response.getString("key")),"AES"));
            keyIv.put("iv",new IvParameterSpec(HexConverterUtil.BASE16_DECODE(response.getString("iv"))));
            if(response.has("cache_in_agent")) {
            	keyIv.put("cache_in_agent",response.getBoolean("cache_in_agent"));
            }
            if(response.has("ZAAID")){
                keyIv.put("ZAAID", response.getString("ZAAID"));
            }
            return keyIv;
        }
        else{
            // Any status other than "success" logs the server's err_msg and throws E001_1, so
            // callers never receive a partial key.
            LOGGER.log(Level.SEVERE,":::KMS:::KeyIv NOT returned from KMS:::ERROR While Populating in cache:::{0}",new Object[]{response.getString("err_msg")});
            throw new EARException("E001_1");
        }
    }
    
    /**
     * Fetches a module DEK over HTTP from the remote module URL and returns the full response on
     * success. Parameters and URL are built only for KMSMODULE_DEK_REMOTE_SERVER_KEY, the one type
     * passed in by this class.
     */
    private static JSONObject getKeyFromRemoteServer(String keyToken,String orgId,int operation,int type, String refreshToken) throws JSONException,EARException{
    	JSONObject params = new JSONObject();
    	String remoteURL = null;
    	if(type == AgentConstants.KMSMODULE_DEK_REMOTE_SERVER_KEY) {
    		params.put("keytoken", keyToken);
    		params.put("org_id", orgId);
    		params.put("operation", String.valueOf(operation));
    		remoteURL = AgentConfiguration.getRemoteKMSModuleURL(refreshToken)+"/kms/getDEK";
    	}
    	JSONObject response = HttpHandler.getHTTPResponse(remoteURL, params, "POST",true, refreshToken);
        if(response.get("status").equals("success")) {
            return response;
        }
        else{
            LOGGER.log(Level.SEVERE,":::KMS:::KeyIv NOT returned from KMS:::ERROR While Populating in cache:::"+response.getString("err_msg"));
            throw new EARException("E001_1");
        }
    }
    
    /**
     * Asks the KMS server to create a KEK. The keyToken argument carries the org id and is
     * converted with getLongOrgId before it is sent. Besides key and iv, the response must have an
     * integer partition_id, or getInt throws JSONException.
     */
    private static JSONObject addKeyInRemoteServer(String keyToken,int type, String refreshToken) throws JSONException,EARException{
    	JSONObject params = new JSONObject();
    	JSONObject keyIv = new JSONObject();
    	String kmsURL = null;
    	if(type == AgentConstants.KMS_SERVER_KEK_ADD_KEY) {
    		params.put("org_id", String.valueOf(KeyManagementDBUtil.getLongOrgId(keyToken)));
    		params.put("kms_type",String.valueOf(AgentConfiguration.getKMSType(refreshToken)));
    		kmsURL = OAuthUtilLite.getEARDomain() + "/kms/addKEK";
    	}
    	JSONObject response = HttpHandler.getHTTPResponse(kmsURL, params, "POST",true, refreshToken);
        if(response.get("status").equals("success")) {
        	keyIv.put("key", new SecretKeySpec(HexConverterUtil.BASE16_DECODE(response.getString("key")),"AES"));
            keyIv.put("iv",new IvParameterSpec(HexConverterUtil.BASE16_DECODE(response.getString("iv"))));
            keyIv.put("partition_id", response.getInt("partition_id"));
            return keyIv;
        }
        else{
            LOGGER.log(Level.SEVERE,":::KMS:::KeyIv NOT returned from KMS server:::ERROR While Populating in cache:::"+response.getString("err_msg"));
            throw new EARException("E001_1");
        }
    }
    
    /**
     * The local counterpart of getKeysFromRemoteServer: it reads the bulk DEKs in-process through
     * RemoteKeyManagement and returns the keylist array, or throws E001_1 on a non-success status.
     */
    private static JSONArray getBulkDEKsForLocal(List<String> keyTokenList,String orgId, String refreshToken) throws EARException {
    	JSONObject response = RemoteKeyManagement.getBulkDEKs(orgId, keyTokenList, refreshToken);
    	if(response.get("status").equals("success")) {
    		return response.getJSONArray("keylist");
    	} else {
    		LOGGER.log(Level.SEVERE,":::KMS Module:::Bulk DEKs NOT returned from KMS Module:::ERROR While Populating in cache:::{0}",new Object[]{response.getString("err_msg")});
    		throw new EARException("E001_1");
    	}
    }
    
    /**
     * The local counterpart of getKeyFromRemoteServer: it returns the whole success response from
     * RemoteKeyManagement.getDEK, or throws E001_1 after logging err_msg.
     */
    private static JSONObject getDEKForLocal(String keyToken,String orgId,int operation, String refreshToken) throws JSONException,EARException{
    	JSONObject response = RemoteKeyManagement.getDEK(keyToken, orgId, operation, refreshToken);
    	if(response.get("status").equals("success")) {
    		return response;
    	} else {
            LOGGER.log(Level.SEVERE,":::KMS Module:::DEK NOT returned from KMS Module:::ERROR While Populating in cache:::"+response.getString("err_msg"));
            throw new EARException("E001_1");
    	}
    }

    /**
     * Attaches mode, fetch type and elapsed milliseconds as custom fields to the thread-local log
     * context for just the one FINE log line below. It removes them in finally, so they do not
     * carry over into later log lines on the same thread even if logging throws.
     */
    private static void generateReport(int mode,int keyfetch_type,long keyfetch_time){
        LogClientThreadLocal.addCustomField("application", "_c_mode",mode);
        LogClientThreadLocal.addCustomField("application", "_c_keyfetch_type",keyfetch_type);
        LogClientThreadLocal.addCustomField("application", "_c_keyfetch_time",keyfetch_time);
        try{
            LOGGER.log(Level.FINE, ":::::KMS Report:::::{0}", new Object[]{keyfetch_type});
        }
        finally {
            LogClientThreadLocal.removeCustomField("application", "_c_mode");
            LogClientThreadLocal.removeCustomField("application", "_c_keyfetch_type");
            LogClientThreadLocal.removeCustomField("application", "_c_keyfetch_time");
        }
    }
}

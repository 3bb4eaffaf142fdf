/*
 * Resolves key/IV pairs, either for a key token or for an org's DEK, by trying three sources in
 * order. The first is an in-process LRU cache keyed zaaid + "_" + id. The second is a remote cache
 * read through KMSRedisUtil, whose entries are decrypted with AES/GCM under the Redis master key.
 * The last is the key server over HTTP, which returns hex-encoded key and iv that are decoded to
 * bytes. The fetched value is written back to the in-process cache; DEKs are skipped when
 * cache_in_agent is false. Each lookup records which source answered and how long it took, via
 * thread-local log fields in generateReport. isKeyTokenPresent separately asks the server whether
 * a token is known.
 */
package com.zoho.ear.agent.util;

import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.LRUCacheMap;
import com.zoho.logs.logclient.LogClientThreadLocal;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyUtil {


	// Get global LOGGER object
	static final Logger LOGGER = Logger.getLogger(KeyUtil.class.getName());

	// LRU Cache which has max entries,batch eviction size and validity
	private static final LRUCacheMap<String, JSONObject> KMS_KEY_CACHE = new LRUCacheMap<String, JSONObject>(
			AgentConfiguration.maxEntries, AgentConfiguration.evictionBatchSize, AgentConfiguration.cacheValidity,
			TimeUnit.MILLISECONDS);
	/**
	 * Kept apart from KMS_KEY_CACHE, so DEK entries keyed zaaid + "_" + orgId never share a map with
	 * key-token entries.
	 */
	private static final LRUCacheMap<String, JSONObject> KMS_DEK_KEY_CACHE = new LRUCacheMap<String, JSONObject>(
			AgentConfiguration.maxEntries, AgentConfiguration.evictionBatchSize, AgentConfiguration.cacheValidity,
			TimeUnit.MILLISECONDS);

	/**
	 * The raw token is used only for the local cache key. The remote cache and the server both
	 * receive EncryptUtil.getHash(keyToken) instead.
	 */
	public static JSONObject getKey(String keyToken, int operation, String refreshToken) throws JSONException, EARException {

		long startTime = System.currentTimeMillis();
		String zaaid = AgentConfiguration.getZaaid(refreshToken);
		// Prefixed with zaaid so each account gets its own entry. For example, zaaid "100" and
		// token "abc" give "100_abc".
		String prefixedKeytoken = zaaid + "_" + keyToken;
		JSONObject keyIv = new JSONObject();
		JSONObject params = new JSONObject();
		if (KMS_KEY_CACHE.containsKey(prefixedKeytoken)) {
			JSONObject keyiv = KMS_KEY_CACHE.get(prefixedKeytoken);
			// Even after containsKey succeeds, get can yield null. The null check lets that case
			// fall through to the remote lookups instead of returning null to the caller.
			if (keyiv != null) {
				generateReport(operation, AgentConstants.KMS_LRU_KEY, System.currentTimeMillis() - startTime);
				return keyiv;
			}
		}

		String keytoken_hash = EncryptUtil.getHash(keyToken);
		int kmsType = AgentConfiguration.getKMSType(refreshToken);

		// The remote key is zaaid joined directly to the hash with no separator; getKeyFromRedis
		// then prefixes it with "ze". A null result means the entry was missing or could not be
		// decrypted, and either case leads to a server fetch.
		if ((keyIv = getKeyFromRedis(zaaid + keytoken_hash, AgentConstants.KMS_REDIS_KEY, refreshToken, kmsType)) != null) {
			LOGGER.log(Level.FINE, ":::KMS Agent:::KeyIv returned from KMS Redis Cache:::Zaaid:::" + zaaid + "::::Keytoken:::" + keytoken_hash);
			generateReport(operation, AgentConstants.KMS_REDIS_KEY, System.currentTimeMillis() - startTime);
		} else {
			params.put("keytoken", keytoken_hash);
			params.put("operation", String.valueOf(operation));
			params.put("kms_type", String.valueOf(kmsType));
			keyIv = getKeyFromKMSServer("/getKeyIv", params, refreshToken);
			LOGGER.log(Level.FINE, ":::KMS:::KeyIv returned from KMS server:::Populating in cache:::");
			generateReport(operation, AgentConstants.KMS_SERVER_KEY, System.currentTimeMillis() - startTime);
		}

		// Token keys are cached whatever cache_in_agent says, unlike the DEK variant below.
		KMS_KEY_CACHE.put(prefixedKeytoken, keyIv);
		return keyIv;
	}

	/**
	 * DEK lookup by org. For example, zaaid "100" and orgId 7 give local key "100_7" in the
	 * separate DEK map and remote key "zdek1007".
	 */
	public static JSONObject getKey(long orgId, int operation, String refreshToken) throws JSONException, EARException {

		long startTime = System.currentTimeMillis();
		String zaaid = AgentConfiguration.getZaaid(refreshToken);
		String prefixedKeytoken = zaaid + "_" + orgId;
		JSONObject keyIv = new JSONObject();
		JSONObject params = new JSONObject();
		if (KMS_DEK_KEY_CACHE.containsKey(prefixedKeytoken)) {
			JSONObject keyiv = KMS_DEK_KEY_CACHE.get(prefixedKeytoken);
			if (keyiv != null) {
				generateReport(operation, AgentConstants.KMS_DEK_LRU_KEY, System.currentTimeMillis() - startTime);
				return keyiv;
			}
		}

		int kmsType = AgentConfiguration.getKMSType(refreshToken);

		if ((keyIv = getKeyFromRedis(zaaid + orgId, AgentConstants.KMS_DEK_REDIS_KEY, refreshToken, kmsType)) != null) {
			LOGGER.log(Level.FINE, ":::KMS Agent:::DEK returned from KMS Redis Cache:::Zaaid:::{0}::::Keytoken:::{1}", 
					new Object[] { zaaid, orgId });
			generateReport(operation, AgentConstants.KMS_DEK_REDIS_KEY, System.currentTimeMillis() - startTime);
		} else {
			params.put("org_id", String.valueOf(orgId));
			params.put("operation", String.valueOf(operation));
			params.put("kms_type", String.valueOf(kmsType));
			keyIv = getKeyFromKMSServer("/kms/getDEK", params, refreshToken);
			LOGGER.log(Level.FINE, ":::KMS:::DEK returned from KMS server:::Populating in cache:::");
			generateReport(operation, AgentConstants.KMS_DEK_SERVER_KEY, System.currentTimeMillis() - startTime);
		}

		// Cached unless the flag is present and false. A response without the flag is cached, and
		// an explicit false keeps the DEK out of the local cache, so every call fetches it again.
		if(!keyIv.has("cache_in_agent") || keyIv.getBoolean("cache_in_agent")) {
			KMS_DEK_KEY_CACHE.put(prefixedKeytoken, keyIv);
		}
		
		return keyIv;
	}

	/**
	 * Both the key and the iv are hex-decoded into byte arrays, so cached values hold raw bytes. A
	 * non-success status logs err_msg and throws E001_1 with no retry.
	 */
	private static JSONObject getKeyFromKMSServer(String kmsURI, JSONObject params, String refreshToken) throws JSONException, EARException {

		JSONObject keyIv = new JSONObject();
		JSONObject response = HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain() + kmsURI, params, 
				"POST", true, refreshToken);
		if (response.get("status").equals("success")) {
			keyIv.put("key", HexConverterUtil.BASE16_DECODE(response.getString("key")));
			keyIv.put("iv", HexConverterUtil.BASE16_DECODE(response.getString("iv")));	
			if(response.has("cache_in_agent")) {
				keyIv.put("cache_in_agent", response.getBoolean("cache_in_agent"));
			}
			return keyIv;
		} else {
			LOGGER.log(Level.SEVERE, ":::KMS:::KeyIv NOT returned from KMS:::ERROR While Populating in cache:::{0}", 
					response.getString("err_msg"));
		}
		throw new EARException("E001_1");
	}

	/**
	 * type selects the key prefix. Any type other than the two constants leaves keymap null, and
	 * the method returns null.
	 */
	private static JSONObject getKeyFromRedis(String keyToken, int type, String refreshToken, int kmsType) {

		Map<String, String> keymap = null;
		if (type == AgentConstants.KMS_REDIS_KEY) {
			keymap = KMSRedisUtil.getRedisKey("ze" + keyToken, kmsType, refreshToken);
		} else if (type == AgentConstants.KMS_DEK_REDIS_KEY) {
			keymap = KMSRedisUtil.getRedisKey("zdek" + keyToken, kmsType, refreshToken);
		}

		if (keymap != null && !keymap.isEmpty()) {
			try {
				JSONObject decryptedMaster = decryptWithRedisMaster(keymap.get("key"), keymap.get("iv"), refreshToken);
				if(keymap.containsKey("cache_in_agent")) {
					// The flag is stored as a string in the remote map. parseBoolean turns
					// anything except "true" (in any letter case) into false.
					decryptedMaster.put("cache_in_agent", Boolean.parseBoolean(keymap.get("cache_in_agent")));
				}
				return decryptedMaster;
			} catch(Exception e) {
				LOGGER.log(Level.SEVERE, "::::KMS Exception::::While Decrypting RedisKey with RedisMaster::::", e);
			}
		}
		return null;
	}

	private static JSONObject decryptWithRedisMaster(String eKey, String eIv, String refreshToken) throws Exception {

		JSONObject returnJson = new JSONObject();
		// The first ENCODED_GCM_IV_LENGTH hex characters of eKey are the GCM IV for the master
		// key, and the rest is the encrypted key. The separately stored eIv has no IV prefix of
		// its own.
		byte[] masterIv = HexConverterUtil.BASE16_DECODE(eKey.substring(0, AgentConstants.ENCODED_GCM_IV_LENGTH));
		byte[] key = HexConverterUtil.BASE16_DECODE(eKey.substring(AgentConstants.ENCODED_GCM_IV_LENGTH));
		byte[] iv = HexConverterUtil.BASE16_DECODE(eIv);
		Cipher decryptCipher = EncryptUtil.getCipherInstance(AgentConfiguration.getRedisMasterKeySpec(refreshToken), 
				new IvParameterSpec(masterIv), EncryptUtil.DECRYPTMODE, "AES/GCM/NoPadding");
		// The decrypt-mode cipher is applied through EncryptUtil.encryptBytes to the key first and
		// then to the iv, using the same cipher instance.
		returnJson.put("key", EncryptUtil.encryptBytes(decryptCipher, key, key.length));
		returnJson.put("iv", EncryptUtil.encryptBytes(decryptCipher, iv, iv.length));
		return returnJson;
	}

	/**
	 * Sends only the token's hash and returns the server's isEncrypted value. status is not
	 * checked, so a missing isEncrypted field throws JSONException.
	 */
	public static boolean isKeyTokenPresent(String keyToken, String refreshToken) throws JSONException, EARException {

		JSONObject response;
		String keytoken_hash = EncryptUtil.getHash(keyToken);
		String remoteURL = OAuthUtilLite.getEARDomain() + "/isTokenPresent";
		response = HttpHandler.getHTTPResponse(remoteURL, new JSONObject().put("keytoken", keytoken_hash), "POST", true, 	
				refreshToken);
		return response.getBoolean("isEncrypted");
	}

	/**
	 * Adds the mode, the fetch source and the elapsed milliseconds as custom fields, then logs one
	 * FINE record. The fields are removed in finally, so they never carry over to later log
	 * records on the same thread.
	 */
	private static void generateReport(int mode, int keyfetch_type, long keyfetch_time) {

		LogClientThreadLocal.addCustomField("application", "_c_mode", mode);
		LogClientThreadLocal.addCustomField("application", "_c_keyfetch_type", keyfetch_type);
		LogClientThreadLocal.addCustomField("application", "_c_keyfetch_time", keyfetch_time);
		try {
			LOGGER.log(Level.FINE, ":::::KMS Report:::::{0}", new Object[] { keyfetch_type });
		} finally {
			LogClientThreadLocal.removeCustomField("application", "_c_mode");
			LogClientThreadLocal.removeCustomField("application", "_c_keyfetch_type");
			LogClientThreadLocal.removeCustomField("application", "_c_keyfetch_time");
		}
	}
}

package com.zoho.ear.payloadencryptagent;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.zoho.ear.agent.util.HttpHandler;
import com.zoho.ear.agent.util.OAuthUtilLite;
import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.LRUCacheMap;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayloadKeyManagementCache {

	private static final Logger LOGGER = Logger.getLogger(PayloadKeyManagementCache.class.getName());
	/**
	 * These are three separate caches with the same size, eviction batch and validity from
	 * AgentConfiguration. Entries expire after cacheValidity milliseconds.
	 */
	private static final LRUCacheMap<String, String> KMS_REQUEST_PUBLICKEY_CACHE = new LRUCacheMap<>(AgentConfiguration.maxEntries, AgentConfiguration.evictionBatchSize, AgentConfiguration.cacheValidity, TimeUnit.MILLISECONDS);
	private static final LRUCacheMap<String, String> KMS_REQUEST_PRIVATEKEY_CACHE = new LRUCacheMap<>(AgentConfiguration.maxEntries, AgentConfiguration.evictionBatchSize, AgentConfiguration.cacheValidity, TimeUnit.MILLISECONDS);
	private static final LRUCacheMap<String, String> KMS_RESPONSE_PUBLICKEY_CACHE = new LRUCacheMap<>(AgentConfiguration.maxEntries, AgentConfiguration.evictionBatchSize, AgentConfiguration.cacheValidity, TimeUnit.MILLISECONDS);
	private static JSONArray serverKeyMeta = null;

	/**
	 * Method used to get the server key meta details from KMS
	 * 
	 * @return JSONArray containing the server keys details
	 * @throws EARException
	 * @throws Exception
	 */
	protected static JSONArray getServerKeyMeta() throws EARException, Exception {
		// The meta is fetched once and then kept for the life of the class. A failed fetch leaves
		// it null, so the next call tries again.
		if (serverKeyMeta == null) {
			JSONObject keyMeta = new JSONObject();

			try {
				keyMeta = getKeyFromKMSServer("/kms/pe/requestkeymeta", "GET", new JSONObject(), false,
						null);
			} catch (Exception e) {
				throw new EARException("E019_8");
			}

			// This runs outside the try. If "server_key_meta" is missing, a JSONException is
			// thrown instead of E019_8.
			serverKeyMeta = keyMeta.getJSONArray("server_key_meta");
		}
		return serverKeyMeta;
	}

	/**
	 * Method used to get the request encryption public key from KMS
	 * 
	 * @param keyId Unique id of the key
	 * @return Request Public key
	 * @throws EARException
	 * @throws Exception
	 */
	protected static String getRequestPublicKey(String keyId) throws EARException, Exception {
		JSONObject keyMeta = null;

		// A key is cached only after a successful fetch, so a failed lookup is retried against KMS
		// on the next call.
		if (KMS_REQUEST_PUBLICKEY_CACHE.containsKey(keyId)) {
			LOGGER.log(Level.FINE, "EARKeyManager:::Key returned from Cache:::{0}", keyId);
			return KMS_REQUEST_PUBLICKEY_CACHE.get(keyId);
		} else {
			JSONObject params = new JSONObject();
			params.put("key_id", keyId);
			try {
				// When the key id is this service's own name, the OAuth endpoint is called with
				// empty params, so no key_id is sent.
				if (keyId.equals(SecurityFilterProperties.getServiceName())) {
					String refreshToken = EARKeyManager.getEARRefreshToken();
					if ((refreshToken == null) || (refreshToken.isEmpty())) {
						LOGGER.log(Level.SEVERE, "EARKeyManager:::RefreshToken is not set:::");
						throw new EARException("E019_19");
					}

					keyMeta = getKeyFromKMSServer("/kms/pe/service/requestpublickey", "GET",
							new JSONObject(), true, refreshToken);
				} else {
					keyMeta = getKeyFromKMSServer("/kms/pe/requestpublickey", "GET", params, false, null);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "EARKeyManager:::Exception while fetching request Public Key:::{0}", keyId);
				throw new EARException("E019_4");
			}

			LOGGER.log(Level.INFO, "EARKeyManager:::Key returned from KMS Server:::Populating in cache:::{0}", keyId);
			KMS_REQUEST_PUBLICKEY_CACHE.put(keyId, keyMeta.getString("key"));
		}
		// After a fetch, the key returned is the one just stored in the cache.
		return keyMeta.getString("key");
	}

	/**
	 * Method used to get the Request decryption private key from KMS
	 * 
	 * @param keyId Unique id of the key
	 * @return Request Private key
	 * @throws EARException
	 * @throws Exception
	 */
	protected static String getRequestPrivateKey(String keyId) throws EARException, Exception {
		JSONObject keyMeta = null;

		if (KMS_REQUEST_PRIVATEKEY_CACHE.containsKey(keyId)) {
			LOGGER.log(Level.FINE, "EARKeyManager:::Key returned from Cache:::{0}", keyId);
			return KMS_REQUEST_PRIVATEKEY_CACHE.get(keyId);
		} else {
			JSONObject params = new JSONObject();
			params.put("key_id", keyId);
			try {
				if (keyId.equals(SecurityFilterProperties.getServiceName())) {
					String refreshToken = EARKeyManager.getEARRefreshToken();
					if ((refreshToken == null) || (refreshToken.isEmpty())) {
						LOGGER.log(Level.SEVERE, "EARKeyManager:::RefreshToken is not set:::");
						throw new EARException("E019_19");
					}

					keyMeta = getKeyFromKMSServer("/kms/pe/service/requestprivatekey", "GET",
							new JSONObject(), true, refreshToken);
				} else {
					keyMeta = getKeyFromKMSServer("/kms/pe/requestprivatekey", "GET", params, false,
							null);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "EARKeyManager:::Exception while fetching request Private Key:::{0}", keyId);
				throw new EARException("E019_5");
			}

			LOGGER.log(Level.INFO, "EARKeyManager:::Key returned from KMS Server:::Populating in cache:::{0}", keyId);
			KMS_REQUEST_PRIVATEKEY_CACHE.put(keyId, keyMeta.getString("key"));
		}
		return keyMeta.getString("key");
	}

	/**
	 * To store the response encryption public key in KMS
	 * 
	 * @param orgId     Organization ID or Service name(for clients)
	 * @param clientId  Client ID
	 * @param publicKey String containing the publicKey
	 * @param expiry    The expiry time of the key
	 * @return Unique ID of the key stored in KMS
	 * @throws EARException
	 * @throws Exception
	 */
	protected static String storePublicKey(String orgId, String clientId, String publicKey, int expiry) throws EARException, Exception {
		JSONObject params = new JSONObject();
		// The key is URL-encoded as UTF-8 before it is sent.
		params.put("publickey", URLEncoder.encode(publicKey, "UTF-8"));
		params.put("client_id", clientId);
		params.put("expiry", String.valueOf(expiry));

		JSONObject response = null;

		// An orgId made only of ASCII letters, including an empty one, is taken as a service name
		// and must equal the configured service name. Any other orgId, for example one with
		// digits, is sent as an org_id to the plain endpoint.
		if (orgId.matches("^[a-zA-Z]*$")) {
			if (!orgId.equals(SecurityFilterProperties.getServiceName())) {
				LOGGER.log(Level.SEVERE, "EARKeyManager:::Invalid service name:::{0}", orgId);
				throw new EARException("E019_20");
			}
			String refreshToken = EARKeyManager.getEARRefreshToken();
			if ((refreshToken == null) || (refreshToken.isEmpty())) {
				LOGGER.log(Level.SEVERE, "EARKeyManager:::RefreshToken is not set:::");
				throw new EARException("E019_19");
			}
			params.put("service_name", orgId);
			response = HttpHandler.getHTTPResponse(
					OAuthUtilLite.getKeyStoreDomain() + "/kms/pe/service/responsepublickey", params,
					"POST", true, refreshToken);
		} else {
			params.put("org_id", orgId);
			response = HttpHandler.getHTTPResponse(OAuthUtilLite.getKeyStoreDomain() + "/kms/pe/responsepublickey",
					params, "POST", false, null);
		}

		// Any status other than "success" logs err_msg and ends in E019_7. If "status" is missing,
		// a JSONException is thrown instead.
		if (response.get("status").equals("success")) {
			LOGGER.log(Level.INFO, "EARKeyManager:::Response PublicKey added successfully:::{0}: ClientId:{1}", new Object[] { orgId, clientId });
			return response.getString("key_id");
		}

		LOGGER.log(Level.SEVERE, "EARKeyManager:::Error while adding response publickey:::{0}: ClientId:{1}:::{2}",
				new Object[] { orgId, clientId, response.getString("err_msg") });
		throw new EARException("E019_7");
	}

	/**
	 * Method used to get the response public key from KMS
	 * 
	 * @param keyId Unique id of the key
	 * @return KMS response public key
	 * @throws EARException
	 * @throws Exception
	 */
	protected static String getClientPublicKey(String keyId) throws EARException, Exception {
		JSONObject keyMeta = null;

		if (KMS_RESPONSE_PUBLICKEY_CACHE.containsKey(keyId)) {
			LOGGER.log(Level.FINE, "EARKeyManager:::Key returned from Cache:::{0}", keyId);
			return KMS_RESPONSE_PUBLICKEY_CACHE.get(keyId);
		} else {
			JSONObject params = new JSONObject();
			params.put("key_id", keyId);
			try {
				// Only the text before the first "-" is compared, so "KeyId-42" and a bare "KeyId"
				// both use the OAuth service endpoint, while "x-KeyId" does not.
				if (keyId.split("-")[0].equals("KeyId")) {
					String refreshToken = EARKeyManager.getEARRefreshToken();
					if ((refreshToken == null) || (refreshToken.isEmpty())) {
						LOGGER.log(Level.SEVERE, "EARKeyManager:::RefreshToken is not set:::");
						throw new EARException("E019_19");
					}

					keyMeta = getKeyFromKMSServer("/kms/pe/service/responsepublickey", "GET", params,
							true, refreshToken);
				} else {
					keyMeta = getKeyFromKMSServer("/kms/pe/responsepublickey", "GET", params, false, null);
				}
			} catch (Exception e) {
				throw new EARException("E019_6");
			}

			LOGGER.log(Level.INFO, "EARKeyManager:::Key returned from KMS Server:::Populating in cache:::{0}", keyId);
			KMS_RESPONSE_PUBLICKEY_CACHE.put(keyId, keyMeta.getString("key"));
		}
		return keyMeta.getString("key");
	}

	/**
	 * Helper method to fetch key from KMS server
	 * 
	 * @param kmsURI       the key store path
	 * @param method       HTTP method of the call
	 * @param params       Request parameters for the call
	 * @param oauth        Whether the call is made with OAuth
	 * @param refreshToken Refresh token used when oauth is set
	 * @return the key details
	 * @throws EARException
	 * @throws Exception
	 */
	protected static JSONObject getKeyFromKMSServer(String kmsURI, String method, JSONObject params, boolean oauth, String refreshToken) throws JSONException, EARException, Exception {
		JSONObject response = HttpHandler.getHTTPResponse(OAuthUtilLite.getKeyStoreDomain() + kmsURI, params, method,
				oauth, refreshToken);
		// A non-success reply becomes E001_1. The getters above rethrow it under their own codes.
		if (response.get("status").equals("success")) {
			return response;
		}

		LOGGER.log(Level.SEVERE, "EARKeyManager:::Key NOT returned from KMS:::ERROR While Populating in cache:::{0}",
				response.getString("err_msg"));
		throw new EARException("E001_1");
	}
}

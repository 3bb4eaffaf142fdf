/*
 * Sends key lifecycle requests for deleting and archiving keys to the remote key service, and
 * deletes module DEKs from local storage. Each remote method builds a JSON parameter object
 * holding either a key-token list or an org id, plus the kms_type resolved from the refresh token.
 * It posts that object through HttpHandler to a path under OAuthUtilLite.getEARDomain() and checks
 * whether the response "status" equals "success". On success the method logs and returns true.
 * Every other outcome throws an EARException whose code names the operation, so none of the
 * boolean methods ever returns false. Callers reach the instance methods through the lazily
 * created singleton from getInstance.
 */
package com.zoho.ear.agent.util;

import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.EARException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyManager{
	
	// Get global LOGGER object
	static final Logger LOGGER = Logger.getLogger(KeyManager.class.getName());

	/**
	 * Holds the single shared instance and stays null until the first getInstance call. The class
	 * has no instance fields, so every caller shares only this reference.
	 */
	private static KeyManager instance = null;

	/**
	 * Synchronized, and re-checks null inside the lock. Two threads that both saw null in
	 * getInstance therefore get back the same object rather than two separate ones.
	 */
	private static synchronized KeyManager createInstance() {
		if (instance == null) {
			instance = new KeyManager();
		}
		return instance;
	}

	/**
	 * After the first creation this path returns without taking the lock. Only the first callers
	 * go through createInstance, and the info log line is written only on that path.
	 */
	public static KeyManager getInstance() throws EARException {
		if (instance != null) {
			return instance;
		}
		LOGGER.log(Level.INFO, ":::KMS:::DeleteKey:::Creating Single instance:::");
		instance = createInstance();
		return instance;
	}
	
	/**
	 * Deletes one key by wrapping it in a one-element array, so the server gets the same
	 * keytokenlist format as the list variant. For example, keyId k1 is sent as the string ["k1"].
	 */
	public boolean deleteKMSKey(String keyId, String refreshToken) throws EARException, JSONException {

		JSONObject params = new JSONObject();
		params.put("keytokenlist", new JSONArray().put(keyId).toString());
		// kms_type is resolved per refresh token, so two callers with different tokens can target
		// different KMS types in the same process.
		params.put("kms_type", String.valueOf(AgentConfiguration.getKMSType(refreshToken)));
		JSONObject response = HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain() + "/kms/deleteKeyIv", params, 
				"POST", true, refreshToken);
		// get("status") throws JSONException when the field is absent. Any status other than the
		// exact string success takes the failure branch, and its err_msg must also be present or
		// getString throws.
		if (response.get("status").equals("success")) {
			LOGGER.log(Level.INFO, ":::KMS:::Key Deleted in KMS:::{0}", new Object[] { response.getJSONArray("keytokenlist") });
			// Tokens listed as inactive were already archived. They are logged at SEVERE, but the
			// call still counts as a success and returns true. A success response must carry this
			// array, or getJSONArray throws JSONException.
			if(response.getJSONArray("inactive_keytokenlist").length() > 0) {
				LOGGER.log(Level.SEVERE, "KMS:::Already Archived Key deleted::::{0}", new Object[] { response.getJSONArray("inactive_keytokenlist") });
			}
			return true;
		} else {
			LOGGER.log(Level.SEVERE, ":::KMS:::Key Not Deleted in KMS:::{0}::::Exception:::{1}", new Object[] { new JSONArray().put(keyId), 
					response.getString("err_msg") });
		}
		// Reached only from the failure branch, because the success branch has already returned.
		throw new EARException("E001_12");
	}
	
	/**
	 * Sends a whole list in one request, capped at 1000 entries. A list of 1000 is accepted, while
	 * 1001 is rejected with E001_23 before any HTTP call. An empty list passes the check and is
	 * still sent.
	 */
	public boolean deleteKMSKey(JSONArray keyIdList, String refreshToken) throws EARException, JSONException {

		if (keyIdList.length() <= 1000) {
			JSONObject params = new JSONObject();
			params.put("keytokenlist", keyIdList.toString());
			params.put("kms_type", String.valueOf(AgentConfiguration.getKMSType(refreshToken)));
			JSONObject response = HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain() + "/kms/deleteKeyIv", params,
					"POST", true, refreshToken);
			if (response.get("status").equals("success")) {
				LOGGER.log(Level.INFO, ":::KMS:::Key Deleted in KMS:::{0}", new Object[] { response.getJSONArray("keytokenlist") });
				if(response.getJSONArray("inactive_keytokenlist").length() > 0) {
					LOGGER.log(Level.SEVERE, "KMS:::Already Archived Key deleted::::{0}", new Object[] { response.getJSONArray("inactive_keytokenlist") });
				}
				return true;
			} else {
				// Logs the full requested list, not the server's reply, so the log shows every
				// token the failed call covered.
				LOGGER.log(Level.SEVERE, ":::KMS:::Key Not Deleted in KMS:::{0}::::Exception:::{1}", new Object[] { keyIdList, 
						response.getString("err_msg") });
			}
			throw new EARException("E001_12");
		} else {
			LOGGER.log(Level.SEVERE, ":::KMS:::Size of the fileId List should not be greater than 1000:::");
			throw new EARException("E001_23");
		}
	}

	/**
	 * Deletes an org's DEK with an HTTP DELETE. An orgId of -1, the common/public space, is
	 * refused with E001_13 and the server is never contacted.
	 */
	public boolean deleteKMSDEK(long orgId, String refreshToken) throws EARException, JSONException {

		if (orgId != -1) {
			JSONObject params = new JSONObject();
			params.put("org_id", String.valueOf(orgId));
			params.put("kms_type", String.valueOf(AgentConfiguration.getKMSType(refreshToken)));
			JSONObject response = HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain() + "/kms/deleteDEK", params, 
					"DELETE", true, refreshToken);
			if (response.get("status").equals("success")) {
				LOGGER.log(Level.INFO, ":::KMS:::DEK Deleted in KMS:::{0}", new Object[] { orgId });
				return true;
			} else {
				LOGGER.log(Level.SEVERE, ":::KMS:::DEK Not Deleted in KMS:::{0}", new Object[] { response.getString("err_msg") });
			}
			// E001_16 marks a server-side failure and is kept distinct from E001_13, which marks
			// the refused -1 org.
			throw new EARException("E001_16");
		} else {
			LOGGER.log(Level.SEVERE, ":::KMS:::Key will NOT be Deleted in KMS for COMMON/PUBLIC SPACE (-1):::");
		}
		// Reached only when orgId is -1, because the other branch always returns or throws.
		throw new EARException("E001_13");
	}
	
	/**
	 * Works on the agent's own key storage instead of the remote service, and only when the local
	 * KMS flag is set for this refresh token. Any exception in the try is caught below and
	 * surfaced as E008_11. That includes the E008_10 thrown for the missing flag and failures from
	 * the remote cache or the DB.
	 */
	public void deleteKMSModuleDEK(String keyId, String orgId, String refreshToken) throws EARException, JSONException {

		try {
			if(!AgentConfiguration.getLocalKMSFlag(refreshToken)) {
				LOGGER.log(Level.SEVERE, ":::KMS Module:::Delete Key can be called only by Module Owner:::");
				throw new EARException("E008_10");
			}
			else {
				// The remote cache entry is removed before the DB row. If that removal throws, the
				// DB delete is skipped. The cache key is "ze" + orgId + keyId; for example, org
				// "5" and key "k9" give "ze5k9".
				if(AgentConfiguration.isRemoteRedisUsed(refreshToken)) {
					KMSRedisUtil.deleteRemoteRedisKey("ze" + orgId + keyId, 
							refreshToken, AgentConfiguration.isRemoteRedisAuthEnabled(refreshToken));
				}
				KeyManagementDBUtil.deleteKey(keyId, orgId);
				LOGGER.log(Level.INFO, ":::KMS Module:::DEK Deleted in KMS Module:::{0}:::For OrgId:::{1}", 
						new Object[] { keyId, orgId });
				return;
			}	

		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, ":::KMS Module:::DEK Not Deleted in KMS Module:::", e);
			throw new EARException("E008_11");
		} 
	}

	/**
	 * Scope-based variant. It does no local KMS flag check and turns scopeId into a string for
	 * both the cache key and the DB call. For example, scopeId 42 and key "k9" give cache key
	 * "ze42k9" and DB org "42".
	 */
	public void deleteKMSModuleDEK(String keyId, long scopeId, String refreshToken) throws EARException, JSONException {

		try {
			if(AgentConfiguration.isRemoteRedisUsed(refreshToken)) {
				KMSRedisUtil.deleteRemoteRedisKey("ze" + scopeId + keyId,  
						refreshToken, AgentConfiguration.isRemoteRedisAuthEnabled(refreshToken));
			}
			KeyManagementDBUtil.deleteKey(keyId, String.valueOf(scopeId));
			LOGGER.log(Level.INFO, ":::KMS Module:::Key Deleted in KMS Module:::{0}:::For ScopeId:::{1}", new Object[] { keyId, scopeId });
			return;

		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, ":::KMS Module:::DEK Not Deleted in KMS Module:::", e);
			throw new EARException("E008_11");
		}
	}

	/**
	 * Deletes an org's KEK with an HTTP DELETE. Both guards must pass: the DB must resolve orgId
	 * to a value other than -1, and orgId must differ from the zaaid tied to the refresh token.
	 * Otherwise the method throws E001_13.
	 */
	public boolean deleteKMSKEK(String orgId, String refreshToken) throws EARException, JSONException {

		// For example, if the refresh token's zaaid is "100", a call with orgId "100" is refused
		// even though it resolves to a real id.
		if (KeyManagementDBUtil.getLongOrgId(orgId) != -1 && !(orgId.equals(AgentConfiguration.getZaaid(refreshToken)))) {
			JSONObject params = new JSONObject();
			params.put("org_id", orgId);
			params.put("kms_type", String.valueOf(AgentConfiguration.getKMSType(refreshToken)));
			JSONObject response = HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain() + "/kms/deleteKEK", params, 
					"DELETE", true, refreshToken);
			if (response.get("status").equals("success")) {
				LOGGER.log(Level.INFO, ":::KMS:::KEK Deleted in KMS:::{0}", new Object[] { orgId });
				return true;
			} else {
				LOGGER.log(Level.SEVERE, ":::KMS:::KEK Not Deleted in KMS:::{0}", new Object[] { response.getString("err_msg") });
			}
			throw new EARException("E001_17");
		} else {
			LOGGER.log(Level.SEVERE, ":::KMS:::Key will NOT be Deleted in KMS for COMMON/PUBLIC SPACE (-1):::");
		}
		throw new EARException("E001_13");
	}
	
	/**
	 * Archives one key through archiveKeyIv, using the same one-element array format and success
	 * handling as the single deleteKMSKey. Failure throws E001_18.
	 */
	public boolean archiveKMSKey(String keyId, String refreshToken) throws EARException, JSONException {

		JSONObject params = new JSONObject();
		params.put("keytokenlist", new JSONArray().put(keyId).toString());
		params.put("kms_type", String.valueOf(AgentConfiguration.getKMSType(refreshToken)));
		JSONObject response = HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain() + "/kms/archiveKeyIv", params, 
				"POST", true, refreshToken);
		if (response.get("status").equals("success")) {
			LOGGER.log(Level.INFO, ":::KMS:::Key Archived in KMS:::{0}", new Object[] { response.getJSONArray("keytokenlist") });
			// As with deletion, a token that was already archived does not fail the call. It is
			// only logged at SEVERE.
			if(response.getJSONArray("inactive_keytokenlist").length() > 0) {
				LOGGER.log(Level.SEVERE, "KMS:::Already Key Archived::::{0}", new Object[] { response.getJSONArray("inactive_keytokenlist") });
			}
			return true;
		} else {
			LOGGER.log(Level.SEVERE, ":::KMS:::Key Not Archived in KMS:::{0}::::Exception:::{1}", new Object[] { new JSONArray().put(keyId), 
					response.getString("err_msg") });
		}
		throw new EARException("E001_18");
	}
	
	/**
	 * Batch archive with the same limit of 1000 entries; a list over the limit throws E001_23
	 * before any request is made.
	 */
	public boolean archiveKMSKey(JSONArray keyIdList, String refreshToken) throws EARException, JSONException {

		if (keyIdList.length() <= 1000) {
			JSONObject params = new JSONObject();
			params.put("keytokenlist", keyIdList.toString());
			params.put("kms_type", String.valueOf(AgentConfiguration.getKMSType(refreshToken)));
			JSONObject response = HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain() + "/kms/archiveKeyIv", params,
					"POST", true, refreshToken);
			if (response.get("status").equals("success")) {
				LOGGER.log(Level.INFO, ":::KMS:::Key Archived in KMS:::{0}", new Object[] { response.getJSONArray("keytokenlist") });
				if(response.getJSONArray("inactive_keytokenlist").length() > 0) {
					LOGGER.log(Level.SEVERE, "KMS:::Already Key Archived::::{0}", new Object[] { response.getJSONArray("inactive_keytokenlist") });
				}
				return true;
			} else {
				LOGGER.log(Level.SEVERE, ":::KMS:::Key Not Archived in KMS:::{0}::::Exception:::{1}", new Object[] { keyIdList, 
						response.getString("err_msg") });
			}
			throw new EARException("E001_18");
		} else {
			LOGGER.log(Level.SEVERE, ":::KMS:::Size of the fileId List should not be greater than 1000:::");
			throw new EARException("E001_23");
		}
	}

	/**
	 * Archives an org's DEK with POST, whereas deletion uses DELETE. It refuses orgId -1 with
	 * E001_13, and server failure throws E001_19.
	 */
	public boolean archiveKMSDEK(long orgId, String refreshToken) throws EARException, JSONException {

		if (orgId != -1) {
			JSONObject params = new JSONObject();
			params.put("org_id", String.valueOf(orgId));
			params.put("kms_type", String.valueOf(AgentConfiguration.getKMSType(refreshToken)));
			JSONObject response = HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain() + "/kms/archiveDEK", params, 
					"POST", true, refreshToken);
			if (response.get("status").equals("success")) {
				LOGGER.log(Level.INFO, ":::KMS:::DEK Archived in KMS:::{0}", new Object[] { orgId });
				return true;
			} else {
				LOGGER.log(Level.SEVERE, ":::KMS:::DEK Not Archived in KMS:::{0}", new Object[] { response.getString("err_msg") });
			}
			throw new EARException("E001_19");
		} else {
			LOGGER.log(Level.SEVERE, ":::KMS:::DEK will NOT be Deleted in KMS for COMMON/PUBLIC SPACE (-1):::");
		}
		throw new EARException("E001_13");
	}
	
	/**
	 * Uses the same two guards as deleteKMSKEK: the org must resolve to a value other than -1 and
	 * must not be the token's own zaaid. Server failure throws E001_20.
	 */
	public boolean archiveKMSKEK(String orgId, String refreshToken) throws EARException, JSONException {

		if (KeyManagementDBUtil.getLongOrgId(orgId) != -1 && !(orgId.equals(AgentConfiguration.getZaaid(refreshToken)))) {
			JSONObject params = new JSONObject();
			params.put("org_id", orgId);
			params.put("kms_type", String.valueOf(AgentConfiguration.getKMSType(refreshToken)));
			JSONObject response = HttpHandler.getHTTPResponse(OAuthUtilLite.getEARDomain() + "/kms/archiveKEK", params, 
					"POST", true, refreshToken);
			if (response.get("status").equals("success")) {
				LOGGER.log(Level.INFO, ":::KMS:::KEK Archived in KMS:::{0}", new Object[] { orgId });
				return true;
			} else {
				LOGGER.log(Level.SEVERE, ":::KMS:::KEK Not Archived in KMS:::{0}", new Object[] { response.getString("err_msg") });
			}
			throw new EARException("E001_20");
		} else {
			LOGGER.log(Level.SEVERE, ":::KMS:::Key will NOT be Archived in KMS for COMMON/PUBLIC SPACE (-1):::");
		}
		throw new EARException("E001_13");
	}
}

/*
 * Moves a module key from an old org to a new one. It fetches the DEK under the old org in decrypt
 * mode, obtains the new org's KEK, and stores the decoded key, with its iv when one is present,
 * under the new org. Each failing stage maps to its own code, E009_1 through E009_4. The old org's
 * entry is not removed here.
 */
package com.zoho.ear.agent.util;

import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.HexConverterUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MigrationHandler {

	// Get global LOGGER object
	static final Logger LOGGER = Logger.getLogger(MigrationHandler.class.getName());

	public static void migrateModuleKey(String resourceId, String oldOrgId, String newOrgId, String refreshToken) throws EARException, JSONException {

		JSONObject responseJson = RemoteKeyManagement.getDEK(resourceId, oldOrgId, AgentConstants.OPERATION_DECRYPT, refreshToken);
		if (responseJson.getString("status").equals("success")) {
			JSONObject orgKeyIv = new JSONObject();
			int kmsPartitionId = -1;
			try {
				// -1 means no partition is recorded for the new org. In that case a KEK is created
				// and its partition_id stored, so later migrations into the same org reuse it.
				kmsPartitionId = KeyManagementDBUtil.getKMSPartitionId(newOrgId);
				if (kmsPartitionId != -1) {
					orgKeyIv = KeyManagementCache.getKEK(newOrgId, kmsPartitionId, refreshToken);
				} else {
					orgKeyIv = KeyManagementCache.addKEK(newOrgId, refreshToken);
					KeyManagementDBUtil.storeKMSPartitionId(newOrgId, orgKeyIv.getInt("partition_id"));
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "KMS Module Migration:::KEK Not fetched from KMS Server:::", e);
				throw new EARException("E009_1");
			}

			try {
				// The iv is optional in the DEK response; when it is absent, null is stored in its
				// place.
				if (responseJson.has("iv")) {
					KeyManagementDBUtil.storeKey(resourceId, newOrgId, orgKeyIv, HexConverterUtil.BASE16_DECODE(responseJson.getString("key")),
							HexConverterUtil.BASE16_DECODE(responseJson.getString("iv")));
				} else {
					KeyManagementDBUtil.storeKey(resourceId, newOrgId, orgKeyIv, HexConverterUtil.BASE16_DECODE(responseJson.getString("key")), null);
				}
			} catch (JSONException e) {
				LOGGER.log(Level.SEVERE, "KMS Module Migration:::JSON Exception while migrating key:::", e);
				throw new EARException("E009_2");
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "KMS Module Migration:::Exception while storing in new Org Space:::", e);
				throw new EARException("E009_3");
			}
		} else {
			LOGGER.log(Level.SEVERE, "KMS Module Migration:::KeyIv not found in Old Org:::" + responseJson.getString("err_msg"));
			throw new EARException("E009_4");
		}
	}
}

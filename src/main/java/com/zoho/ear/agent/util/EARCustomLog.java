/*
 * Sends audit records to the "earaudit" log through LogAPI, but only while configuration allows
 * audit logging and the class has not turned it off after a log client Error about
 * logging.properties.
 */
package com.zoho.ear.agent.util;

import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.logs.logclient.v2.LogAPI;
import com.zoho.logs.logclient.v2.json.ZLMap;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EARCustomLog {
	public static final Logger LOGGER = Logger.getLogger(EARCustomLog.class.getName());
	
	private static final String EARAUDITLOG = "earaudit";  //NO I18n

	private static boolean isAuditEnabled = true;

	/**
	 * message and zaaid are always put; keyId and hashedKeyId are left out when null, and
	 * keyFetchType is left out when it is -1, so -1 means no fetch type.
	 */
	public static void log(String message, String keyId, String zaaid, int keyFetchType, String hashedKeyId)
	{
		if(AgentConfiguration.isAuditLogEnabled() && isAuditEnabled){
			try {
				ZLMap zlmap = new ZLMap();
				zlmap.put("message", message);
				zlmap.put("zaaid", zaaid);
				if(keyId != null)
					zlmap.put("key_id", keyId);
				if(keyFetchType != -1)
					zlmap.put("key_fetch_type", keyFetchType);
				if(hashedKeyId != null)
					zlmap.put("hashed_key_id", hashedKeyId);
				LogAPI.log(EARAUDITLOG, zlmap);
			}
			catch(Error er) {

				// Only an Error whose message mentions logging.properties is swallowed and
				// disables auditing; any other Error is wrapped in a new Error and rethrown.
				if(er.getMessage() != null && er.getMessage().contains("logging.properties")) {
					LOGGER.log(Level.WARNING,er.getMessage());
					isAuditEnabled = false;
				}
				else {
					throw new Error (er);
				}
			}
			catch (Exception e){
				// Other exceptions are logged as warnings and dropped, so a failed audit write
				// never reaches the caller.
				LOGGER.log(Level.WARNING,e.getMessage());
			}
        }
    }
}

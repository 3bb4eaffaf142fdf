/*
 * Adapts the agent's key storage to PayloadEncryptionKeyManager, choosing a backend on each call
 * through AgentConfiguration.isStandAloneMode(). In standalone mode key pairs go through
 * KMSAgentKeyManagement. Otherwise key pairs go through PayloadKeyManagementCache and symmetric
 * session keys through SessionKeyManagementCache. Several operations work in only one mode and
 * otherwise throw EARException: E010_37 for a standalone-only call outside standalone mode, and
 * E010_13 for the reverse. A refresh token lives in one static field shared by every instance.
 */
package com.zoho.ear.payloadencryptagent;

import com.adventnet.iam.security.PayloadEncryptionKeyManager;
import com.zoho.ear.agent.kmsagent.util.KMSAgentKeyManagement;
import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.EARException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class EARKeyManager implements PayloadEncryptionKeyManager{

	private static final Logger LOGGER=Logger.getLogger(EARKeyManager.class.getName());
	private static final String PROVIDER_NAME="EAR_KEY_MANAGER";
	/**
	 * Null until setEARRefreshToken succeeds, and readable only outside standalone mode.
	 */
	private static String earRefreshToken=null;

	@Override
	public String getProviderName() 
	{
		return PROVIDER_NAME;
	}
	
	/**
	 * Standalone storage is keyed by keyId alone; spaceId is passed on only in the other mode.
	 */
	@Override
	public String storeClientPublicKey(HttpServletRequest request,String spaceId,String keyId,String publicKey,int keyExpiry,JSONObject keyMetaData) throws Exception 
	{
		if(AgentConfiguration.isStandAloneMode())
		{
			return KMSAgentKeyManagement.storeResponsePublicKey(keyId, publicKey, keyExpiry);
		}
		else
		{
			return PayloadKeyManagementCache.storePublicKey(spaceId, keyId, publicKey, keyExpiry);	
		}
	}

	@Override
	public String getClientPublicKey(HttpServletRequest request,String keyId,JSONObject keyMetaData) throws Exception 
	{
		if(AgentConfiguration.isStandAloneMode())
		{
			return KMSAgentKeyManagement.getResponsePublicKey(keyId);
		}
		else
		{
			return PayloadKeyManagementCache.getClientPublicKey(keyId);
		}
	}

	/**
	 * Unlike its neighbours, this does not branch on mode and always reads
	 * PayloadKeyManagementCache.
	 */
	@Override
	public JSONArray getServerKeyMeta(HttpServletRequest request) throws Exception {

		return PayloadKeyManagementCache.getServerKeyMeta();
	}

	/**
	 * Returns the request-side private key for keyId from whichever store the mode selects.
	 */
	@Override
	public String getServerPrivateKey(HttpServletRequest request,String keyId,JSONObject keyMetaData) throws Exception 
	{
		if(AgentConfiguration.isStandAloneMode())
		{
			return KMSAgentKeyManagement.getRequestPrivateKey(keyId);
		}
		else
		{
			return PayloadKeyManagementCache.getRequestPrivateKey(keyId);
		}
	}

	@Override
	public String getServerPublicKey(HttpServletRequest request,String keyId,JSONObject keyMetaData) throws Exception 
	{
		if(AgentConfiguration.isStandAloneMode())
		{
			return KMSAgentKeyManagement.getRequestPublicKey(keyId);
		}
		else
		{
			return PayloadKeyManagementCache.getRequestPublicKey(keyId);
		}
	}

	/**
	 * Standalone-only; the pair is created in KMSAgentKeyManagement under keyLabel.
	 */
	public static void generateRequestKeyPair(String keyLabel) throws Exception
	{
		if(!AgentConfiguration.isStandAloneMode())
		{
			LOGGER.log(Level.WARNING,"EARKeyManager:::Unsupported API for EAR cloud service:::");
			throw new EARException("E010_37");
		}
		KMSAgentKeyManagement.generateRequestKeyPair(keyLabel);
	}
	
	/**
	 * Checks run in order: mode (E010_13), then null or empty (E019_19). A valid token overwrites
	 * any earlier one, and the log shows only its last five characters.
	 */
	public static void setEARRefreshToken(String refreshToken) throws EARException
	{
		if(AgentConfiguration.isStandAloneMode()) {
			LOGGER.log(Level.WARNING,":::KMS Agent EARKeyManager:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
		if(refreshToken==null || refreshToken.isEmpty()) {
			LOGGER.log(Level.SEVERE, "EARKeyManager:::RefreshToken is NULL/Empty:::");
			throw new EARException("E019_19");
		}
		LOGGER.log(Level.INFO, "EARKeyManager:::EAR RefreshToken is set:::{0}",refreshToken.substring(refreshToken.length()-5));
		EARKeyManager.earRefreshToken=refreshToken;
	}
	
	public static String getEARRefreshToken() throws EARException
	{
		if(AgentConfiguration.isStandAloneMode()) {
			LOGGER.log(Level.WARNING,":::KMS Agent EARKeyManager:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
		return EARKeyManager.earRefreshToken;
	}
	
	/**
	 * Standalone-only; purges expired response public keys in KMSAgentKeyManagement.
	 */
	public static void deleteExpiredClientPublicKeys() throws Exception
	{
		if(!AgentConfiguration.isStandAloneMode()) 
		{
			LOGGER.log(Level.WARNING,"EARKeyManager:::Unsupported API for EAR cloud service:::");
			throw new EARException("E010_37");
		}
		KMSAgentKeyManagement.deleteExpiredResponsePublicKeys();
	}

	
	/**
	 * Session keys work only outside standalone mode, and both spaceId and keyId must be
	 * non-empty, or the call fails with E008_18.
	 */
	public String getSymmetricKey(HttpServletRequest request,String spaceId,String keyId,JSONObject keyMetaData) throws Exception {
		
		if(AgentConfiguration.isStandAloneMode()) {
			LOGGER.log(Level.WARNING,":::KMS Agent EARKeyManager:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
		if(validateNotNull(spaceId) && validateNotNull(keyId)) {
			return SessionKeyManagementCache.getSessionKey(spaceId, keyId);
		}
		else 
		{
			LOGGER.log(Level.SEVERE,"Null values found in required parameter"); 
			throw new EARException("E008_18");
		}
	}
	
	/**
	 * sharedKey must also be non-empty; keyExpiry is handed to SessionKeyManagementCache without
	 * checks.
	 */
	public void storeSymmetricKey(HttpServletRequest request,String spaceId,String keyId,String sharedKey,int keyExpiry,JSONObject keyMetaData) throws Exception {
		
		if(AgentConfiguration.isStandAloneMode()) {
			LOGGER.log(Level.WARNING,":::KMS Agent EARKeyManager:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
		if(validateNotNull(spaceId) && validateNotNull(keyId) && validateNotNull(sharedKey)) {
			SessionKeyManagementCache.storeSessionKey(spaceId, keyId, sharedKey,keyExpiry);
		}
		else 
		{
			LOGGER.log(Level.SEVERE,"Null values found in required parameter"); 
			throw new EARException("E008_18");
		}
	}
	
	public void deleteSymmetricKey(HttpServletRequest request,String spaceId,String keyId,JSONObject keyMetaData) throws Exception {
		
		if(AgentConfiguration.isStandAloneMode()) {
			LOGGER.log(Level.WARNING,":::KMS Agent EARKeyManager:::UnSupported API for StandAlone KMSAgent:::");
			throw new EARException("E010_13");
		}
		if(validateNotNull(spaceId) && validateNotNull(keyId)) {
			SessionKeyManagementCache.deleteSessionKey(spaceId, keyId);
		}
		else 
		{
			LOGGER.log(Level.SEVERE,"Null values found in required parameter"); 
			throw new EARException("E008_18");
		}
		
	}

	/**
	 * Runs in either mode and passes spaceId to SessionKeyManagementDBUtil without validation.
	 */
	public static void deleteExpiredKeys(String spaceId) throws EARException
	{
		SessionKeyManagementDBUtil.cleanupExpiredKeys(spaceId);
	}
	   
	   /**
	    * Empty strings count as missing, like null; whitespace-only strings pass.
	    */
	   private static boolean validateNotNull(String param)
		{
			if(param==null || param.isEmpty()) {
				return false;
			}
			else {
				return true;
			}
		}

}

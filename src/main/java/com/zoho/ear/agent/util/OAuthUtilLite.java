package com.zoho.ear.agent.util;

import com.zoho.conf.Configuration;
import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.EARException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthUtilLite
	{

		static final Logger LOGGER        = Logger.getLogger(OAuthUtilLite.class.getName());
		/**
		 * Keyed by refresh token. A concurrent map lets getAccessToken read without the class
		 * lock, which guards every write shown here through generateAccessToken.
		 */
		private static Map<String,OAuthToken> tokenMap = new ConcurrentHashMap<>();

		public static String getAccessToken(String refreshToken) throws EARException
			{
				// The comparison is strictly greater. With a creation time of 1000 and a validity
				// V, a call at 1000+V still reuses the token, and a call at 1000+V+1 renews it.
				if(tokenMap==null || !tokenMap.containsKey(refreshToken) || (System.currentTimeMillis()-tokenMap.get(refreshToken).getTokenCreatedTime() > AgentConstants.ACCESS_TOKEN_VALIDITY))
					{
						generateAccessToken(refreshToken);
					}
				// Reached only after generateAccessToken has returned normally, so the entry
				// either was fresh already or was just put. A failed fetch throws before this line
				// and no entry is written.
				return tokenMap.get(refreshToken).getAccessToken();

			}

		private static synchronized void generateAccessToken(String refreshToken) throws EARException
			{
				try
					{
						// Recheck under the lock: a thread that waited here while another thread
						// renewed the same refresh token finds a fresh entry, matches neither
						// branch, and sends no second request.
						if( tokenMap == null || !tokenMap.containsKey(refreshToken))
							{
								// Only the last five characters of the refresh token are logged. A
								// token shorter than five characters makes substring throw
								// StringIndexOutOfBoundsException, which the JSONException catch
								// below does not handle.
								LOGGER.log(Level.INFO,"KMS::::LITE:::Access Token is null:::Creating AccessToken for the first time:::" + refreshToken.substring(refreshToken.length() -5));
								tokenMap.put(refreshToken,new OAuthToken(getAccessTokenFromIAM(refreshToken), System.currentTimeMillis()));
								LOGGER.log(Level.INFO,"KMS::::LITE:::Access Token created for the first time:::");
							}
						else if(System.currentTimeMillis()-tokenMap.get(refreshToken).getTokenCreatedTime() > AgentConstants.ACCESS_TOKEN_VALIDITY)
							{
								LOGGER.log(Level.INFO,"KMS::::Access Token Validity expired::::Regenerating access token::::" + refreshToken.substring(refreshToken.length() -5));
								tokenMap.put(refreshToken,new OAuthToken(getAccessTokenFromIAM(refreshToken),System.currentTimeMillis()));
								LOGGER.log(Level.INFO,"KMS:::LITE::::Access Token Regenerated:::");
							}
					}
				catch(JSONException e)
					{
						LOGGER.log(Level.SEVERE,"::::LITE:::JSONException while generating access token via http call:::", e);
						// JSON errors get the same E002_2 code as a response without access_token,
						// so callers see one code for both kinds of failure.
						throw new EARException(e,"E002_2");
					}
			}

		private static String getAccessTokenFromIAM(String refreshToken) throws JSONException, EARException
			{
				// Body of the OAuth refresh_token grant. The client id and secret come from
				// AgentConfiguration.
				JSONObject params = new JSONObject();
				params.put("refresh_token",refreshToken);
				params.put("client_id",AgentConfiguration.getKMSClientId());
				params.put("client_secret",AgentConfiguration.getKMSClientSecret());
				params.put("grant_type", "refresh_token");
				params.put("redirect_uri", "ear://");
				// getIAMDomain throws E013_2 before any request is made when the host setting is
				// unset.
				JSONObject response = HttpHandler.getHTTPResponse(getIAMDomain()+"/oauth/v2/internal/token", params, "POST",false,refreshToken);
				// A response without access_token is logged in full and turned into EARException
				// E002_2, so no token is cached for it.
				if (response.has("access_token"))
					{
						return response.getString("access_token");
					}
				else
					{
						LOGGER.log(Level.SEVERE,"KMS::::LITE:::Access Token Generation Failed:::Response from IAM has no accesstoken::" + response);
						throw new EARException("E002_2");
					}
			}

		private static String getIAMDomain() throws EARException
			{
				String iamDomain = null;
				LOGGER.log(Level.FINE,"KMS::::Fetching IAM Domain from ZAC Configuration:::");
				iamDomain=Configuration.getString("accounts.internal.domain");
				if (iamDomain != null && !iamDomain.isEmpty())
					{
						iamDomain = "https://" + iamDomain;
						LOGGER.log(Level.FINE, "KMS::::IAM Domain Fetched from ZAC::::::{0}", iamDomain);
					}
				else
					{
						LOGGER.log(Level.INFO,"KMS::::IAM Domain Fetched from ZAC is NULL:::Check configuration.properties File:::{0}",iamDomain);
						throw new EARException("E013_2");
					}
				return iamDomain;
			}

		/**
		 * Same pattern as getIAMDomain, reading encryption.internal.domain and failing with
		 * E013_1.
		 */
		public static String getEARDomain() throws EARException
			{
				String earDomain = null;
				LOGGER.log(Level.FINE,"KMS::::::Fetching KMS Domain from ZAC Configuration:::");
				earDomain=Configuration.getString("encryption.internal.domain");
				if (earDomain != null && !earDomain.isEmpty())
					{
						earDomain = "https://" + earDomain;
						LOGGER.log(Level.FINE, "KMS::::KMS Domain Fetched from ZAC::::::{0}", earDomain);
					}
				else
					{
						LOGGER.log(Level.INFO,"KMS::::KMS Domain Fetched from ZAC is NULL:::Check configuration.properties File:::{0}",earDomain);
						throw new EARException("E013_1");
					}
				return earDomain;
			}

		/**
		 * Same pattern, reading keystore.encryption.internal.domain and failing with E015.
		 */
		public static String getKeyStoreDomain() throws EARException
			{
				String keystoreDomain = null;
				LOGGER.log(Level.FINE,"KMS::::::Fetching KMS KeyStore Domain from ZAC Configuration:::");
				keystoreDomain=Configuration.getString("keystore.encryption.internal.domain");
				if (keystoreDomain != null && !keystoreDomain.isEmpty())
					{
						keystoreDomain = "https://" + keystoreDomain;
						LOGGER.log(Level.FINE, "KMS::::KMS KeyStore Domain Fetched from ZAC::::::{0}", keystoreDomain);
					}
				else
					{
						LOGGER.log(Level.INFO,"KMS::::KMS KeyStore Domain Fetched from ZAC is NULL:::Check configuration.properties File:::{0}",keystoreDomain);
						throw new EARException("E015");
					}
				return keystoreDomain;
			}

	}

/*
 * Holds an access token and its creation time in milliseconds, which OAuthUtilLite compares
 * against the validity period to decide when to renew it.
 */
package com.zoho.ear.agent.util;

public class OAuthToken
	{
		private String accessToken = null;
		private long   tokenCreatedTime;

		protected OAuthToken(String accessToken,long tokenCreatedTime)
			{
				this.accessToken=accessToken;
				this.tokenCreatedTime=tokenCreatedTime;
			}

		protected String getAccessToken()
			{
				return accessToken;
			}

		protected long getTokenCreatedTime()
			{
				return tokenCreatedTime;
			}
		
	}

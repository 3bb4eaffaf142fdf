package com.zoho.ear.jwt;

import java.util.HashMap;
import java.util.Map;

public class JWTConstants
{
	/**
	 * JOSE algorithm names and the Java algorithm names they stand for.
	 */
	public static class AlogrithmHeaders
	{
		private static final Map<String, String> ALGORITHMS = new HashMap<>();

		static
		{
			ALGORITHMS.put("RS256", "SHA256withRSA");
			ALGORITHMS.put("RS384", "SHA384withRSA");
			ALGORITHMS.put("RS512", "SHA512withRSA");
			ALGORITHMS.put("PS256", "SHA256withRSAandMGF1");
			ALGORITHMS.put("PS384", "SHA384withRSAandMGF1");
			ALGORITHMS.put("PS512", "SHA512withRSAandMGF1");
			ALGORITHMS.put("RSA-OAEP-256", "RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING");
			ALGORITHMS.put("A256GCM", "AES/GCM/NoPadding");
		}

		/**
		 * Returns null for a name that is not supported.
		 */
		public static String getAlgorithm (String joseAlgorithm)
		{
			return ALGORITHMS.get(joseAlgorithm);
		}
	}
}

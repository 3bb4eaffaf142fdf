package com.zoho.ear.jwt;

import org.json.JSONObject;

/**
 * The JOSE header of a JWS or JWE token.
 */
public class JWTHeader
{
	private final JSONObject header;

	public JWTHeader (JSONObject header)
	{
		this.header = header;
	}

	/** The "alg" claim: the signature or key-encryption algorithm. */
	public String getAlgorithm ()
	{
		return this.header.optString("alg", null);
	}

	/** The "enc" claim: the content-encryption algorithm of a JWE. */
	public String getEncryptionAlgorithm ()
	{
		return this.header.optString("enc", null);
	}
}

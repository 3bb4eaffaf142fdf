/*
 * Generates a fresh 2048-bit RSA key pair on each call and returns both halves Base64-encoded in a
 * JSON object under "publickey" and "privatekey".
 */
package com.zoho.ear.agent.kmsagent.util;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.json.JSONObject;

public class KMSAgentPEUtil {

	public static JSONObject generateKeyPair() throws Exception {

		int keysize=2048;
		KeyPairGenerator kpGen=KeyPairGenerator.getInstance("RSA");
		kpGen.initialize(keysize);
		KeyPair rsaKeyPair=kpGen.generateKeyPair();

		// With standard JDK providers, getEncoded gives PKCS#8 for the private key and X.509
		// SubjectPublicKeyInfo for the public key; the basic Base64 encoder adds no line breaks.
		String privateKey=Base64.getEncoder().encodeToString(rsaKeyPair.getPrivate().getEncoded());
		String publicKey=Base64.getEncoder().encodeToString(rsaKeyPair.getPublic().getEncoded());

		JSONObject keyPairObject=new JSONObject();
		keyPairObject.put("publickey", publicKey);
		keyPairObject.put("privatekey", privateKey);

		return keyPairObject;
	}

}

/*
 * Stand-in for the security filter's payload-encryption key provider interface
 * (com.adventnet.iam.security.PayloadEncryptionKeyManager): the keys the filter uses to decrypt
 * request payloads and encrypt responses. The filter creates it from a class name.
 */
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public interface PayloadEncryptionKeyManager {

    String getProviderName();

    String storeClientPublicKey(HttpServletRequest request, String spaceId, String keyId, String publicKey, int keyExpiry, JSONObject keyMetaData) throws Exception;

    String getClientPublicKey(HttpServletRequest request, String keyId, JSONObject keyMetaData) throws Exception;

    JSONArray getServerKeyMeta(HttpServletRequest request) throws Exception;

    String getServerPrivateKey(HttpServletRequest request, String keyId, JSONObject keyMetaData) throws Exception;

    String getServerPublicKey(HttpServletRequest request, String keyId, JSONObject keyMetaData) throws Exception;
}

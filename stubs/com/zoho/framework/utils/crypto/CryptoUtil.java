/*
 * Stand-in for the host framework's encryption utility (com.zoho.framework.utils.crypto.CryptoUtil):
 * AES-GCM (EncryptUtil.encryptKey) under a key derived (SHA-256) from the setting "cryptoutil.key"; the
 * output is Base64 of nonce and ciphertext. The stand-in has one key, whatever the key type argument.
 */
package com.zoho.framework.utils.crypto;

import com.zoho.conf.Configuration;
import com.zoho.ear.common.util.EncryptUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    public static String encrypt(String plainText, int keyType) throws Exception {
        return Base64.getEncoder().encodeToString(EncryptUtil.encryptKey(plainText.getBytes(StandardCharsets.UTF_8), key()));
    }

    public static String decrypt(String encrypted, int keyType) throws Exception {
        return new String(EncryptUtil.decryptKey(new ByteArrayInputStream(Base64.getDecoder().decode(encrypted)), key()), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key() throws Exception {
        String key = Configuration.getString("cryptoutil.key");
        if (key == null) {
            throw new IllegalStateException("cryptoutil.key is not set");
        }
        return new SecretKeySpec(EncryptUtil.getHash(key.getBytes(StandardCharsets.UTF_8)), "AES");
    }
}

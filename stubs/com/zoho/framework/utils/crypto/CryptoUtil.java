/*
 * Stand-in for the host framework's encryption utility (com.zoho.framework.utils.crypto.CryptoUtil):
 * AES-GCM under a key derived (SHA-256) from the setting "cryptoutil.key"; the output is Base64 of
 * nonce and ciphertext. The stand-in has one key, whatever the key type argument.
 */
package com.zoho.framework.utils.crypto;

import com.zoho.conf.Configuration;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String encrypt(String plainText, int keyType) throws Exception {
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(nonce);
        byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, nonce).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + cipherText.length).put(nonce).put(cipherText).array());
    }

    public static String decrypt(String encrypted, int keyType) throws Exception {
        byte[] bytes = Base64.getDecoder().decode(encrypted);
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, java.util.Arrays.copyOf(bytes, 12));
        return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, byte[] nonce) throws Exception {
        String key = Configuration.getString("cryptoutil.key");
        if (key == null) {
            throw new IllegalStateException("cryptoutil.key is not set");
        }
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, nonce));
        return cipher;
    }
}

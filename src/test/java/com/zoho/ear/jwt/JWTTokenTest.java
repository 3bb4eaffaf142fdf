/*
 * Tests JWT RSA signing and verification and the decryption of an encrypted token. Setup makes one
 * 2048-bit RSA pair, keeps its public key as base64 and places the base64 PKCS#8 private key in
 * kms.kmslite.privatekey. The two-argument sign is therefore checked against that configured key.
 */
package com.zoho.ear.jwt;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.AEADBadTagException;

import static org.junit.jupiter.api.Assertions.*;

class JWTTokenTest {

    static KeyPair keyPair;
    static String publicKey;

    @BeforeAll
    static void keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        publicKey = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
        System.setProperty("kms.kmslite.privatekey", Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()));
    }

    /**
     * Encodes a JSON segment as unpadded base64url, the JWT segment form.
     */
    static String part(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void signsAndVerifiesWithTheConfiguredKey() throws Exception {
        RSAAlgorithm rsa = RSAAlgorithm.getInstance();
        // For RS256 and PS256, the signatures from the configured key and from the passed private
        // key must both verify against the public key.
        for (String alg : new String[] {"RS256", "PS256"}) {
            String signingInput = part("{\"alg\":\"" + alg + "\",\"typ\":\"JWT\"}") + "." + part("{\"sub\":\"42\"}");
            String signature = rsa.sign(signingInput, JWTConstants.AlogrithmHeaders.getAlgorithm(alg));
            String givenKeySignature = rsa.sign(signingInput, JWTConstants.AlogrithmHeaders.getAlgorithm(alg), keyPair.getPrivate());
            assertTrue(new JWTToken(signingInput + "." + signature).verify(rsa, publicKey), alg);
            assertTrue(new JWTToken(signingInput + "." + givenKeySignature).verify(rsa, publicKey), alg);
            // Replacing the last two characters of the payload segment changes the signed bytes,
            // so the original signature must fail.
            String tampered = signingInput.substring(0, signingInput.length() - 2) + "fQ." + signature;
            assertFalse(new JWTToken(tampered).verify(rsa, publicKey), alg);
        }
    }

    @Test
    void decryptsAnEncryptedToken() throws Exception {
        RSAAlgorithm rsa = RSAAlgorithm.getInstance();
        // The header bytes are passed to aes.encrypt. The random AES key is RSA-OAEP-wrapped with
        // the public key, and the token is joined as header, wrapped key and body.
        String header = part("{\"alg\":\"RSA-OAEP-256\",\"enc\":\"A256GCM\"}");
        AESAlgorithm aes = new AESAlgorithm();
        String body = aes.encrypt("{\"card\":\"4111\"}", "AES/GCM/NoPadding", header.getBytes());
        String encryptedKey = rsa.encryptWithPublicKey(publicKey, aes.getAESKeyBytes(), "RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING");
        String token = header + "." + encryptedKey + "." + body;
        assertEquals("{\"card\":\"4111\"}", new JWTToken(token).decrypt(new AESAlgorithm(), rsa, keyPair.getPrivate()));

        String[] parts = token.split("\\.");
        // In JWE compact form, the fifth part is the GCM tag. Replacing it makes decryption fail
        // with AEADBadTagException, and a token with only two parts is refused with ParseException
        // at construction.
        parts[4] = Base64.getUrlEncoder().encodeToString(new byte[16]);
        assertThrows(AEADBadTagException.class, () -> new JWTToken(String.join(".", parts)).decrypt(new AESAlgorithm(), rsa, keyPair.getPrivate()));
        assertThrows(java.text.ParseException.class, () -> new JWTToken("a.b"));
    }
}

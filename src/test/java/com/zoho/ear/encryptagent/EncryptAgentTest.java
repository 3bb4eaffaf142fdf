/*
 * Runs the agent against the KMS server for one account whose refresh token is registered in
 * setup. Tests cover the configuration read at registration, encryption by key token and by org
 * id, common keys shared between services, HMAC, archiving and deleting keys, the Redis tier, and
 * the error raised when a setting is absent. Because system properties are process-wide, tests
 * that change them restore them in finally blocks.
 */
package com.zoho.ear.encryptagent;

import com.zoho.ear.KMSServerSetup;
import com.zoho.ear.agent.util.KeyManager;
import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.CipherHandler;
import com.zoho.ear.common.util.EARException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

import static org.junit.jupiter.api.Assertions.*;

/** The agent against the KMS server stand-in over HTTPS, with the Redis tier on localhost. */
class EncryptAgentTest {

    static final String RT = "1000.refresh.account-one";
    static EncryptAgent agent;

    @BeforeAll
    static void init() throws Exception {
        // Set before the server starts, so isAuditLogEnabled is expected to be true in
        // initialisesAgainstTheServer.
        System.setProperty("kmsserver.audit.log", "true");
        KMSServerSetup.start();
        // nothing stays in the agent's own cache: every lookup reaches Redis or the server
        AgentConfiguration.configureKeyCache(1000, 0);
        EncryptAgent.setAuthToken(RT);
        agent = EncryptAgent.getInstance();
    }

    @Test
    void initialisesAgainstTheServer() throws Exception {
        // Registering the token must have stored the zaaid, KMS type 1, a Redis master key spec
        // and a Redis user named "kms_" + zaaid. A null token is refused with E000.
        assertNotNull(AgentConfiguration.getZaaid(RT));
        assertEquals(1, AgentConfiguration.getKMSType(RT));
        assertNotNull(AgentConfiguration.getRedisMasterKeySpec(RT));
        assertEquals("kms_" + AgentConfiguration.getZaaid(RT), AgentConfiguration.getRedisCredentials(RT).getString("kms_redis_user"));
        assertTrue(AgentConfiguration.isAuditLogEnabled());
        assertEquals("E000", assertThrows(EARException.class, () -> EncryptAgent.setAuthToken(null)).getErrorCode());
    }

    @Test
    void encryptsByKeyToken() throws Exception {
        // With the last flag true, the same token and text give the same ciphertext; with false,
        // each call differs. Each form decrypts only when the same flag is passed.
        String searchable = agent.encrypt("file-1", "hello", RT, true);
        assertEquals(searchable, agent.encrypt("file-1", "hello", RT, true));
        assertEquals("hello", agent.decrypt("file-1", searchable, RT, true));
        String random = agent.encrypt("file-1", "hello", RT, false);
        assertNotEquals(random, agent.encrypt("file-1", "hello", RT, false));
        assertEquals("hello", agent.decrypt("file-1", random, RT, false));

        // The encrypt overload with the trailing 1 must round-trip through the decrypt overload
        // with the trailing true.
        String expiring = agent.encrypt("file-1", "short lived", RT, false, 1);
        assertEquals("short lived", agent.decrypt("file-1", expiring, RT, false, true));

        // Ciphers taken separately for the same token let the caller encrypt and decrypt raw bytes
        // outside the string methods.
        Cipher encrypt = agent.getEncryptCipher("file-1", RT);
        byte[] bytes = agent.encrypt(encrypt, "streamed".getBytes(StandardCharsets.UTF_8));
        assertEquals("streamed", new String(agent.decrypt(agent.getDecryptCipher("file-1", RT), bytes), StandardCharsets.UTF_8));
    }

    @Test
    void unknownKeyTokenDoesNotDecrypt() {
        // The 32 hex digits form a well-formed 16-byte block, so the failure comes from the token
        // never having a key.
        assertThrows(EARException.class, () -> agent.decrypt("never-encrypted", "00112233445566778899aabbccddeeff", RT, true));
    }

    @Test
    void encryptsByOrg() throws Exception {
        // A long org id selects the org-key overloads, covering the string, byte array and cipher
        // forms.
        String cipherText = agent.encrypt(42L, "org data", RT, false);
        assertEquals("org data", agent.decrypt(42L, cipherText, RT, false));
        byte[] data = {1, 2, 3, 4, 5};
        assertArrayEquals(data, agent.decrypt(42L, agent.encrypt(42L, data, RT), RT));
        assertEquals("org data", new String(agent.decrypt(agent.getDecryptCipher(42L, RT),
                agent.encrypt(agent.getEncryptCipher(42L, RT), "org data".getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8));
    }

    @Test
    void encryptsWithCommonKey() throws Exception {
        // The property lists ConsumerService as a reader of TestService's common key. Encrypting
        // under the unlisted OtherService throws.
        System.setProperty("kmsserver.commonkey.consumers.TestService", "ConsumerService");
        String cipherText = agent.encryptWithCommonKey("shared-1", "TestService", "shared text", false);
        assertEquals("shared text", agent.decryptWithCommonKey("shared-1", "TestService", cipherText, false));
        assertThrows(EARException.class, () -> agent.encryptWithCommonKey("shared-2", "OtherService", "text", true));
        try {
            // another service, with its own refresh token, reads the key as a consumer
            System.setProperty("service.name", "ConsumerService");
            EncryptAgent.setAuthToken("1000.refresh.consumer-service");
            assertEquals("shared text", agent.decryptWithCommonKey("shared-1", "TestService", cipherText, false));
            // OtherService is not in the consumer list, so its decrypt of the same ciphertext must
            // fail.
            System.setProperty("service.name", "OtherService");
            EncryptAgent.setAuthToken("1000.refresh.other-service");
            assertThrows(EARException.class, () -> agent.decryptWithCommonKey("shared-1", "TestService", cipherText, false));
        } finally {
            // The property is set back to TestService so that later tests run as the owning
            // service.
            System.setProperty("service.name", "TestService");
        }
    }

    @Test
    void hmacAndKeys() throws Exception {
        String hash = agent.generateHMACHash("mac-1", "message", RT);
        assertTrue(agent.verifyHMACHash("mac-1", "message", hash, RT));
        assertFalse(agent.verifyHMACHash("mac-1", "massage", hash, RT));
        // The key for mac-1 is expected to be 32 bytes, and the IV fetched for org 7 to be 16
        // bytes.
        JSONObject key = agent.getAESKey("mac-1", 0, RT);
        assertEquals(32, ((byte[]) key.get("key")).length);
        assertEquals(16, ((byte[]) agent.getAESKey(7L, 1, RT).get("iv")).length);
        // mac-1 is valid because generateHMACHash created it, while mac-unknown was never used.
        assertTrue(agent.isKeyTokenValid("mac-1", RT));
        assertFalse(agent.isKeyTokenValid("mac-unknown", RT));
    }

    @Test
    void deletedAndArchivedKeys() throws Exception {
        KeyManager keyManager = KeyManager.getInstance();
        // Each key is archived before it is deleted. Once deleted, the token is invalid and a
        // second delete through the single-token overload throws.
        agent.encrypt("doomed", "x", RT, true);
        assertTrue(agent.isKeyTokenValid("doomed", RT));
        assertTrue(keyManager.archiveKMSKey("doomed", RT));
        assertTrue(keyManager.deleteKMSKey(new JSONArray().put("doomed"), RT));
        assertFalse(agent.isKeyTokenValid("doomed", RT));
        assertThrows(EARException.class, () -> keyManager.deleteKMSKey("doomed", RT));

        // The same archive-then-delete order is applied to the org key of org 77, and the org id
        // -1 is refused with E001_13.
        agent.encrypt(77L, "x", RT, true);
        assertTrue(keyManager.archiveKMSDEK(77L, RT));
        assertTrue(keyManager.deleteKMSDEK(77L, RT));
        assertThrows(EARException.class, () -> keyManager.deleteKMSDEK(77L, RT));
        assertEquals("E001_13", assertThrows(EARException.class, () -> keyManager.deleteKMSDEK(-1L, RT)).getErrorCode());
    }

    @Test
    void redisTierAnswersOnceTheServerWroteTheEntry() throws Exception {
        // The encrypt creates cached-1, and setup disabled the in-process cache. After 5 ms, a
        // lookup with org 0 is expected to report key_fetch_type 2.
        agent.encrypt("cached-1", "x", RT, true);
        Thread.sleep(5);
        JSONObject fetch = new JSONObject();
        CipherHandler.generateCipher("cached-1", 0, RT, "AES/CBC/PKCS5Padding", fetch);
        assertEquals(2, fetch.getInt("key_fetch_type"));
    }

    @Test
    void missingSettingIsReported() {
        // clearProperty returns the previous value, which finally restores. Without the client id,
        // registration fails with E002_9, and its cause carries E013_3.
        String clientId = System.clearProperty("kms.client.id");
        try {
            EARException e = assertThrows(EARException.class, () -> EncryptAgent.setAuthToken("1000.refresh.account-two"));
            assertEquals("E002_9", e.getErrorCode());
            assertEquals("E013_3", ((EARException) e.getCause()).getErrorCode());
        } finally {
            System.setProperty("kms.client.id", clientId);
        }
    }
}

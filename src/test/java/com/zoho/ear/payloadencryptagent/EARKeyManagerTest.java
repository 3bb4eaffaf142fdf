/*
 * Tests EARKeyManager as the payload-encryption key manager that SecurityFilter loads by class
 * name. Setup starts the KMS server, initialises a filter with that class and keeps its key
 * manager. Calls made during a request run through inRequest. @Order runs the client and server
 * key test first, and that test sets the refresh token. The session-key test then runs after it
 * and checks that symmetric keys are stored encrypted in each org's database.
 */
package com.zoho.ear.payloadencryptagent;

import com.adventnet.iam.security.PayloadEncryptionKeyManager;
import com.adventnet.iam.security.SecurityFilter;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.zoho.ear.KMSServerSetup;
import com.zoho.ear.common.util.EARException;
import com.zoho.security.FilterRequests;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;

import static org.junit.jupiter.api.Assertions.*;

/** The payload-encryption keys of the security filter against the KMS keystore stand-in (default mode). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EARKeyManagerTest {

    static final String RT = "1000.refresh.payload-account";
    static SecurityFilter filter;
    static PayloadEncryptionKeyManager keys;

    @BeforeAll
    static void init() throws Exception {
        KMSServerSetup.start();
        filter = new SecurityFilter();
        keys = filter.init(List.of(), List.of(), EARKeyManager.class.getName()).getPayloadEncryptionKeyManager();
    }

    static <T> T inRequest(Callable<T> call) throws Exception {
        // Wraps the call in a filter request to /api/payload with an empty set, so key manager
        // calls see a request context.
        return FilterRequests.run(filter, "/api/payload", Set.of(), call);
    }

    /** A client's RSA public key, as the browser sends it. */
    static String clientKey() throws Exception {
        // Returns a fresh 2048-bit RSA public key as base64 of its X.509 encoding.
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
    }

    /**
     * Proves the two keys form a pair by encrypting "payload" with the X.509 public key and
     * decrypting it with the PKCS#8 private key.
     */
    static void assertPair(String publicKey, String privateKey) throws Exception {
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, rsa.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
        byte[] sealed = cipher.doFinal("payload".getBytes(StandardCharsets.UTF_8));
        cipher.init(Cipher.DECRYPT_MODE, rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))));
        assertEquals("payload", new String(cipher.doFinal(sealed), StandardCharsets.UTF_8));
    }

    @Test
    @Order(1)
    void serverAndClientKeysFromTheKeystore() throws Exception {
        // Before any refresh token is set, an empty token is refused, and storing a client key is
        // refused too, both with E019_19.
        assertEquals("E019_19", assertThrows(EARException.class, () -> EARKeyManager.setEARRefreshToken("")).getErrorCode());
        assertEquals("E019_19", assertThrows(EARException.class,
                () -> inRequest(() -> keys.storeClientPublicKey(null, "TestService", "browser-1", clientKey(), 1, null))).getErrorCode());
        EARKeyManager.setEARRefreshToken(RT);
        assertEquals("EAR_KEY_MANAGER", keys.getProviderName());
        inRequest(() -> {
            JSONArray meta = keys.getServerKeyMeta(null);
            // The first key meta entry is expected to be TestService. The public and private keys
            // for TestService and partner-key must each form a pair.
            assertEquals("TestService", meta.getJSONObject(0).getString("key_id"));
            assertPair(keys.getServerPublicKey(null, "TestService", null), keys.getServerPrivateKey(null, "TestService", null));
            assertPair(keys.getServerPublicKey(null, "partner-key", null), keys.getServerPrivateKey(null, "partner-key", null));

            String browserKey = clientKey();
            // Storing under a service name returns an id starting "KeyId-", and storing under org
            // "5001" also works. Either id returns the stored key.
            String serviceKeyId = keys.storeClientPublicKey(null, "TestService", "browser-1", browserKey, 1, null);
            assertTrue(serviceKeyId.startsWith("KeyId-"));
            assertEquals(browserKey, keys.getClientPublicKey(null, serviceKeyId, null));
            String orgKeyId = keys.storeClientPublicKey(null, "5001", "browser-2", browserKey, 1, null);
            assertEquals(browserKey, keys.getClientPublicKey(null, orgKeyId, null));

            // An expiry of 0 makes the key unreadable 5 ms later (E019_6). A service without keys,
            // OtherService, is refused with E019_20.
            String expired = keys.storeClientPublicKey(null, "5001", "browser-3", browserKey, 0, null);
            Thread.sleep(5);
            assertEquals("E019_6", assertThrows(EARException.class, () -> keys.getClientPublicKey(null, expired, null)).getErrorCode());
            assertEquals("E019_20", assertThrows(EARException.class, () -> keys.storeClientPublicKey(null, "OtherService", "b", browserKey, 1, null)).getErrorCode());
            return null;
        });
        // Both calls are made outside inRequest and report E010_37.
        assertEquals("E010_37", assertThrows(EARException.class, () -> EARKeyManager.generateRequestKeyPair("label")).getErrorCode());
        assertEquals("E010_37", assertThrows(EARException.class, EARKeyManager::deleteExpiredClientPublicKeys).getErrorCode());
    }

    @Test
    @Order(2)
    void sessionKeysWrappedByTheOrgKey() throws Exception {
        // The cast reaches the symmetric-key methods through the EARKeyManager type.
        EARKeyManager manager = (EARKeyManager) keys;
        manager.storeSymmetricKey(null, "9001", "session-1", "shared secret", 1, null);
        assertEquals("shared secret", manager.getSymmetricKey(null, "9001", "session-1", null));
        // The row is read straight from org 9001's database. Decoding as ISO-8859-1 maps each byte
        // to one character, so the plaintext would show up if it were stored unwrapped.
        Persistence db = (Persistence) BeanUtil.lookup("Persistence-NT", "9001");
        Row row = db.get("KmsSessionKeyStore", new Criteria(Column.getColumn("KmsSessionKeyStore", "KEY_ID"), "session-1", 0)).getFirstRow("KmsSessionKeyStore");
        assertFalse(new String(IOUtils.toByteArray((ByteArrayInputStream) row.get("ENCRYPTED_KEY")), StandardCharsets.ISO_8859_1).contains("shared secret"));
        // Storing an existing key id again is refused with E008_17, and reading a deleted key
        // reports E008_15.
        assertEquals("E008_17", assertThrows(EARException.class, () -> manager.storeSymmetricKey(null, "9001", "session-1", "other", 1, null)).getErrorCode());

        manager.deleteSymmetricKey(null, "9001", "session-1", null);
        assertEquals("E008_15", assertThrows(EARException.class, () -> manager.getSymmetricKey(null, "9001", "session-1", null)).getErrorCode());

        // An expiry of -1 stores an already-expired key, which reports E008_14 on read. Storing
        // the same id again with expiry 1 replaces it.
        manager.storeSymmetricKey(null, "9001", "session-2", "old secret", -1, null);
        assertEquals("E008_14", assertThrows(EARException.class, () -> manager.getSymmetricKey(null, "9001", "session-2", null)).getErrorCode());
        manager.storeSymmetricKey(null, "9001", "session-2", "new secret", 1, null);
        assertEquals("new secret", manager.getSymmetricKey(null, "9001", "session-2", null));
        manager.storeSymmetricKey(null, "9001", "session-3", "stale", -1, null);
        // deleteExpiredKeys removes the expired session-3 and keeps session-2. An empty org id is
        // refused with E008_18.
        EARKeyManager.deleteExpiredKeys("9001");
        assertEquals("E008_15", assertThrows(EARException.class, () -> manager.getSymmetricKey(null, "9001", "session-3", null)).getErrorCode());
        assertEquals("new secret", manager.getSymmetricKey(null, "9001", "session-2", null));
        assertEquals("E008_18", assertThrows(EARException.class, () -> manager.getSymmetricKey(null, "", "session-2", null)).getErrorCode());

        // space 1 with key 23 and space 12 with key 3 are two keys
        manager.storeSymmetricKey(null, "1", "23", "space one", 1, null);
        manager.storeSymmetricKey(null, "12", "3", "space twelve", 1, null);
        // "1" with "23" and "12" with "3" both join to "123", so each read must return its own
        // secret.
        assertEquals("space one", manager.getSymmetricKey(null, "1", "23", null));
        assertEquals("space twelve", manager.getSymmetricKey(null, "12", "3", null));
    }
}

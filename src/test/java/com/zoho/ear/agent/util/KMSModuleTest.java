/*
 * Exercises the KMS module path, where per-document keys live in the module's database and are
 * wrapped by org KEKs obtained from the KMS server. Setup turns on audit logging, starts the
 * server, switches off the agent's in-process caching and starts a web server for the consumer
 * test. Most tests go through crypt, which builds an AES/CTR cipher for a key token and org id. In
 * these tests mode 1 encrypts and creates a new token's key, and mode 0 decrypts by looking the
 * key up. The tests cover offsets, bulk fetch, deletion, KEK archive and delete, the remote Redis
 * tier, migration between orgs and a consumer that fetches keys over HTTP.
 */
package com.zoho.ear.agent.util;

import com.zoho.ear.KMSServerSetup;
import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.CipherHandler;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.RandomGenerator;
import com.zoho.logs.logclient.v2.LogAPI;
import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import redis.clients.jedis.Jedis;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

import static org.junit.jupiter.api.Assertions.*;

/** The KMS module: module keys in the module's own database, wrapped by KEKs from the KMS server stand-in. */
class KMSModuleTest {

    static final String OWNER = "1000.refresh.module-owner";
    static final String CONSUMER = "1000.refresh.module-consumer";
    static final String CTR = "AES/CTR/NoPadding";
    static Server web;

    @BeforeAll
    static void init() throws Exception {
        // unknownModuleKeyIsRefusedAndAudited relies on this setting to find an earaudit record
        // for the refused lookup.
        System.setProperty("kmsserver.audit.log", "true");
        KMSServerSetup.start();
        // nothing stays in the agent's own caches: every lookup reaches Redis, the database or a server
        AgentConfiguration.configureKeyCache(1000, 0);
        // Port 0 lets the server choose a free port, and consumerGetsModuleKeysFromTheServlet
        // reads the actual port back from web.getURI().
        web = host.WebServer.start(0, "src/main/webapp");
    }

    @AfterAll
    static void stop() throws Exception {
        web.stop();
    }

    /**
     * Runs the data through a single doFinal. CTR has no padding, so the output is as long as the
     * input, and the same IV with mode 0 turns the ciphertext back into the plaintext byte for
     * byte.
     */
    static byte[] crypt(String keyToken, String orgId, int mode, byte[] iv, byte[] data, String refreshToken) throws Exception {
        Cipher cipher = CipherHandler.generateCipher(keyToken, orgId, mode, refreshToken, iv, CTR, new JSONObject());
        return cipher.doFinal(data);
    }

    @Test
    void moduleKeysByOrgScopeAndOffset() throws Exception {
        byte[] iv = RandomGenerator.getAESIV();
        // The text is 47 bytes, which spans three 16-byte CTR blocks. The offsets 20 and 33 below
        // therefore start partway into the second and third blocks.
        byte[] plain = "module data that spans more than two AES blocks".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = crypt("doc-1", "5001", 1, iv, plain, OWNER);
        assertArrayEquals(plain, crypt("doc-1", "5001", 0, iv, encrypted, OWNER));
        // The org's partition id is expected to be positive once its first module key exists.
        assertTrue(KeyManagementDBUtil.getKMSPartitionId("5001") > 0);

        // The offset 20 gives a decrypt cipher positioned at byte 20 of the stream. Decrypting
        // only bytes 20..46 of the ciphertext must then give bytes 20..46 of the plaintext.
        Cipher fromOffset = CipherHandler.generateCipher("doc-1", "5001", 0, OWNER, iv, 20, CTR, new JSONObject());
        assertArrayEquals(Arrays.copyOfRange(plain, 20, plain.length), fromOffset.doFinal(Arrays.copyOfRange(encrypted, 20, encrypted.length)));

        // A long org id (9001L) selects the other generateCipher overload, and the round trip and
        // the offset check, here at 33, are repeated for it.
        Cipher scoped = CipherHandler.generateCipher("doc-2", 9001L, 1, OWNER, iv, CTR, new JSONObject());
        byte[] scopedData = scoped.doFinal(plain);
        assertArrayEquals(plain, CipherHandler.generateCipher("doc-2", 9001L, 0, OWNER, iv, CTR, new JSONObject()).doFinal(scopedData));
        Cipher scopedOffset = CipherHandler.generateCipher("doc-2", 9001L, 0, OWNER, iv, 33, CTR, new JSONObject());
        assertArrayEquals(Arrays.copyOfRange(plain, 33, plain.length), scopedOffset.doFinal(Arrays.copyOfRange(scopedData, 33, scopedData.length)));

        // A bulk fetch with one known and one unknown token does not throw. The later single
        // lookup of doc-1 is expected to report key_fetch_type 111.
        KeyManagementCache.getBulkKMSModuleDEK("5001", List.of("doc-1", "doc-unknown"), OWNER);
        assertEquals(111, KeyManagementCache.getKMSModuleDEK("doc-1", "5001", 0, OWNER).getInt("key_fetch_type"));
        // An empty token list is refused with E001_1.
        assertEquals("E001_1", assertThrows(EARException.class, () -> KeyManagementCache.getBulkKMSModuleDEK("5001", List.of(), OWNER)).getErrorCode());
    }

    @Test
    void unknownModuleKeyIsRefusedAndAudited() throws Exception {
        AgentConfiguration.getZaaid(OWNER);
        EARException e = assertThrows(EARException.class, () -> crypt("doc-none", "5001", 0, new byte[16], new byte[4], OWNER));
        assertEquals("E001_1", e.getErrorCode());
        // The refused lookup must leave an earaudit record whose key_id is the requested token.
        assertTrue(LogAPI.getRecords("earaudit").stream().anyMatch(r -> "doc-none".equals(r.get("key_id"))));
    }

    @Test
    void deletedModuleKeyIsGone() throws Exception {
        byte[] iv = new byte[16];
        // Encrypting first creates doc-3 in org 5002 so there is a key to delete. After the
        // delete, decryption fails and a second delete reports E008_11.
        crypt("doc-3", "5002", 1, iv, new byte[4], OWNER);
        KeyManager.getInstance().deleteKMSModuleDEK("doc-3", "5002", OWNER);
        assertThrows(EARException.class, () -> crypt("doc-3", "5002", 0, iv, new byte[4], OWNER));
        assertEquals("E008_11", assertThrows(EARException.class, () -> KeyManager.getInstance().deleteKMSModuleDEK("doc-3", "5002", OWNER)).getErrorCode());
    }

    @Test
    void orgKeyEncryptionKeysArchivedAndDeleted() throws Exception {
        // The encryption gives org 5004 key material whose KEK is archived and then deleted. A
        // repeated delete reports E001_17, and passing the account's own zaaid as the org id is
        // refused with E001_13.
        crypt("doc-7", "5004", 1, new byte[16], new byte[4], OWNER);
        KeyManager keyManager = KeyManager.getInstance();
        assertTrue(keyManager.archiveKMSKEK("5004", OWNER));
        assertTrue(keyManager.deleteKMSKEK("5004", OWNER));
        assertEquals("E001_17", assertThrows(EARException.class, () -> keyManager.deleteKMSKEK("5004", OWNER)).getErrorCode());
        assertEquals("E001_13", assertThrows(EARException.class, () -> keyManager.deleteKMSKEK(AgentConfiguration.getZaaid(OWNER), OWNER)).getErrorCode());
    }

    @Test
    void remoteModuleRedis() throws Exception {
        // After this call the encrypt must leave an entry in Redis database 1 under "ze" + org id
        // + key token, here "ze5003doc-4".
        AgentConfiguration.setRemoteRedisHost("localhost", 6379, OWNER);
        byte[] iv = new byte[16];
        byte[] encrypted = crypt("doc-4", "5003", 1, iv, "cached".getBytes(StandardCharsets.UTF_8), OWNER);
        try (Jedis jedis = new Jedis("localhost", 6379)) {
            jedis.select(1);
            assertTrue(jedis.exists("ze5003doc-4"));
        }
        Thread.sleep(5);
        // After the 5 ms pause, the lookup of doc-4 is expected to report key_fetch_type 222, and
        // decryption still returns the original text.
        assertEquals(222, KeyManagementCache.getKMSModuleDEK("doc-4", "5003", 0, OWNER).getInt("key_fetch_type"));
        assertEquals("cached", new String(crypt("doc-4", "5003", 0, iv, encrypted, OWNER), StandardCharsets.UTF_8));
    }

    @Test
    void migratedKeyStillDecrypts() throws Exception {
        byte[] iv = new byte[16];
        byte[] encrypted = crypt("doc-5", "6001", 1, iv, "moving".getBytes(StandardCharsets.UTF_8), OWNER);
        // Data encrypted under org 6001 must decrypt with org id 6002 after the migration.
        // Migrating a token that was never created reports E009_4.
        MigrationHandler.migrateModuleKey("doc-5", "6001", "6002", OWNER);
        assertEquals("moving", new String(crypt("doc-5", "6002", 0, iv, encrypted, OWNER), StandardCharsets.UTF_8));
        assertEquals("E009_4", assertThrows(EARException.class, () -> MigrationHandler.migrateModuleKey("doc-none", "6001", "6002", OWNER)).getErrorCode());
    }

    @Test
    void consumerGetsModuleKeysFromTheServlet() throws Exception {
        byte[] iv = new byte[16];
        byte[] encrypted = crypt("doc-6", "7001", 1, iv, "served".getBytes(StandardCharsets.UTF_8), OWNER);
        // The consumer account stops using the local KMS and instead asks the module servlet at
        // the web server's actual port.
        AgentConfiguration.setLocalKMSFlag(false, CONSUMER);
        AgentConfiguration.setRemoteKMSModuleURL("http://localhost:" + web.getURI().getPort(), CONSUMER);
        // the module owner's start-up step has not run: the servlet answers failed
        EARException e = assertThrows(EARException.class, () -> crypt("doc-6", "7001", 0, iv, encrypted, CONSUMER));
        assertEquals("E001_1", e.getErrorCode());
        // After the owner's refresh token is registered as the module token, the same consumer
        // request that failed above succeeds.
        AgentConfiguration.setKMSModuleRefreshToken(OWNER);
        assertEquals("served", new String(crypt("doc-6", "7001", 0, iv, encrypted, CONSUMER), StandardCharsets.UTF_8));
        // The key token holds a space, '+', '&' and '=', all special in URL query strings. Getting
        // "named" back through the consumer shows the token reached the servlet unchanged.
        byte[] reserved = crypt("doc 6+final&v=2", "7001", 1, iv, "named".getBytes(StandardCharsets.UTF_8), OWNER);
        Thread.sleep(5);
        assertEquals("named", new String(crypt("doc 6+final&v=2", "7001", 0, iv, reserved, CONSUMER), StandardCharsets.UTF_8));
    }
}

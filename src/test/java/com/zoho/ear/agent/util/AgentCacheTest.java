/*
 * Checks that the agent's in-process key cache keeps apart two accounts whose refresh tokens are
 * both registered in one process. Setup starts the KMS server and registers both tokens before
 * taking the agent singleton, so one agent serves both accounts. The tests then set each account's
 * zaaid and compare ciphertexts, keys and key-token hashes across repeated lookups.
 */
package com.zoho.ear.agent.util;

import com.zoho.ear.KMSServerSetup;
import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.CipherHandler;
import com.zoho.ear.encryptagent.EncryptAgent;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/** The agent's own key cache, shared by every account of the process, against the KMS server stand-in. */
class AgentCacheTest {

    static final String ONE = "1000.refresh.cache-account-one";
    static final String TWO = "1000.refresh.cache-account-two";
    static EncryptAgent agent;

    @BeforeAll
    static void init() throws Exception {
        KMSServerSetup.start();
        // Both tokens are registered before getInstance, and each call below picks its account by
        // passing ONE or TWO.
        EncryptAgent.setAuthToken(ONE);
        EncryptAgent.setAuthToken(TWO);
        agent = EncryptAgent.getInstance();
    }

    @Test
    void accountsWhoseIdsJoinAlikeKeepTheirOwnKeys() throws Exception {
        // account 1 with org 23 and account 12 with org 3
        AgentConfiguration.updateZaaid(ONE, "1");
        AgentConfiguration.updateZaaid(TWO, "12");
        // Both pairs join to "123" ("1"+"23" and "12"+"3"), so equal ciphertexts or keys here
        // would show that both accounts were served from one cache entry.
        assertNotEquals(agent.encrypt(23L, "same text", ONE, true), agent.encrypt(3L, "same text", TWO, true));
        assertFalse(Arrays.equals((byte[]) agent.getAESKey(23L, 1, ONE).get("key"), (byte[]) agent.getAESKey(3L, 1, TWO).get("key")));
    }

    @Test
    void cacheHitAnswersTheSameKeyTokenHash() throws Exception {
        JSONObject fromServer = new JSONObject();
        // The first call fills the cache, and the identical second call is expected to report
        // key_fetch_type 1 and the same keytoken_hash.
        CipherHandler.generateCipher("hashed-1", 1, ONE, "AES/CBC/PKCS5Padding", fromServer);
        JSONObject fromCache = new JSONObject();
        CipherHandler.generateCipher("hashed-1", 1, ONE, "AES/CBC/PKCS5Padding", fromCache);
        assertEquals(1, fromCache.getInt("key_fetch_type"));
        assertEquals(fromServer.getString("keytoken_hash"), fromCache.getString("keytoken_hash"));
    }
}

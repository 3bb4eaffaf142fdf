/*
 * Runs the agent in standalone mode, with master keys from TestMasterKey and null refresh tokens.
 * Setup sets the mode and the master interface class before taking the agent instance. Tests cover
 * key-token encryption, refusal of unknown tokens and tampered text, refusal of a server-only
 * call, bcrypt hashing and encryption with a key supplied by the caller.
 */
package com.zoho.ear.encryptagent;

import com.zoho.ear.TestMasterKey;
import com.zoho.ear.agent.kmsagent.util.KMSAgentConfiguration;
import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.EARException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Base64;

import static org.junit.jupiter.api.Assertions.*;

class StandaloneEncryptAgentTest {

    static EncryptAgent agent;

    @BeforeAll
    static void standalone() throws Exception {
        AgentConfiguration.setStandAloneMode(true);
        KMSAgentConfiguration.setKMSMasterInterfaceClass(TestMasterKey.class.getName());
        agent = EncryptAgent.getInstance();
    }

    @Test
    void encryptsAndDecryptsByKeyToken() throws Exception {
        // Standalone calls pass null as the refresh token.
        String searchable = agent.encrypt("customer-42", "4111 1111 1111 1111", null, true);
        assertEquals(searchable, agent.encrypt("customer-42", "4111 1111 1111 1111", null, true));
        assertEquals("4111 1111 1111 1111", agent.decrypt("customer-42", searchable, null, true));

        String random = agent.encrypt("customer-42", "secret", null, false);
        assertNotEquals(random, agent.encrypt("customer-42", "secret", null, false));
        assertEquals("secret", agent.decrypt("customer-42", random, null, false));
    }

    @Test
    void unknownKeyTokenAndTamperedTextDoNotDecrypt() throws Exception {
        String cipherText = agent.encrypt("customer-43", "secret", null, true);
        assertThrows(EARException.class, () -> agent.decrypt("never-used", cipherText, null, true));
        // The last two hex characters become "ff" if they were "00" and "00" otherwise, so the
        // final byte always changes. The decrypt then either throws or must not return "secret".
        String tampered = cipherText.substring(0, cipherText.length() - 2) + (cipherText.endsWith("00") ? "ff" : "00");
        try {
            assertNotEquals("secret", agent.decrypt("customer-43", tampered, null, true));
        } catch (EARException expected) {
            // a broken padding is refused
        }
    }

    @Test
    void serverOnlyCallsAreRefusedInStandaloneMode() {
        // Passing a refresh token to getEncryptCipher in standalone mode is refused with E010_13.
        EARException e = assertThrows(EARException.class, () -> agent.getEncryptCipher("customer-42", "rt"));
        assertEquals("E010_13", e.getErrorCode());
    }

    @Test
    void hashesWithBcrypt() throws Exception {
        // With 4 rounds, the hash carries the bcrypt cost field "04" in its "$2a$04$" prefix. A
        // value of 3 is refused with E004_3.
        EncryptAgent.setHashRounds(4);
        String hash = EncryptAgent.getHash("p@ss");
        assertTrue(hash.startsWith("$2a$04$"));
        assertTrue(EncryptAgent.verifyHash("p@ss", hash));
        assertFalse(EncryptAgent.verifyHash("pass", hash));
        assertEquals("E004_3", assertThrows(EARException.class, () -> EncryptAgent.setHashRounds(3)).getErrorCode());
    }

    @Test
    void encryptsWithCallerSuppliedKey() throws Exception {
        // A base64 32-byte key gives a different ciphertext on each call that still decrypts. A
        // 16-byte key is refused with E011_1 in both directions.
        String key = Base64.getEncoder().encodeToString(new byte[32]);
        String cipherText = agent.encrypt(key, "hello");
        assertNotEquals(cipherText, agent.encrypt(key, "hello"));
        assertEquals("hello", agent.decrypt(key, cipherText));
        String shortKey = Base64.getEncoder().encodeToString(new byte[16]);
        assertEquals("E011_1", assertThrows(EARException.class, () -> agent.encrypt(shortKey, "hello")).getErrorCode());
        assertEquals("E011_1", assertThrows(EARException.class, () -> agent.decrypt(shortKey, cipherText)).getErrorCode());
    }
}

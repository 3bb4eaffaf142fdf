/*
 * Exercises the payload-encryption key manager that SecurityFilter.init builds when the agent runs
 * in standalone mode, with keys kept in the local database. One setup step builds the filter once,
 * and both tests use the key manager it returns. The key-manager calls on server and client keys
 * run inside a request passed through the filter by FilterRequests. The expiry sweep and the
 * lookups after it run outside any request.
 */
package com.zoho.ear.payloadencryptagent;

import com.adventnet.iam.security.PayloadEncryptionKeyManager;
import com.adventnet.iam.security.SecurityFilter;
import com.zoho.ear.TestMasterKey;
import com.zoho.ear.agent.kmsagent.util.KMSAgentConfiguration;
import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.EARException;
import com.zoho.security.FilterRequests;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** The payload-encryption keys kept in the local database (standalone mode). */
class StandalonePayloadKeysTest {

    static SecurityFilter filter;
    static PayloadEncryptionKeyManager keys;

    @BeforeAll
    static void standalone() throws Exception {
        // Standalone mode and the master-key class are set before the filter is built, because
        // init is given the EARKeyManager class name and returns the key manager every test uses.
        AgentConfiguration.setStandAloneMode(true);
        KMSAgentConfiguration.setKMSMasterInterfaceClass(TestMasterKey.class.getName());
        filter = new SecurityFilter();
        keys = filter.init(List.of(), List.of(), EARKeyManager.class.getName()).getPayloadEncryptionKeyManager();
    }

    @Test
    void requestKeyPairAndClientKeys() throws Exception {
        EARKeyManager.generateRequestKeyPair("web-1");
        // A second key pair for the same name "web-1" is refused with code E020_9 rather than
        // replacing the first.
        assertEquals("E020_9", assertThrows(EARException.class, () -> EARKeyManager.generateRequestKeyPair("web-1")).getErrorCode());
        String browserKey = EARKeyManagerTest.clientKey();
        FilterRequests.run(filter, "/api/payload", Set.of(), () -> {
            EARKeyManagerTest.assertPair(keys.getServerPublicKey(null, "web-1", null), keys.getServerPrivateKey(null, "web-1", null));
            // The stored id is "KeyId-" followed by the client name, so "browser1" yields
            // "KeyId-browser1".
            assertEquals("KeyId-browser1", keys.storeClientPublicKey(null, "1", "browser1", browserKey, 1, null));
            assertEquals("KeyId-browser2", keys.storeClientPublicKey(null, "1", "browser2", browserKey, -48, null));
            assertEquals(browserKey, keys.getClientPublicKey(null, "KeyId-browser1", null));
            assertEquals(browserKey, keys.getClientPublicKey(null, keys.storeClientPublicKey(null, "1", "browser-3", browserKey, 1, null), null));
            // Only the returned id works as a lookup key: the bare client name "browser1" is
            // refused with E020_10.
            assertEquals("E020_10", assertThrows(EARException.class, () -> keys.getClientPublicKey(null, "browser1", null)).getErrorCode());
            return null;
        });
        // The sweep removes the key stored with -48 and keeps the one stored with 1, so browser2
        // now fails with E020_7 while browser1 still resolves.
        EARKeyManager.deleteExpiredClientPublicKeys();
        assertEquals(browserKey, keys.getClientPublicKey(null, "KeyId-browser1", null));
        assertEquals("E020_7", assertThrows(EARException.class, () -> keys.getClientPublicKey(null, "KeyId-browser2", null)).getErrorCode());
    }

    @Test
    void cloudCallsAreRefused() {
        assertEquals("E010_13", assertThrows(EARException.class, () -> EARKeyManager.setEARRefreshToken("1000.refresh.token")).getErrorCode());
        // The cast passes because the manager returned from init is an EARKeyManager, and in
        // standalone mode its symmetric-key call is refused like the refresh-token call.
        assertEquals("E010_13", assertThrows(EARException.class, () -> ((EARKeyManager) keys).getSymmetricKey(null, "1", "k", null)).getErrorCode());
    }
}

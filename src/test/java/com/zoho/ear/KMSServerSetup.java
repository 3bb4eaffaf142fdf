/*
 * Starts one local KMS server per JVM and points the relevant system properties and the JVM trust
 * store at it; tests call start before they use the agent.
 */
package com.zoho.ear;

import kmsserver.KMSServer;
import localhttps.LocalHttps;

import java.nio.file.Files;
import java.nio.file.Path;

/** Starts the KMS server stand-in on a free local port and points this JVM's settings at it. */
public class KMSServerSetup {

    private static KMSServer server;

    public static synchronized KMSServer start() throws Exception {
        // Only the first call configures anything; later calls return the same server.
        if (server == null) {
            // Client credentials, signature key, service name, refresh token and Redis endpoints
            // are set as system properties before the server starts.
            System.setProperty("kms.client.id", "1000.agent");
            System.setProperty("kms.client.secret", "agent-secret");
            System.setProperty("isc.signature.key", "isc-test-key");
            System.setProperty("service.name", "TestService");
            System.setProperty("kms.common.refreshtoken", "common-refresh-token");
            System.setProperty("kms.db.redis.ip", "localhost");
            System.setProperty("kms.file.redis.ip", "localhost");
            System.setProperty("kms.redis.port", "6379");
            Path trustStore = Files.createTempFile("kms-trust", ".p12");
            // Port 0 lets the server take a free port, which getPort then reports.
            server = new KMSServer(0, trustStore);
            String domain = "localhost:" + server.getPort();
            System.setProperty("encryption.internal.domain", domain);
            System.setProperty("accounts.internal.domain", domain);
            System.setProperty("keystore.encryption.internal.domain", domain);
            // The default trust store is read when the JVM's default SSL context is first built,
            // so these settings must come before any HTTPS call.
            System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(LocalHttps.TRUST_STORE_PASSWORD));
        }
        return server;
    }
}

package com.zoho.me.security.alert.common;

import alertserver.AlertServer;
import com.zoho.me.security.alert.bean.SecurityAlertDataHandler;
import localhttps.LocalHttps;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/** The security alert server stand-in on a free port, a server home, and the product's data handler. */
public class AlertSetup {

    /** The product's data handler: only a request carrying the admin token may change the contact. */
    public static class ProductDataHandler implements SecurityAlertDataHandler {
        public boolean allowUserToUpdate(HttpServletRequest request) {
            // The constant is on the left, so a request with no Authorization header gets false
            // instead of failing.
            return "admin-token".equals(request.getHeader("Authorization"));
        }

        public AlertCommonData getCommanData() {
            // A new AlertCommonData is built on each call, so tests that set contact fields on it
            // do not change what later calls return.
            return new AlertCommonData("TestProduct", () -> new JSONObject().put("modules", "helpdesk"));
        }

        public Properties getProxy() {
            return null;
        }
    }

    static AlertServer server;

    /**
     * Each argument must be a full "key=value" line; each is appended after the data_handler line.
     */
    static Path start(String... properties) throws Exception {
        Path home = Files.createTempDirectory("server");
        Files.createDirectory(home.resolve("conf"));
        StringBuilder config = new StringBuilder("data_handler=" + ProductDataHandler.class.getName() + "\n");
        for (String property : properties) {
            config.append(property).append('\n');
        }
        Files.writeString(home.resolve("conf/security_alert.properties"), config);
        System.setProperty("server.home", home.toString());
        System.setProperty("cryptoutil.key", "test-crypto-key");
        Path trustStore = Files.createTempFile("alert-trust", ".p12");
        // Port 0 lets the server take any free port, and the same trust-store file is handed to it
        // and named as the JVM trust store below.
        server = new AlertServer(0, trustStore);
        // The URL can be set only after the server is created, because getPort gives the port the
        // server actually took.
        System.setProperty("security.alert.url", "https://localhost:" + server.getPort());
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(LocalHttps.TRUST_STORE_PASSWORD));
        return home;
    }
}

/*
 * Stand-in for the security alert server: HTTPS on localhost (LocalHttps). It keeps installations,
 * their contacts, a digest for every address and each address's opt-in status, in memory. An
 * address is "Pending" until its verification link (/v2/verify?digest=..., the link of the e-mail
 * the real server sends) is opened, and "Opt-out" once unsubscribed.
 *
 * Start: java alertserver.AlertServer <port> <trust store file>
 */
package alertserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import localhttps.LocalHttps;

public class AlertServer {

    /** One installation: its primary address and every address with its digest and status. */
    static class Installation {
        String primary;
        String build;
        String version;
        final Map<String, String[]> contacts = new LinkedHashMap<>();
    }

    private final HttpsServer server;
    private final Map<String, Installation> installations = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);

    public AlertServer(int port, Path trustStore) throws Exception {
        server = LocalHttps.create(port, trustStore, "alert");
        handle("/v2/secalt", this::secalt);
        handle("/v2/statuscheck", this::statusCheck);
        handle("/v2/emailstatus", this::emailStatus);
        handle("/v2/primaryupdate", this::primaryUpdate);
        handle("/v1/buildinfoupdate", this::buildInfo);
        handle("/v2/verify", this::verify);
        server.start();
    }

    interface Call {
        JSONObject answer(HttpExchange exchange) throws IOException;
    }

    private void handle(String path, Call call) {
        HttpHandler handler = exchange -> {
            JSONObject answer;
            synchronized (this) {
                answer = call.answer(exchange);
            }
            LocalHttps.respond(exchange, answer.toString(), "application/json");
        };
        server.createContext(path, handler);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds an installation (no installationid) or updates its contact; answers the digests. */
    private JSONObject secalt(HttpExchange exchange) throws IOException {
        JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject contact = request.getJSONObject("forms").getJSONObject("contact");
        String id = request.optString("installationid", null);
        Installation installation = id == null ? null : installations.get(id);
        if (id != null && installation == null) {
            return new JSONObject().put("msg", "Unknown installation " + id);
        }
        if (installation == null) {
            id = String.valueOf(ids.incrementAndGet());
            installation = new Installation();
            installations.put(id, installation);
        }
        installation.primary = contact.getString("primary_email");
        Map<String, String[]> previous = new LinkedHashMap<>(installation.contacts);
        installation.contacts.clear();
        String ccs = contact.optString("cc", "");
        for (String email : (installation.primary + (ccs.isEmpty() ? "" : "," + ccs)).split(",")) {
            String address = email.trim();
            installation.contacts.put(address, previous.getOrDefault(address, new String[] {HexConverterUtil.BASE16_ENCODE(RandomGenerator.getAESIV()), "Pending"}));
        }
        JSONObject digest = new JSONObject();
        installation.contacts.forEach((email, meta) -> digest.put(email, meta[0]));
        return new JSONObject().put("msg", "success").put("installationid", id).put("digest", digest)
                .put("Status", installation.contacts.get(installation.primary)[1]);
    }

    private JSONObject statusCheck(HttpExchange exchange) throws IOException {
        Installation installation = installations.get(LocalHttps.params(exchange).get("ins"));
        JSONObject statuses = new JSONObject();
        if (installation != null) {
            installation.contacts.forEach((email, meta) -> statuses.put(email, new JSONObject().put("Status", meta[1])));
        }
        return statuses;
    }

    private JSONObject emailStatus(HttpExchange exchange) throws IOException {
        Map<String, String> params = LocalHttps.params(exchange);
        Installation installation = installations.get(params.get("installationid"));
        if (installation != null) {
            for (String[] meta : installation.contacts.values()) {
                if (meta[0].equals(params.get("digest"))) {
                    meta[1] = params.get("status");
                    return new JSONObject().put("code", 3000).put("msg", "success");
                }
            }
        }
        return new JSONObject().put("code", 4004).put("msg", "Unknown installation or digest");
    }

    private JSONObject primaryUpdate(HttpExchange exchange) throws IOException {
        Map<String, String> params = LocalHttps.params(exchange);
        Installation installation = installations.get(params.get("installationid"));
        if (installation == null || !installation.contacts.containsKey(params.get("primary")) || !params.get("secondary").equals(installation.primary)) {
            return new JSONObject().put("code", 4004).put("msg", "Unknown installation or address");
        }
        installation.primary = params.get("primary");
        return new JSONObject().put("code", 3000).put("msg", "success");
    }

    private JSONObject buildInfo(HttpExchange exchange) throws IOException {
        Map<String, String> params = LocalHttps.params(exchange);
        Installation installation = installations.get(params.get("ins"));
        if (installation == null) {
            return new JSONObject().put("msg", "Unknown installation");
        }
        installation.build = params.getOrDefault("build", installation.build);
        installation.version = params.getOrDefault("version", installation.version);
        return new JSONObject().put("msg", "ok");
    }

    /** The verification link of an address: it opts the address in. */
    private JSONObject verify(HttpExchange exchange) throws IOException {
        String digest = LocalHttps.params(exchange).get("digest");
        for (Installation installation : installations.values()) {
            for (String[] meta : installation.contacts.values()) {
                if (meta[0].equals(digest)) {
                    meta[1] = "Opt-in";
                    return new JSONObject().put("msg", "verified");
                }
            }
        }
        return new JSONObject().put("msg", "Unknown digest");
    }

    public static void main(String[] args) throws Exception {
        AlertServer server = new AlertServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Security alert server stand-in on https://localhost:" + server.getPort() + ", trust store " + args[1]);
    }
}

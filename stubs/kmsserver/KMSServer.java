/*
 * Stand-in for the KMS server and the IAM token endpoint that the encryption agent calls over HTTPS.
 * It creates, keeps and returns keys per account (refresh token), key token hash, org, partition and
 * common key, in memory; it hands out a Redis master key and Redis credentials per account, creates
 * that Redis user and writes the Redis entries the agent reads (when the setting kms.db.redis.ip
 * names a Redis server). It also keeps the payload-encryption keys of the keystore calls (/kms/pe/...):
 * RSA request key pairs by key id and clients' response public keys with their expiry. It serves HTTPS on localhost (LocalHttps), adding its certificate to the
 * given trust store.
 *
 * Start: java kmsserver.KMSServer <port> <trust store file>
 */
package kmsserver;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import com.zoho.conf.Configuration;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import localhttps.LocalHttps;

import org.json.JSONArray;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;

/**
 * Answers each HTTPS path with JSON. OAuth calls find their Account through an access token from
 * the token endpoint and run under that account's lock, while most SystemAuth-signed keystore
 * calls run under this server's lock. Keys are kept only in these maps, so they are lost when the
 * process ends. When a Redis host is configured, keys answered by getKeyIv, getDEK, getKEK and
 * getcommonkey are also written there, encrypted with the owning account's Redis master key, and
 * the delete calls remove those entries.
 */
public class KMSServer {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A data or key-encryption key with its IV; archived keys still decrypt but no longer encrypt. */
    static class Key {
        final byte[] key = random(32);
        final byte[] iv = random(16);
        int partitionId;
        boolean archived;
    }

    /** One account of the KMS, named by its refresh token. */
    static class Account {
        /**
         * The account id is a random six-digit number (100000 to 999999), so it is different on
         * each run.
         */
        final String zaaid = String.valueOf(100000 + RANDOM.nextInt(900000));
        final byte[] redisMasterKey = random(32);
        final String redisUser = "kms_" + zaaid;
        final String redisPassword = HexConverterUtil.BASE16_ENCODE(random(16));
        final Map<String, Key> tokenKeys = new ConcurrentHashMap<>();
        final Map<String, Key> orgKeys = new ConcurrentHashMap<>();
        final Map<String, Key> orgKeks = new ConcurrentHashMap<>();
        final Map<String, String[]> requestKeys = new ConcurrentHashMap<>();
    }

    private final HttpsServer server;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> accessTokens = new ConcurrentHashMap<>();
    private final Account common = new Account();
    private final Map<String, Key> commonKeys = new ConcurrentHashMap<>();
    private final Map<String, String[]> requestKeys = new ConcurrentHashMap<>();
    private final Map<String, Object[]> responseKeys = new ConcurrentHashMap<>();
    private int responseKeyIds = 0;
    /**
     * Partition ids start at 1, so a Key whose partitionId is 0 has not been given one yet.
     */
    private int partitions = 0;

    public KMSServer(int port, Path trustStore) throws Exception {
        server = LocalHttps.create(port, trustStore, "kms");
        server.createContext("/oauth/v2/internal/token", exchange -> respond(exchange, token(exchange)));
        route("/kms/initagent", (account, p) -> initAgent(account));
        route("/getKeyIv", (account, p) -> keyIv(account.tokenKeys, p.get("keytoken"), p, "ze" + account.zaaid + p.get("keytoken"), account));
        route("/isTokenPresent", (account, p) -> new JSONObject().put("isEncrypted", account.tokenKeys.containsKey(p.get("keytoken"))));
        route("/kms/getDEK", (account, p) -> keyIv(account.orgKeys, p.get("org_id"), p, "zdek" + account.zaaid + p.get("org_id"), account));
        route("/kms/getKEK", this::getKEK);
        route("/kms/addKEK", this::addKEK);
        route("/kms/deleteKeyIv", (account, p) -> tokenList(account, p, true));
        route("/kms/archiveKeyIv", (account, p) -> tokenList(account, p, false));
        route("/kms/deleteDEK", (account, p) -> remove(account, account.orgKeys, p.get("org_id"), "zdek" + account.zaaid + p.get("org_id"), true));
        route("/kms/archiveDEK", (account, p) -> remove(account, account.orgKeys, p.get("org_id"), null, false));
        route("/kms/deleteKEK", (account, p) -> remove(account, account.orgKeks, p.get("org_id"), "zkek" + account.zaaid + p.get("org_id"), true));
        route("/kms/archiveKEK", (account, p) -> remove(account, account.orgKeks, p.get("org_id"), null, false));
        server.createContext("/kms/getcommonkey", exchange -> respond(exchange, commonKey(exchange)));
        systemRoute("/kms/pe/requestkeymeta", p -> serverKeyMeta());
        systemRoute("/kms/pe/requestpublickey", p -> requestKey(requestKeys, p.get("key_id"), 0));
        systemRoute("/kms/pe/requestprivatekey", p -> requestKey(requestKeys, p.get("key_id"), 1));
        systemRoute("/kms/pe/responsepublickey", p -> responseKey(p, p.get("org_id") + "-"));
        route("/kms/pe/service/requestpublickey", (account, p) -> requestKey(account.requestKeys, "service", 0));
        route("/kms/pe/service/requestprivatekey", (account, p) -> requestKey(account.requestKeys, "service", 1));
        route("/kms/pe/service/responsepublickey", (account, p) -> responseKey(p, "KeyId-"));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Registers a call that needs an OAuth access token; the handler answers for its account. */
    void route(String path, BiFunction<Account, Map<String, String>, JSONObject> handler) {
        server.createContext(path, exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // An access token from the token endpoint stays usable for the life of the process;
            // the expires_in of 3600 is not checked anywhere here.
            Account account = authorization == null ? null : accessTokens.get(authorization.replace("Zoho-oauthtoken ", ""));
            if (account == null) {
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
                return;
            }
            JSONObject answer;
            synchronized (account) {
                answer = handler.apply(account, params(exchange));
            }
            respond(exchange, answer);
        });
    }

    private JSONObject token(HttpExchange exchange) throws IOException {
        Map<String, String> p = params(exchange);
        if (verifySystemAuth(exchange) == null || p.get("refresh_token") == null
                || !p.getOrDefault("client_id", "").equals(Configuration.getString("kms.client.id"))
                || !p.getOrDefault("client_secret", "").equals(Configuration.getString("kms.client.secret"))) {
            return new JSONObject().put("error", "invalid_client");
        }
        // Any refresh token is accepted, and an unknown one gets a new account with empty key
        // maps.
        Account account = accounts.computeIfAbsent(p.get("refresh_token"), rt -> new Account());
        String accessToken = HexConverterUtil.BASE16_ENCODE(random(20));
        accessTokens.put(accessToken, account);
        return new JSONObject().put("access_token", accessToken).put("expires_in", 3600);
    }

    private JSONObject initAgent(Account account) {
        JSONObject answer = success()
                .put("zaaid", account.zaaid)
                .put("commonzaaid", common.zaaid)
                .put("redismasterkey", HexConverterUtil.BASE16_ENCODE(account.redisMasterKey))
                .put("kms_type", 1)
                .put("commonredismasterkey", HexConverterUtil.BASE16_ENCODE(common.redisMasterKey))
                .put("common_kms_type", 1)
                .put("commonkey_check", true)
                .put("kms_audit_log", Boolean.parseBoolean(Configuration.getString("kmsserver.audit.log")));
        try (Jedis jedis = redis()) {
            if (jedis != null) {
                // Resets the account's Redis user and grants it every command on every key.
                jedis.aclSetUser(account.redisUser, "reset", "on", ">" + account.redisPassword, "~*", "+@all");
                answer.put("kms_redis_user", account.redisUser).put("kms_redis_password", account.redisPassword);
            }
        }
        return answer;
    }

    /** Answers the key of id from keys, creating it on an encrypt request (operation 1). */
    private JSONObject keyIv(Map<String, Key> keys, String id, Map<String, String> p, String redisKey, Account account) {
        Key key = keys.get(id);
        boolean encrypt = "1".equals(p.get("operation"));
        if (key == null && encrypt) {
            key = new Key();
            keys.put(id, key);
        }
        if (key == null) {
            return failed("No key present for " + id);
        }
        if (key.archived && encrypt) {
            return failed("Key is archived: " + id);
        }
        writeRedis(redisKey, key, account, null);
        return keyAnswer(key);
    }

    /** The account's own module KEK (org_id is its zaaid), or an org KEK of a known partition. */
    private JSONObject getKEK(Account account, Map<String, String> p) {
        String orgId = p.get("org_id");
        if (orgId.equals(account.zaaid)) {
            Key kek = account.orgKeks.computeIfAbsent(orgId, o -> new Key());
            writeRedis("zkek" + account.zaaid, kek, account, null);
            return keyAnswer(kek);
        }
        Key kek = account.orgKeks.get(orgId);
        // An org KEK is answered only with the partition id that addKEK gave it; the account's own
        // KEK, made here, keeps partition 0.
        if (kek == null || !String.valueOf(kek.partitionId).equals(p.get("partition_id"))) {
            return failed("No KEK for org " + orgId);
        }
        writeRedis("zkek" + account.zaaid + orgId, kek, account, null);
        return keyAnswer(kek);
    }

    private JSONObject addKEK(Account account, Map<String, String> p) {
        // addKEK does not write the KEK to Redis; only a later getKEK does.
        Key kek = account.orgKeks.computeIfAbsent(p.get("org_id"), o -> new Key());
        synchronized (this) {
            if (kek.partitionId == 0) {
                kek.partitionId = ++partitions;
            }
        }
        return keyAnswer(kek).put("partition_id", kek.partitionId);
    }

    /** Deletes or archives the key tokens of keytokenlist; the server keeps them by their hash. */
    private JSONObject tokenList(Account account, Map<String, String> p, boolean delete) {
        JSONArray done = new JSONArray();
        JSONArray inactive = new JSONArray();
        for (Object token : new JSONArray(p.get("keytokenlist"))) {
            String hash = sha256(token.toString());
            Key key = account.tokenKeys.get(hash);
            if (key == null) {
                continue;
            }
            // A token that is already archived is listed as inactive, and under delete it is also
            // listed as done.
            if (key.archived) {
                inactive.put(token);
            }
            if (delete) {
                account.tokenKeys.remove(hash);
                deleteRedis("ze" + account.zaaid + hash);
                done.put(token);
            } else if (!key.archived) {
                key.archived = true;
                done.put(token);
            }
        }
        if (done.isEmpty() && inactive.isEmpty()) {
            return failed("No key present for " + p.get("keytokenlist"));
        }
        return success().put("keytokenlist", done).put("inactive_keytokenlist", inactive);
    }

    private JSONObject remove(Account account, Map<String, Key> keys, String orgId, String redisKey, boolean delete) {
        Key key = keys.get(orgId);
        if (key == null) {
            return failed("No key present for org " + orgId);
        }
        if (delete) {
            keys.remove(orgId);
            deleteRedis(redisKey);
        } else {
            key.archived = true;
        }
        return success();
    }

    /** Registers a keystore call made with the service signature (SystemAuth). */
    void systemRoute(String path, Function<Map<String, String>, JSONObject> handler) {
        server.createContext(path, exchange -> {
            Map<String, String> p = params(exchange);
            JSONObject answer;
            synchronized (this) {
                answer = verifySystemAuth(exchange) != null ? handler.apply(p) : failed("Invalid service signature");
            }
            respond(exchange, answer);
        });
    }

    /** The request (payload) key pairs of the service: its own one is made on first use. */
    private JSONObject serverKeyMeta() {
        requestKey(requestKeys, SecurityFilterProperties.getServiceName(), 0);
        JSONArray meta = new JSONArray();
        requestKeys.keySet().forEach(id -> meta.put(new JSONObject().put("key_id", id).put("algorithm", "RSA").put("key_size", 2048)));
        return success().put("server_key_meta", meta);
    }

    /** Part (0 public, 1 private, Base64 X.509 / PKCS#8) of the RSA request key pair of keyId, made on first use. */
    private static JSONObject requestKey(Map<String, String[]> keys, String keyId, int part) {
        String[] pair = keys.computeIfAbsent(keyId, id -> {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair keyPair = generator.generateKeyPair();
                return new String[] {Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()),
                        Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded())};
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return success().put("key", pair[part]);
    }

    /** Stores a client's response public key (publickey, URL-encoded; expiry in hours) or answers one by key_id. */
    private JSONObject responseKey(Map<String, String> p, String prefix) {
        if (p.containsKey("publickey")) {
            String keyId = prefix + (++responseKeyIds);
            // Example: expiry 2 gives now plus 7,200,000 ms. An expired key stays stored and is
            // refused only when it is read.
            long expiry = System.currentTimeMillis() + Long.parseLong(p.get("expiry")) * 60 * 60 * 1000;
            responseKeys.put(keyId, new Object[] {URLDecoder.decode(p.get("publickey"), StandardCharsets.UTF_8), expiry});
            return success().put("key_id", keyId);
        }
        Object[] key = responseKeys.get(p.get("key_id"));
        if (key == null || (Long) key[1] < System.currentTimeMillis()) {
            return failed("No valid response public key " + p.get("key_id"));
        }
        return success().put("key", key[0]);
    }

    /**
     * A key shared between services: kept per owner and key token, called with the service signature.
     * Only the owner creates it; the owner and its consumers (setting kmsserver.commonkey.consumers.<owner>,
     * service names or "all") read it.
     */
    private JSONObject commonKey(HttpExchange exchange) throws IOException {
        Map<String, String> p = params(exchange);
        String service = verifySystemAuth(exchange);
        if (service == null || !service.equals(p.get("consumer"))) {
            return failed("Invalid service signature");
        }
        String owner = p.get("owner");
        List<String> consumers = Arrays.asList((owner + "," + Objects.toString(Configuration.getString("kmsserver.commonkey.consumers." + owner), "")).split(","));
        String id = owner + "/" + p.get("keytoken");
        Key key = commonKeys.get(id);
        // Only the owner's encrypt request (operation 1) creates the key; a consumer asking first
        // gets a failure.
        if (key == null && "1".equals(p.get("operation")) && owner.equals(service)) {
            key = new Key();
            commonKeys.put(id, key);
        }
        if (key == null || !(consumers.contains(service) || consumers.contains("all"))) {
            return failed("No common key " + id + " for " + service);
        }
        // Common keys are written under the common account's master key, with the owner and its
        // consumers listed in the entry.
        writeRedis("ze" + common.zaaid + p.get("keytoken") + owner, key, common, String.join(",", consumers));
        return keyAnswer(key).put("ZAAID", common.zaaid);
    }

    /** The entry the agent reads: key and IV encrypted with the Redis master key under one GCM nonce. */
    private void writeRedis(String redisKey, Key key, Account account, String consumer) {
        try (Jedis jedis = redis()) {
            if (jedis == null) {
                return;
            }
            byte[] nonce = random(12);
            Map<String, String> entry = new HashMap<>();
            entry.put("key", HexConverterUtil.BASE16_ENCODE(nonce) + HexConverterUtil.BASE16_ENCODE(gcm(account.redisMasterKey, nonce, key.key)));
            entry.put("iv", HexConverterUtil.BASE16_ENCODE(gcm(account.redisMasterKey, nonce, key.iv)));
            if (consumer != null) {
                entry.put("consumer", consumer);
            }
            jedis.hmset(redisKey, entry);
        }
    }

    private void deleteRedis(String redisKey) {
        try (Jedis jedis = redis()) {
            if (jedis != null && redisKey != null) {
                jedis.del(redisKey);
            }
        }
    }

    /** The deployment's Redis (settings kms.db.redis.ip and kms.redis.port), database 1; null when none is set. */
    private static Jedis redis() {
        String host = Configuration.getString("kms.db.redis.ip");
        if (host == null || host.isEmpty()) {
            return null;
        }
        Jedis jedis = new Jedis(host, Integer.parseInt(Configuration.getString("kms.redis.port")));
        jedis.select(1);
        return jedis;
    }

    /** The service that signed the "SystemAuth" header ("<service>-<time>" and its HMAC-SHA256 under isc.signature.key), or null. */
    private static String verifySystemAuth(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String key = Configuration.getString("isc.signature.key");
        if (authorization == null || key == null || !authorization.startsWith("SystemAuth ")) {
            return null;
        }
        String signed = authorization.substring("SystemAuth ".length());
        // Without a dot, last is -1, the substring call throws, and the catch gives null.
        int last = signed.lastIndexOf('.');
        try {
            String expected = EncryptUtil.getHash(signed.substring(0, last), new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            if (last > 0 && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), signed.substring(last + 1).getBytes(StandardCharsets.UTF_8))) {
                // Example: "billing-42.sig" gives "billing". The time after the last '-' is not
                // compared with the clock here.
                return signed.substring(0, signed.lastIndexOf('-', last));
            }
        } catch (Exception e) {
            // not a valid signature
        }
        return null;
    }

    static Map<String, String> params(HttpExchange exchange) throws IOException {
        return LocalHttps.params(exchange);
    }

    static void respond(HttpExchange exchange, JSONObject answer) throws IOException {
        LocalHttps.respond(exchange, answer.toString(), "application/json");
    }

    static JSONObject keyAnswer(Key key) {
        return success().put("key", HexConverterUtil.BASE16_ENCODE(key.key)).put("iv", HexConverterUtil.BASE16_ENCODE(key.iv));
    }

    static JSONObject success() {
        return new JSONObject().put("status", "success");
    }

    static JSONObject failed(String message) {
        return new JSONObject().put("status", "failed").put("err_msg", message);
    }

    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /** The key token's hash, as the agent sends it. */
    static String sha256(String text) {
        try {
            return EncryptUtil.getHash(text);
        } catch (EARException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] gcm(byte[] key, byte[] nonce, byte[] plain) {
        try {
            return EncryptUtil.getCipherInstance(new SecretKeySpec(key, "AES"), new IvParameterSpec(nonce), EncryptUtil.ENCRYPTMODE, "AES/GCM/NoPadding").doFinal(plain);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        KMSServer server = new KMSServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("KMS server stand-in on https://localhost:" + server.getPort() + ", trust store " + args[1]);
    }
}

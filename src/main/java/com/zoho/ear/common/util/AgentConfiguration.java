/*
 * Holds process-wide static settings for the KMS agent: HTTP timeouts, key-cache sizing, and
 * registries keyed by refresh token for remote Redis hosts, local flags, remote module URLs,
 * zaaids, Redis master keys and Redis credentials. Deployment values come from the Configuration
 * properties, and most getters throw EARException when a value is missing or empty. kmsinit fills
 * the zaaid, Redis metadata and credential maps from one server GET, and getZaaid,
 * getRedisMasterKeySpec and getKMSType call it lazily when their map lacks the token. Entries for
 * the common key sit under the token "-1" and are written only as a side effect of initialising
 * some other token.
 */
package com.zoho.ear.common.util;

import com.zoho.conf.Configuration;
import com.zoho.ear.agent.util.HttpHandler;
import com.zoho.ear.agent.util.KMSRedisUtil;
import com.zoho.ear.agent.util.OAuthUtilLite;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * KMS Agent Configurations
 *
 */
public class AgentConfiguration {

    static final Logger LOGGER = Logger.getLogger(AgentConfiguration.class.getName());

    /**
     * Default 1000, replaced by configureKeyCache.
     */
    public static int maxEntries = 1000;

    /**
     * No method in this class changes this value.
     */
    public static int evictionBatchSize = 100;

    /**
     * 12 * 60 * 60 * 1000 = 43,200,000, which still fits in an int; configureKeyCache replaces it
     * with its validity argument.
     */
    public static int cacheValidity = 12 * 60 * 60 * 1000;

    /**
     * 5 * 1000 = 5000 here and 60 * 1000 = 60000 for readTimeOut; the two setters below replace
     * them.
     */
    public static int connectionTimeOut = 5 * 1000;

    public static int readTimeOut = 60 * 1000;

    /**
     * Token to zaaid, written by kmsinit and updateZaaid; "-1" holds the commonzaaid from the
     * latest successful init.
     */
    private static Map<String, String> zaaidMap = new ConcurrentHashMap<>();

    /**
     * Each value holds a SecretKeySpec under "redismasterkey" and an int under "kms_type".
     */
    private static Map<String, JSONObject> redisMetaMap = new ConcurrentHashMap<>();

    /**
     * Each value holds "redishost" and "redisport", plus "kms_redis_user" and "kms_redis_password"
     * when set through the authenticated setter.
     */
    private static Map<String, JSONObject> remoteRedisHostMap = new HashMap<>();

    /**
     * A token missing here reads as true in getLocalKMSFlag.
     */
    private static Map<String, Boolean> localKMSMap = new HashMap<>();

    private static Map<String, String> kmsModuleRemoteURLMap = new HashMap<>();

    /**
     * Credentials from the init response, stored under both the token and "-1", so the last init
     * overwrites the "-1" entry.
     */
    private static Map<String, JSONObject> redisAuthMap = new ConcurrentHashMap<>();

    /**
     * Set at most once to a non-null value; later setKMSModuleRefreshToken calls only log.
     */
    private static String kmsModuleRefreshToken = null;

    /**
     * Starts true and is set to false only by the two Redis host getters when the config is empty;
     * nothing here sets it back to true.
     */
    private static boolean useRedis = true;

    /**
     * Default 4; setBCryptHashRounds applies no range check.
     */
    private static int bcryptRounds = 4;
    
    /**
     * Taken from "kms_audit_log" in the init response when present, otherwise it keeps its
     * previous value.
     */
    private static boolean kmsAuditLog = false;
    
    private static boolean checkCommonKey = false;
    
    private static boolean isStandAloneMode = false;

    /**
     * Cleared by disableExceptionOnDecryption; no method here sets it back to true.
     */
    public static boolean throwExceptionOnDecryption = true;

    public static void setConnectionTimeOut(int timeout) {
        connectionTimeOut = timeout;
    }

    public static void setReadTimeOut(int timeout) {
        readTimeOut = timeout;
    }

    /**
     * Changes only maxEntries and cacheValidity; evictionBatchSize keeps its value.
     */
    public static void configureKeyCache(int maxCount, int validity) {
        maxEntries = maxCount;
        cacheValidity = validity;
    }

    public static void disableExceptionOnDecryption() {
        throwExceptionOnDecryption = false;
        LOGGER.log(Level.INFO, "KMS Agent:::Throwing Exception on DBEncryptAgent Decryption diabled:::");
    }

    public static boolean isRedisUsed() {
        return useRedis;
    }

    /**
     * True once a non-null host was stored for this token, whether or not credentials came with
     * it.
     */
    public static boolean isRemoteRedisUsed(String refreshToken) {
        if (remoteRedisHostMap.containsKey(refreshToken)) {
            return true;
        }
        return false;
    }

    /**
     * True only for entries holding both credential keys, which only
     * setRemoteRedisHostWithAuthentication writes.
     */
    public static boolean isRemoteRedisAuthEnabled(String refreshToken) {
        if (remoteRedisHostMap.containsKey(refreshToken)) {
            JSONObject redisConf = remoteRedisHostMap.get(refreshToken);
            if (redisConf.has("kms_redis_user") && redisConf.has("kms_redis_password")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null token throws E008_8 before anything is stored. A null host stores nothing and leaves
     * any earlier entry for the token, but the pool is still requested.
     */
    public static void setRemoteRedisHost(String redisHost, int redisPort, String refreshToken) throws EARException {
        try {
            if (refreshToken == null) {
                LOGGER.log(Level.SEVERE,
                        ":::KMS Agent:::RefreshToken is NULL:::Please send vaid refreshToken:::");
                throw new EARException("E008_8");
            }
            JSONObject redisHostJson = new JSONObject();
            redisHostJson.put("redishost", redisHost);
            redisHostJson.put("redisport", redisPort);
            if (redisHost != null) {
                // Putting the entry before the pool call means getRemoteRedisHost and
                // getRemoteRedisPort already return the new values when the pool is requested.
                remoteRedisHostMap.put(refreshToken, redisHostJson);
            }
            // The false argument marks the no-authentication case; the authenticated setter passes
            // true.
            KMSRedisUtil.getRemoteJedisPool(refreshToken, false);
            LOGGER.log(Level.INFO, "KMS Agent:::Remote Redis Host Set for KMS Module:::");
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "KMS Agent:::Json Exception while in setting Remote Redis Host:::", e);
        }
    }

    /**
     * Unlike setRemoteRedisHost, a null token is ignored silently, with no exception and no pool
     * call. The entry is stored only when host, user and password are all non-null; otherwise any
     * earlier entry for the token stays.
     */
    public static void setRemoteRedisHostWithAuthentication(String redisHost, int redisPort, String refreshToken,
            String redisUserName, String redisPassword) throws EARException {
        try {
            if (refreshToken != null) {
                JSONObject redisHostWithAuthJson = new JSONObject();
                redisHostWithAuthJson.put("redishost", redisHost);
                redisHostWithAuthJson.put("redisport", redisPort);
                redisHostWithAuthJson.put("kms_redis_user", redisUserName);
                redisHostWithAuthJson.put("kms_redis_password", redisPassword);
                if (redisHost != null && redisUserName != null && redisPassword != null) {
                    remoteRedisHostMap.put(refreshToken, redisHostWithAuthJson);
                }
                KMSRedisUtil.getRemoteJedisPool(refreshToken, true);
                LOGGER.log(Level.INFO,
                        "KMS Agent:::Remote Redis Host and Authentication credentials Set for KMS Module:::");
            }
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE,
                    ":::KMS Agent:::Json Exception while in setting Remote Redis Host and Authentication credentials:::",
                    e);
        }
    }

    /**
     * A null token throws E008_8 and stores nothing; a second call for the same token overwrites
     * the flag.
     */
    public static void setLocalKMSFlag(boolean isLocal, String refreshToken) throws EARException {
        if (refreshToken != null) {
            localKMSMap.put(refreshToken, isLocal);
            LOGGER.log(Level.INFO, "KMS Agent:::Local KMS FLAG SET:::{0}", isLocal);
        } else {
            LOGGER.log(Level.SEVERE,
                    ":::KMS Agent:::RefreshToken is NULL:::Please send vaid refreshToken:::");
            throw new EARException("E008_8");
        }
    }

    /**
     * Tokens never registered default to true, meaning local KMS.
     */
    public static boolean getLocalKMSFlag(String refreshToken) {
        if (localKMSMap.containsKey(refreshToken)) {
            return localKMSMap.get(refreshToken);
        }
        return true;
    }

    /**
     * Only a null current value is replaced, so a first call with null leaves it unset and a later
     * call can still set it. Once set, later calls log only the last five characters of the
     * offered token.
     */
    public static void setKMSModuleRefreshToken(String refreshToken) {
        if (kmsModuleRefreshToken == null) {
            kmsModuleRefreshToken = refreshToken;
        } else {
            if (refreshToken != null) {
                LOGGER.log(Level.INFO,
                        ":::KMS Module:::RefreshToken is already set:::But trying to set the RefreshToken:::{0}",
                        refreshToken.substring(refreshToken.length() - 5));
            } else {
                LOGGER.log(Level.INFO,
                        ":::KMS Module:::RefreshToken is already set:::But trying to set the RefreshToken:::null");
            }
        }
    }

    /**
     * Throws E008 until setKMSModuleRefreshToken has stored a non-null token.
     */
    public static String getKMSModuleRefreshToken() throws EARException {
        if (kmsModuleRefreshToken != null) {
            return kmsModuleRefreshToken;
        } else {
            LOGGER.log(Level.SEVERE, ":::KMS Module:::RefreshToken is NULL:::Please set RefreshToken For KMS Module:::");
            throw new EARException("E008");
        }
    }

    public static void setRemoteKMSModuleURL(String remoteURL, String refreshToken) throws EARException {
        if (refreshToken != null) {
            kmsModuleRemoteURLMap.put(refreshToken, remoteURL);
        } else {
            LOGGER.log(Level.SEVERE,
                    ":::KMS Agent:::RefreshToken is NULL:::Please send vaid refreshToken:::");
            throw new EARException("E008_8");
        }
    }

    /**
     * A missing token throws E008_7; a null URL stored for a known token is returned as null,
     * because containsKey is still true.
     */
    public static String getRemoteKMSModuleURL(String refreshToken) throws EARException {
        if (kmsModuleRemoteURLMap.containsKey(refreshToken)) {
            return kmsModuleRemoteURLMap.get(refreshToken);
        } else {
            LOGGER.log(Level.SEVERE,
                    ":::KMS Module:::Remote KMS Module URL is NULL:::Please set Remote URL For KMS Module:::");
            throw new EARException("E008_7");
        }
    }

    public static void setBCryptHashRounds(int rounds) {
        bcryptRounds = rounds;
    }

    public static int getBCrpytHashRounds() {
        return bcryptRounds;
    }

    /**
     * The client id, client secret, Redis port and common refresh token getters all treat an empty
     * string like a missing one, log at INFO and throw their own E013 code.
     */
    public static String getKMSClientId() throws EARException {
        String kmsClientId = Configuration.getString("kms.client.id");
        if (kmsClientId != null && !kmsClientId.isEmpty()) {
            return kmsClientId;
        } else {
            LOGGER.log(Level.INFO,
                    "KMS::::ClientId Fetched from ZAC is NULL:::Check configuration.properties File:::");
            throw new EARException("E013_3");
        }
    }

    public static String getKMSClientSecret() throws EARException {
        String kmsClientSecret = Configuration.getString("kms.client.secret");
        if (kmsClientSecret != null && !kmsClientSecret.isEmpty()) {
            return kmsClientSecret;
        } else {
            LOGGER.log(Level.INFO,
                    "KMS::::ClientSecret Fetched from ZAC is NULL:::Check configuration.properties File:::");
            throw new EARException("E013_4");
        }
    }

    /**
     * Despite the throws clause this never throws. An empty or missing value turns off Redis use
     * and is returned as read (null or ""), so isRedisUsed reflects this only after one of the two
     * host getters has run.
     */
    public static String getKMSFileRedisHost() throws EARException {
        String kmsFileRedisHost = Configuration.getString("kms.file.redis.ip");
        if (kmsFileRedisHost != null && !kmsFileRedisHost.isEmpty()) {
            return kmsFileRedisHost;
        } else {
            LOGGER.log(Level.INFO,
                    "KMS::::FileRedisIp Fetched from ZAC is NULL:::");
            useRedis = false;
            LOGGER.log(Level.INFO,
                    "KMS::::Redis is disabled in the deployment:::");
            return kmsFileRedisHost;
        }
    }

    /**
     * Same contract as getKMSFileRedisHost, for the "kms.db.redis.ip" key.
     */
    public static String getKMSDBRedisHost() throws EARException {
        String kmsDBRedisHost = Configuration.getString("kms.db.redis.ip");
        if (kmsDBRedisHost != null && !kmsDBRedisHost.isEmpty()) {
            return kmsDBRedisHost;
        } else {
            LOGGER.log(Level.INFO,
                    "KMS::::DBRedisIp Fetched from ZAC is NULL:::");
            useRedis = false;
            LOGGER.log(Level.INFO,
                    "KMS::::Redis is disabled in the deployment:::");
            return kmsDBRedisHost;
        }
    }

    public static int getKMSRedisPort() throws EARException {
        String kmsRedisPort = Configuration.getString("kms.redis.port");
        if (kmsRedisPort != null && !kmsRedisPort.isEmpty()) {
            // For example "6379" gives 6379; a non-numeric value makes Integer.parseInt throw
            // NumberFormatException, which is not caught here.
            return Integer.parseInt(kmsRedisPort);
        } else {
            LOGGER.log(Level.INFO,
                    "KMS::::RedisPort Fetched from ZAC is NULL:::Check configuration.properties File:::");
            throw new EARException("E013_7");
        }
    }

    /**
     * Returns 0 when the token is unknown or its port cannot be read as an int.
     */
    public static int getRemoteRedisPort(String refreshToken) {
        if (remoteRedisHostMap.containsKey(refreshToken)) {
            try {
                return remoteRedisHostMap.get(refreshToken).getInt("redisport");
            } catch (JSONException e) {
                LOGGER.log(Level.SEVERE, "KMS Agent:::Json Exception while in getting Remote Redis Port:::", e);
            }
        }
        return 0;
    }

    /**
     * Builds a new JSONObject with only the two credential fields, so edits to it do not reach the
     * stored entry. Returns null when the token is unknown or either field is missing, and that
     * JSONException is logged.
     */
    public static JSONObject getRemoteRedisCredentials(String refreshToken) {
        if (remoteRedisHostMap.containsKey(refreshToken)) {
            try {
                String redisUserName = remoteRedisHostMap.get(refreshToken).getString("kms_redis_user");
                String redisPassword = remoteRedisHostMap.get(refreshToken).getString("kms_redis_password");
                JSONObject redisCredentials = new JSONObject();
                redisCredentials.put("kms_redis_user", redisUserName);
                redisCredentials.put("kms_redis_password", redisPassword);
                return redisCredentials;
            } catch (JSONException e) {
                LOGGER.log(Level.SEVERE,
                        "KMS Agent:::Json Exception while getting Remote Redis Credentials:::", e);
            }
        }
        return null;
    }

    public static String getKMSCommonRefreshToken() throws EARException {
        String kmsCommonRefreshToken = Configuration.getString("kms.common.refreshtoken");
        if (kmsCommonRefreshToken != null && !kmsCommonRefreshToken.isEmpty()) {
            return kmsCommonRefreshToken;
        } else {
            LOGGER.log(Level.INFO,
                    "KMS::::Common RefreshToken Fetched from ZAC is NULL:::Check configuration.properties File:::");
            throw new EARException("E013_8");
        }
    }

    /**
     * Returns null when the token is unknown or the stored entry has no readable host.
     */
    public static String getRemoteRedisHost(String refreshToken) {
        if (remoteRedisHostMap.containsKey(refreshToken)) {
            try {
                return remoteRedisHostMap.get(refreshToken).getString("redishost");
            } catch (JSONException e) {
                LOGGER.log(Level.SEVERE, "KMS Agent:::Json Exception while in getting Remote Redis Host:::", e);
            }
        }
        return null;
    }

    // "-1" is the key under which the common KMS entries are stored
    public static synchronized void kmsinit(String refreshToken) throws EARException {
        // No request is made when the token already has a zaaid or is "-1". Because the method is
        // synchronized, a second thread waiting on the same token finds the zaaid on its recheck
        // and skips the request; if the first attempt failed, it tries again.
        if ((zaaidMap == null || !zaaidMap.containsKey(refreshToken))
                && !refreshToken.equals("-1")) {
            try {
                // GET with an empty JSON body to the domain from OAuthUtilLite plus
                // "/kms/initagent", sent with this token.
                JSONObject response = HttpHandler
                        .getHTTPResponse(OAuthUtilLite.getEARDomain() + "/kms/initagent", new JSONObject(), "GET", true,
                                refreshToken);
                // A response without "status" throws JSONException here, which ends init below as
                // E002_8.
                if (response.get("status").equals("success")) {
                    try {
                        // The master key string goes through HexConverterUtil.BASE16_DECODE and
                        // its bytes are wrapped as an AES SecretKeySpec, which
                        // getRedisMasterKeySpec later returns.
                        JSONObject redisMeta = new JSONObject();
                        redisMeta.put("redismasterkey",
                                new SecretKeySpec(HexConverterUtil.BASE16_DECODE(response.getString("redismasterkey")),
                                        "AES"));
                        redisMeta.put("kms_type", response.getInt("kms_type"));
                        redisMetaMap.put(refreshToken, redisMeta);
                        // When a common key is present, "common_kms_type" must be present too, or
                        // the catch below ends init.
                        if (response.has("commonredismasterkey")) {
                            JSONObject commonRedisMeta = new JSONObject();
                            commonRedisMeta.put("redismasterkey", new SecretKeySpec(
                                    HexConverterUtil.BASE16_DECODE(response.getString("commonredismasterkey")), "AES"));
                            commonRedisMeta.put("kms_type", response.getInt("common_kms_type"));
                            // Without "commonkey_check", checkCommonKey keeps its earlier value.
                            if (response.has("commonkey_check")) {
                              checkCommonKey = response.getBoolean("commonkey_check");
                            }
                            redisMetaMap.put("-1", commonRedisMeta);
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE,
                                "KMS::::Exeption while generating Cipher for Redis Master:::", e);
                        // This EARException is thrown inside the outer try, so the outer
                        // EARException handler catches it and callers receive E002_9 with this
                        // exception as cause.
                        throw new EARException(e, "E002_8");
                    }
                    // The zaaid is written after the keys because kmsinit's guard treats a zaaid
                    // in the map as a completed init.
                    zaaidMap.put(refreshToken, response.getString("zaaid"));
                    zaaidMap.put("-1", response.getString("commonzaaid"));
                    // Credentials are recorded only when both fields are present; otherwise
                    // earlier entries stay.
                    if (response.has("kms_redis_user") && response.has("kms_redis_password")) {
                        JSONObject redisAuth = new JSONObject();
                        redisAuth.put("kms_redis_user", response.getString("kms_redis_user"));
                        redisAuth.put("kms_redis_password", response.getString("kms_redis_password"));
                        redisAuthMap.put(refreshToken, redisAuth);
                        redisAuthMap.put("-1", redisAuth);
                    }
                    if (response.has("kms_audit_log")) {
                        kmsAuditLog = response.getBoolean("kms_audit_log");
                    }
                    LOGGER.log(Level.INFO,
                            "KMS::::ZAAID/RedisMaster/RedisCredentials fetched from KMS server::::Success");
                } else {
                    // A failure status only logs: no exception is thrown and no map changes, so
                    // the token stays absent and the next lazy getter contacts the server again.
                    LOGGER.log(Level.SEVERE,
                            "KMS ZAAID/RedisMaster/RedisCredentials fetch failure response::::Failed{0}",
                            response.get("err_msg"));
                }
            } catch (JSONException e) {
                // A missing "status", "zaaid" or "commonzaaid" ends up here as E002_8.
                LOGGER.log(Level.SEVERE,
                        ":::JSONException while fetching ZAAID/RedisMaster/RedisCredentials from response:::",
                        e);
                throw new EARException(e, "E002_8");
            } catch (EARException e) {
                LOGGER.log(Level.SEVERE,
                        "KMS::::ZAAID/RedisMaster/RedisCredentials fetched from KMS server::::Failed", e);
                // An EARException propagates wrapped as E002_9, a JSONException as E002_8.
                throw new EARException(e, "E002_9");
            }
        }
    }
    
    public static boolean isAuditLogEnabled() {
        return kmsAuditLog;
    }

    /**
     * After a failed init this returns null. For "-1", kmsinit makes no request, so a value exists
     * only after some other token has initialised.
     */
    public static String getZaaid(String refreshToken) throws EARException {
        if (zaaidMap == null || !zaaidMap.containsKey(refreshToken)) {
            LOGGER.log(Level.SEVERE, "KMS::::ZAAID is NULL:::Trying to refetch from KMS server");
            kmsinit(refreshToken);
            LOGGER.log(Level.SEVERE, "ZAAID After Refetching from server:::{0}", zaaidMap.get(refreshToken));
        }
        return zaaidMap.get(refreshToken);
    }

    /**
     * The stored Object is cast back to the SecretKeySpec that kmsinit put there.
     */
    public static SecretKeySpec getRedisMasterKeySpec(String refreshToken) throws JSONException, EARException {
        if (redisMetaMap == null || !redisMetaMap.containsKey(refreshToken)) {
            LOGGER.log(Level.SEVERE, "KMS:::RedisMeta is NULL:::Trying to fetch again from KMS Server::::");
            kmsinit(refreshToken);
        }
        return ((SecretKeySpec) redisMetaMap.get(refreshToken).get("redismasterkey"));
    }

    public static int getKMSType(String refreshToken) throws JSONException, EARException {
        if (redisMetaMap == null || !redisMetaMap.containsKey(refreshToken)) {
            // For "-1" with no common entry this returns -1 and does not start an init.
            if (refreshToken.equals("-1")) {
                return -1;
            }
            LOGGER.log(Level.SEVERE, "KMS:::RedisMeta is NULL:::Trying to fetch again from KMS Server::::");
            kmsinit(refreshToken);
        }
        return redisMetaMap.get(refreshToken).getInt("kms_type");
    }

    public static boolean checkCommonkey() {
      return checkCommonKey;
    }
    
    /**
     * Because kmsinit skips any token already in zaaidMap, a token set here is not fetched from
     * the server by kmsinit afterwards.
     */
    public static void updateZaaid(String refreshToken, String zaaid) throws JSONException, EARException {
        zaaidMap.put(refreshToken, zaaid);
    }

    /**
     * Returns a new copy of the stored credentials, or null with a SEVERE log when the token has
     * none; unlike the other getters, this does not trigger kmsinit.
     */
    public static JSONObject getRedisCredentials(String refreshToken) throws JSONException, EARException {
        if (redisAuthMap != null && redisAuthMap.containsKey(refreshToken)) {
            JSONObject redisCredentials = new JSONObject();
            String redisUserName = redisAuthMap.get(refreshToken).getString("kms_redis_user");
            String redisPassword = redisAuthMap.get(refreshToken).getString("kms_redis_password");
            redisCredentials.put("kms_redis_user", redisUserName);
            redisCredentials.put("kms_redis_password", redisPassword);
            return redisCredentials;
        }
        LOGGER.log(Level.SEVERE, "KMS:::Redis Credentials are NULL:::Returning null value::::");
        return null;
    }

    /**
     * Used to set StandAlone mode flag.
     */
    public static void setStandAloneMode(boolean standAloneFlag) {
        // Nothing else in this class reads the flag apart from isStandAloneMode.
        isStandAloneMode = standAloneFlag;
        LOGGER.log(Level.INFO, ":::KMSAgent:::Setting StandAlone Flag:::{0}", standAloneFlag);
    }

    /**
     * Used to get Stand Alone Flag
     * @return boolean
     */
    public static boolean isStandAloneMode() {
        return isStandAloneMode;
    }
}

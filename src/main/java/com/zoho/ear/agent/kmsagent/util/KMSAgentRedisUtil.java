/*
 * Redis-backed KMSAgentRedisInterface built on one lazily created, process-wide Jedis pool. Each
 * key is a Redis hash with "key" and "iv" fields, written with hmset and read with hgetAll. Both
 * operations touch Redis only when the pool already exists. Otherwise they log, try to create the
 * pool for later calls and skip the Redis work, so the caller gets a null map or the key is simply
 * not stored. Host and port come from KMSAgentConfiguration, and no pool is built while the host
 * is null.
 */
package com.zoho.ear.agent.kmsagent.util;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisConnectionException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KMSAgentRedisUtil implements KMSAgentRedisInterface {
    private static final Logger LOGGER = Logger.getLogger(KMSAgentRedisUtil.class.getName());
    /**
     * volatile lets the double-checked creation in getKMSJedisPool publish a fully built pool to
     * other threads.
     */
    private static volatile JedisPool kmsJedisPool = null;
    /**
     * The pool allows at most 28 connections in total and keeps at most 8 idle. TIMEOUT, 1000 ms,
     * is both the wait for a free connection and the connection timeout.
     */
    private static final int MAXTOTAL = 28;
    private static final int MAXIDLE = 8;
    private static final int TIMEOUT = 1000;

    @Override
    public void init(){
        // Builds the pool eagerly when a host is configured. Without this, the first get or set
        // only sees a null pool, skips Redis and creates the pool for later calls.
        getKMSJedisPool();
    }

    @Override
    public Map<String, String> getKMSAgentRedisKey(String keytoken) {

        Map<String, String> map = null;
        Jedis jedis = null;

        // Checks the field directly instead of calling getKMSJedisPool, so a call made before the
        // pool exists returns null even when a host is configured.
        if (kmsJedisPool != null) {

            try {
                jedis = getKMSJedisPool().getResource();
                // Redis returns an empty map for an absent hash, and getDEK treats that like a
                // miss.
                map = jedis.hgetAll(keytoken);
                LOGGER.log(Level.FINE, "KMS Agent::::Key fetched from Remote Redis Cache::::" + keytoken );

            } catch (JedisConnectionException e) {
                // Connection errors and any other errors are logged and swallowed, leaving map
                // null.
                LOGGER.log(Level.WARNING, "KMS Agent::::Exception while connecting to Remote Redis:::" + e);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "KMS Agent:::::Exception while fetching " + keytoken + " key from Remote Redis Cache::::" + e);
            } finally {
                if (jedis != null) {
                    // Closing a pooled Jedis returns it to the pool; doing it in finally keeps
                    // failed calls from holding pool slots.
                    jedis.close();
                }
            }
        } else {
            LOGGER.log(Level.WARNING, "KMS Agent::::Unable to make connection with Remote Redis:::RedisHost is null:::Key will be Fetched from DB");
            // Tries to create the pool so a later call can use Redis; this call still returns
            // null.
            getKMSJedisPool();
        }

        return map;

    }
    
    @Override
    public void setKMSAgentRedisKey(String keytoken, String key, String iv) {

        // The field names "key" and "iv" match what getDEK reads back from the hash.
        Map<String, String> keymap = new HashMap<>();
        keymap.put("key", key);
        keymap.put("iv", iv);
        Jedis jedis = null;

        if (kmsJedisPool != null) {

            try {
                
                jedis = getKMSJedisPool().getResource();
                // hmset overwrites existing fields for the token, and no expiry is set on the
                // Redis key.
                jedis.hmset(keytoken,keymap);
                LOGGER.log(Level.INFO, "KMS Agent::::Key Added to Remote Redis Cache::::" + keytoken);

            } catch (JedisConnectionException e) {
                LOGGER.log(Level.WARNING, "KMS Agent:::Exception while connecting to Remote Redis:::" + e);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "KMS Agent::::Exception while adding key in Remote Redis Cache::::", e);
            } finally {
                if (jedis != null) {
                    jedis.close();
                }
            }
            
        } else {
            LOGGER.log(Level.WARNING, "KMS Agent::::Unable to make connection with Remote Redis:::RedisHost is null:::Key will not be cached in Redis");
            // As in the getter, this call stores nothing; it only prepares the pool for later
            // calls.
            getKMSJedisPool();
        }
    }

    private static JedisPool getKMSJedisPool() {
        // Double-checked locking: the outer check avoids locking once the pool exists, and the
        // inner check stops two threads from each building a pool.
        if (kmsJedisPool == null) {
            synchronized (KMSAgentRedisUtil.class) {
                // The host is read on every locked attempt. While it is null the pool stays null
                // and this method returns null.
                String remoteRedisHost = KMSAgentConfiguration.getRemoteRedisHost();
                if (kmsJedisPool == null && remoteRedisHost != null) {
                    
                    LOGGER.log(Level.INFO, "::::Creating Jedis Pool for KMS Agent::::For Remote Redis:::");
                    
                    JedisPoolConfig poolConfig = new JedisPoolConfig();
                    poolConfig.setMaxTotal(MAXTOTAL);
                    poolConfig.setMaxWaitMillis(TIMEOUT);
                    poolConfig.setMaxIdle(MAXIDLE);
                    // The arguments after the host are the port, TIMEOUT as the connection
                    // timeout, no password, and Redis database index 1.
                    kmsJedisPool = new JedisPool(poolConfig, remoteRedisHost, KMSAgentConfiguration.getRemoteRedisPort(),
                            TIMEOUT, null, 1);
                }
            }
        }
        return kmsJedisPool;
    }
}

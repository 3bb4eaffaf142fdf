/*
 * Checks, in standalone mode, that a key written while encrypting is also stored in Redis database
 * 1. The key must still decrypt from Redis after its database row is deleted, and decryption must
 * fail once the Redis entry is removed as well. Setup turns off the in-process cache and points
 * Redis at localhost before the first getInstance.
 */
package com.zoho.ear.encryptagent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;
import com.zoho.ear.TestMasterKey;
import com.zoho.ear.agent.kmsagent.util.KMSAgentConfiguration;
import com.zoho.ear.common.util.AgentConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import redis.clients.jedis.Jedis;

import static org.junit.jupiter.api.Assertions.*;

/** Standalone mode with the Redis tier on the local Redis server (localhost:6379). */
class StandaloneRedisTest {

    @BeforeAll
    static void standaloneWithRedis() throws Exception {
        AgentConfiguration.setStandAloneMode(true);
        KMSAgentConfiguration.setKMSMasterInterfaceClass(TestMasterKey.class.getName());
        // no key stays in the agent's own cache, so every read goes to Redis first
        KMSAgentConfiguration.configureKeyCache(1000, 0);
        KMSAgentConfiguration.setRemoteRedisHost("localhost", 6379);
    }

    @Test
    void keyWrittenEarlierIsReadBackFromRedis() throws Exception {
        // The nanoTime suffix gives each run a fresh token, so entries left by earlier runs cannot
        // answer.
        String keyToken = "redis-" + System.nanoTime();
        EncryptAgent agent = EncryptAgent.getInstance();
        String cipherText = agent.encrypt(keyToken, "from redis", null, true);
        try (Jedis jedis = new Jedis("localhost", 6379)) {
            jedis.select(1);
            // The key is stored as a Redis hash under "ze" + token, with a "key" field.
            assertTrue(jedis.hgetAll("ze" + keyToken).containsKey("key"));
        }
        Persistence db = (Persistence) BeanUtil.lookup("PersistenceLite");
        // Exactly one KMS_KeyStore row must be deleted, which leaves Redis as the only copy of the
        // key.
        assertEquals(1, db.delete(new Criteria(Column.getColumn("KMS_KeyStore", "KEY_TOKEN"), keyToken, 0)));
        Thread.sleep(5);
        assertEquals("from redis", agent.decrypt(keyToken, cipherText, null, true));
        try (Jedis jedis = new Jedis("localhost", 6379)) {
            jedis.select(1);
            jedis.del("ze" + keyToken);
        }
        Thread.sleep(5);
        // With both copies gone, any exception from decrypt is accepted.
        assertThrows(Exception.class, () -> agent.decrypt(keyToken, cipherText, null, true));
    }
}

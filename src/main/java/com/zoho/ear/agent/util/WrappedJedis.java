package com.zoho.ear.agent.util;

import java.util.Map;

import redis.clients.jedis.Jedis;

/**
 * A pooled connection of the Redis host ip; the calls go to that connection and close() returns it
 * to its pool.
 */
public class WrappedJedis extends Jedis {

	private final Jedis jedis;

	private final String ip;

	public WrappedJedis(Jedis jedis, String ip, Object instrumentation) {
		this.jedis = jedis;
		this.ip = ip;
	}

	@Override
	public Map<String, String> hgetAll(String key) {
		return jedis.hgetAll(key);
	}

	@Override
	public String hmset(String key, Map<String, String> hash) {
		return jedis.hmset(key, hash);
	}

	@Override
	public Long expire(String key, long seconds) {
		return jedis.expire(key, seconds);
	}

	@Override
	public Long del(String key) {
		return jedis.del(key);
	}

	@Override
	public void close() {
		jedis.close();
	}

	@Override
	public String toString() {
		return "WrappedJedis[" + ip + "]";
	}
}

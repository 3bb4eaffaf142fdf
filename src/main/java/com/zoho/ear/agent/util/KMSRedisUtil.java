/*
 * Reads and writes Redis hashes through three lazily built Jedis pools: one for the file-type
 * store, one for the DB-type store and one remote. Each pool lives in a volatile static field and
 * is created at most once under the class lock, with the null test repeated inside the lock.
 * Creation is skipped while the host is null, and for the two local pools also while credentials
 * are missing, so later calls try again. The read and write methods check the field first. When it
 * is null, reads return null and writes do nothing, and both then try to build the pool for the
 * next call. Every borrowed connection is wrapped in WrappedJedis with its host and closed in a
 * finally block.
 */
package com.zoho.ear.agent.util;

import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.EARException;
import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisClientConfig;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisConnectionException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class KMSRedisUtil {

	private static final Logger LOGGER = Logger.getLogger(KMSRedisUtil.class.getName());

	/**
	 * Stays null until a pool is built; volatile so a pool assigned under the lock is seen by
	 * threads that test the field without taking the lock.
	 */
	private static volatile JedisPool kms_File_JedisPool = null;

	private static volatile JedisPool kms_DB_JedisPool = null;

	private static volatile JedisPool remoteJedisPool = null;

	/**
	 * Shared by all three pools: at most 28 connections and 8 idle ones, with TIMEOUT used in
	 * milliseconds both for waiting on a free connection and for connecting.
	 */
	private static final int MAXTOTAL = 28;
	
	private static final int MAXIDLE = 8;

	private static final int TIMEOUT = 1000;
	

	
	/**
	 * Builds both local pools before the first read; otherwise the first read of each type finds
	 * its pool null and returns null.
	 */
	public static void init(String refreshToken)
	{
		getKMSFileJedisPool(refreshToken);
		getKMSDBJedisPool(refreshToken);
	}
	
	/**
	 * Any kmsType other than AgentConstants.KMS_FILE_TYPE is served from the DB-type store.
	 */
	protected static Map<String,String> getRedisKey(String keytoken, int kmsType, String refreshToken)
	{
		if(kmsType == AgentConstants.KMS_FILE_TYPE)
			return getKMSFileRedisKey(keytoken,refreshToken);
		else
			return getKMSDBRedisKey(keytoken,refreshToken);
	}
	
	/**
	 * Returns the hash stored at keytoken, or null when the pool is missing or the read fails;
	 * errors are logged, not thrown. A key that does not exist gives the empty map that Jedis
	 * hgetAll returns.
	 */
	private static Map<String,String> getKMSFileRedisKey(String keytoken, String refreshToken)
	{
		Map<String, String> map = null;
		Jedis jedis = null;
		if(kms_File_JedisPool != null){
			try {
				// The field is non-null here, so the getter just hands back the existing pool.
				jedis = instrumentJedis(getKMSFileJedisPool(refreshToken).getResource(), AgentConfiguration.getKMSFileRedisHost());
				map = jedis.hgetAll(keytoken);
				LOGGER.log(Level.FINE, "::::Key fetched from File Redis Cache::::"+keytoken);
			}
			catch(JedisConnectionException e)
			{
				LOGGER.log(Level.WARNING, ":::Exception while connecting to File Redis:::"+e);
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE, "::::Exception while fetching " + keytoken + " key from File Redis Cache::::"+e);
			}
			finally
			{
				// Runs on success and on failure, so a borrowed connection is closed even when
				// hgetAll throws.
				if(jedis != null)
					jedis.close();
			}
		}
		else{
			LOGGER.log(Level.WARNING, ":::Unable to make connection with File Redis:::RedisHost is null:::Key will be Fetched from DB");
			getKMSFileJedisPool(refreshToken);
		}
		return map;
	}

	/**
	 * Same flow as the file-type read, but against the DB Redis host and pool.
	 */
	private static Map<String,String> getKMSDBRedisKey(String keytoken, String refreshToken) 
	{
		Map<String, String> map = null;
		Jedis jedis = null;
		if(kms_DB_JedisPool != null){
			try {
				jedis = instrumentJedis(getKMSDBJedisPool(refreshToken).getResource(), AgentConfiguration.getKMSDBRedisHost());
				map = jedis.hgetAll(keytoken);
				LOGGER.log(Level.FINE, "::::Key fetched from DB Redis Cache::::"+keytoken);
			}
			catch(JedisConnectionException e)
			{
				LOGGER.log(Level.WARNING, ":::Exception while connecting to DB Redis:::"+e);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE, "::::Exception while fetching " + keytoken + " key from DB Redis Cache::::"+e);
			}
			finally
			{
				if(jedis != null)
					jedis.close();
			}
		}
		else{
			LOGGER.log(Level.WARNING, ":::Unable to make connection with DB Redis:::RedisHost is null:::Key will be Fetched from DB");
			getKMSDBJedisPool(refreshToken);
		}
		return map;
	}

	
	/**
	 * authEnabled only matters when this call has to build the remote pool; once the pool exists
	 * it is ignored.
	 */
	protected static Map<String,String> getRemoteRedisKey(String keytoken, String refreshToken, boolean authEnabled)
	{
		Map<String, String> map = null;
		Jedis jedis = null;
		if(remoteJedisPool != null){
			try {
				jedis = instrumentJedis(getRemoteJedisPool(refreshToken,authEnabled).getResource(), AgentConfiguration.getRemoteRedisHost(refreshToken));
				map = jedis.hgetAll(keytoken);
				LOGGER.log(Level.FINE, "KMS Module::::Key fetched from Remote Redis Cache::::"+keytoken);
			}
			catch(JedisConnectionException e)
			{
				LOGGER.log(Level.WARNING, "KMS Module::::Exception while connecting to Remote Redis:::"+e);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE, "KMS Module:::::Exception while fetching " + keytoken + " key from Remote Redis Cache::::"+e);
			}
			finally
			{
				if(jedis != null)
					jedis.close();
			}
		}
		else{
			LOGGER.log(Level.WARNING, "KMS Module::::Unable to make connection with Remote Redis:::RedisHost is null:::Key will be Fetched from DB");
			getRemoteJedisPool(refreshToken,authEnabled);
		}

		return map;
	}
	
	/**
	 * Stores key, and iv when it is non-null, as a hash under keytoken. A positive expiry also
	 * adds cache_in_agent="false" and a TTL in seconds; for example, expiry 3600 stores key, iv
	 * and cache_in_agent, and the hash expires after an hour. Zero or a negative expiry stores the
	 * hash with no TTL.
	 */
	public static void setRemoteRedisKey(String keytoken, String key, String iv, String refreshToken, int expiry)
	{
		Map<String, String> keymap = new HashMap<String, String>();
		keymap.put("key", key);
		if (iv != null) {
			keymap.put("iv", iv);
		}
		
		Jedis jedis = null;
		if(remoteJedisPool != null){
			try
			{
				// Whether to use authentication is read from configuration here rather than taken
				// from the caller, unlike the remote read and delete methods.
				jedis = instrumentJedis(getRemoteJedisPool(refreshToken,AgentConfiguration.isRemoteRedisAuthEnabled(refreshToken)).getResource(), AgentConfiguration.getRemoteRedisHost(refreshToken));
				if(expiry>0)
				{
					keymap.put("cache_in_agent", "false");
					jedis.hmset(keytoken, keymap);
					jedis.expire(keytoken, expiry);
				}
				else
				{
					jedis.hmset(keytoken,keymap);
				}
				LOGGER.log(Level.INFO,"::::Key Added to Remote Redis Cache::::{0}",new Object[]{keytoken});
			}
			catch(JedisConnectionException e)
			{
				LOGGER.log(Level.WARNING, ":::Exception while connecting to Remote Redis:::"+e);
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE, "::::Exception while adding key in Remote Redis Cache::::",e);
			}
			finally
			{
				if(jedis != null)
					jedis.close();
			}
		}
		else
		{
			LOGGER.log(Level.WARNING,"KMS Module::::Unable to make connection with Remote Redis:::RedisHost is null:::Key will not be cached in Redis");
			getRemoteJedisPool(refreshToken,AgentConfiguration.isRemoteRedisAuthEnabled(refreshToken));
		}
	}
	
	/**
	 * Unlike the other remote methods, this one does not test the field first and builds the pool
	 * if needed. With a null host the getter returns null, and the resulting exception falls into
	 * the general catch and is only logged. JedisConnectionException is logged and rethrown to the
	 * caller.
	 */
	public static void deleteRemoteRedisKey(String keytoken, String refreshToken, boolean authEnabled) 
	{
		Jedis jedis = null;
		try {
			jedis = instrumentJedis(getRemoteJedisPool(refreshToken,authEnabled).getResource(), AgentConfiguration.getRemoteRedisHost(refreshToken));
			jedis.del(keytoken);
		}
		catch(JedisConnectionException e)
		{
			LOGGER.log(Level.WARNING, ":::Exception while connecting to Redis:::"+e);
			throw e;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "::::Exception while deleting key from Redis Cache::::",e);
		}
		finally
		{
			if(jedis != null)
				jedis.close();
		}
	}


	/**
	 * Builds the file-type pool only when the host and both credential fields are present, with
	 * user and password authentication, database 1 and client name KMSFileRedisPool. Host and
	 * credentials are read inside the lock before the second null test, so every call made while
	 * the pool is still null repeats both lookups. An EARException from those lookups is logged,
	 * and the method returns the field unchanged.
	 */
	private static JedisPool getKMSFileJedisPool(String refreshToken) 
	{
		try
		{
			if(kms_File_JedisPool == null){
				synchronized (KMSRedisUtil.class) {
					String redisHost = AgentConfiguration.getKMSFileRedisHost();
					JSONObject redisCredentials = AgentConfiguration.getRedisCredentials(refreshToken);
					if(kms_File_JedisPool == null && redisHost != null)
					{
						JedisPoolConfig poolConfig = new JedisPoolConfig();
						poolConfig.setMaxTotal(MAXTOTAL);
						poolConfig.setMaxWaitMillis(TIMEOUT);
						poolConfig.setMaxIdle(MAXIDLE);
						if(redisCredentials != null)
						{
							String redisUserName = redisCredentials.getString("kms_redis_user");
							String redisPassword = redisCredentials.getString("kms_redis_password");
							if(redisPassword != null && redisUserName!=null)
							{
								LOGGER.log(Level.INFO,"::::Creating Jedis Pool::::For File Redis:::Authentication:True:::");
								JedisClientConfig clientConfig = DefaultJedisClientConfig.builder().connectionTimeoutMillis(TIMEOUT).database(1).clientName("KMSFileRedisPool").user(redisUserName).password(redisPassword).build();
								kms_File_JedisPool = new JedisPool(poolConfig, new HostAndPort(redisHost, AgentConfiguration.getKMSRedisPort()), clientConfig);
							}
							else
								LOGGER.log(Level.WARNING,"::::KMS File Redis Credentials are NULL:::");
						}
						else
							LOGGER.log(Level.WARNING,"::::KMS File Redis Credentials are NULL:::");
					}
				}
			}
		}
		catch (EARException e)
		{
			LOGGER.log(Level.WARNING,":::KMS File Redis IP/Port is NULL:::{0}",e.getMessage());
		}
		return kms_File_JedisPool;
	}

	
	/**
	 * Same as the file-type builder but for the DB host, with client name KMSDBRedisPool; both
	 * local pools use the port from getKMSRedisPort.
	 */
	private static JedisPool getKMSDBJedisPool(String refreshToken) 
	{
		try
		{
			if(kms_DB_JedisPool == null){
				synchronized (KMSRedisUtil.class) {
					String redisHost = AgentConfiguration.getKMSDBRedisHost();
					JSONObject redisCredentials = AgentConfiguration.getRedisCredentials(refreshToken);
					if(kms_DB_JedisPool == null && redisHost != null)
					{
						JedisPoolConfig poolConfig = new JedisPoolConfig();
						poolConfig.setMaxTotal(MAXTOTAL);
						poolConfig.setMaxWaitMillis(TIMEOUT);
						poolConfig.setMaxIdle(MAXIDLE);
						if(redisCredentials != null)
						{
							String redisUserName = redisCredentials.getString("kms_redis_user");
							String redisPassword = redisCredentials.getString("kms_redis_password");
							if(redisPassword != null && redisUserName!=null)
							{
								LOGGER.log(Level.INFO,"::::Creating Jedis Pool::::For DB Redis:::Authentication:True:::");
								JedisClientConfig clientConfig = DefaultJedisClientConfig.builder().connectionTimeoutMillis(TIMEOUT).database(1).clientName("KMSDBRedisPool").user(redisUserName).password(redisPassword).build();
								kms_DB_JedisPool = new JedisPool(poolConfig, new HostAndPort(redisHost, AgentConfiguration.getKMSRedisPort()), clientConfig);
							}
							else
								LOGGER.log(Level.WARNING,"::::KMS DB Redis Credentials are NULL:::");
						}
						else
							LOGGER.log(Level.WARNING,"::::KMS DB Redis Credentials are NULL:::");
					}
				}
			}
		}
		catch (EARException e)
		{

			LOGGER.log(Level.WARNING,":::KMS DB Redis IP/PORT is NULL:::{0}",e.getMessage());
		}
		return kms_DB_JedisPool;
	}
	
	/**
	 * With authEnabled, it uses the remote credentials when both user and password are present and
	 * otherwise builds a pool without authentication. With authEnabled false, credentials are
	 * never looked up. All branches select database 1 and client name KMSModuleRedisPool, and the
	 * result is null while the remote host is null.
	 */
	public static JedisPool getRemoteJedisPool(String refreshToken, boolean authEnabled)
	{
		if(remoteJedisPool == null){
			synchronized (KMSRedisUtil.class) {

				String remoteRedisHost = AgentConfiguration.getRemoteRedisHost(refreshToken);
				if(remoteJedisPool == null && remoteRedisHost!= null)
				{
					JedisPoolConfig poolConfig = new JedisPoolConfig();
					poolConfig.setMaxTotal(MAXTOTAL);
					poolConfig.setMaxWaitMillis(TIMEOUT);
					poolConfig.setMaxIdle(MAXIDLE);
					
					if(authEnabled)
					{
						JSONObject remoteRedisCredentials = AgentConfiguration.getRemoteRedisCredentials(refreshToken);
						String remoteRedisUserName = remoteRedisCredentials.getString("kms_redis_user");
						String remoteRedisPassword = remoteRedisCredentials.getString("kms_redis_password");

						if (remoteRedisUserName != null && remoteRedisPassword != null) {
							LOGGER.log(Level.INFO,"::::Creating Jedis Pool for KMS Module::::For Remote Redis:::Authentication:True:::");
							DefaultJedisClientConfig clientConfig = DefaultJedisClientConfig.builder().connectionTimeoutMillis(TIMEOUT).database(1).clientName("KMSModuleRedisPool").user(remoteRedisUserName).password(remoteRedisPassword).build();
							remoteJedisPool = new JedisPool(poolConfig, new HostAndPort(remoteRedisHost, AgentConfiguration.getRemoteRedisPort(refreshToken)), clientConfig);
						} else {
							LOGGER.log(Level.INFO,"::::Creating Jedis Pool for KMS Module::::For Remote Redis:::Authentication:False:::");
							// The arguments are host, port, TIMEOUT as the socket timeout, a null
							// password so no AUTH is sent, database 1, and the client name.
							remoteJedisPool = new JedisPool(poolConfig, remoteRedisHost, AgentConfiguration.getRemoteRedisPort(refreshToken), TIMEOUT, null,1,"KMSModuleRedisPool");
						}
					}
					else{
						LOGGER.log(Level.INFO,"::::Creating Jedis Pool for KMS Module::::For Remote Redis:::Authentication:False:::");
						remoteJedisPool = new JedisPool(poolConfig, remoteRedisHost, AgentConfiguration.getRemoteRedisPort(refreshToken), TIMEOUT, null,1,"KMSModuleRedisPool");
					}
				}
			}
		}
		return remoteJedisPool;
	}
	
	/**
	 * Each connection is wrapped with the host it came from; the third WrappedJedis argument is
	 * passed as null.
	 */
	private static Jedis instrumentJedis(Jedis jedis, String ip)
	{
		WrappedJedis wrappedJedis = new WrappedJedis(jedis, ip, null);
		return wrappedJedis;	
	}
}

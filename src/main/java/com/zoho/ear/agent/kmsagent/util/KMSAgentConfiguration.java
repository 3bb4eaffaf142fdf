/*
 * Holds the agent's process-wide static settings: key cache limits, the Redis host and port, and
 * the class names of pluggable master, Redis and DB implementations. Each implementation is loaded
 * by name through the current thread's context class loader on first use and kept as a single
 * shared instance. The master AES key and IV are built lazily from the master implementation and
 * then cached. Setters must run before the matching getter is first used, because instances and
 * specs are created once and never rebuilt.
 */
package com.zoho.ear.agent.kmsagent.util;

import com.zoho.ear.common.util.EARException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;

public class KMSAgentConfiguration {

	static final Logger	LOGGER	= Logger.getLogger(KMSAgentConfiguration.class.getName());

	public static int maxEntries = 1000;
	public static int evictionBatchSize = 100;
	/**
	 * Default of 12 * 60 * 60 * 1000, which equals 43,200,000.
	 */
	public static int cacheValidity = (12 * 60 * 60 * 1000);

	private static String remoteRedisHost = null;
	private static int remoteRedisPort = 6379;
	public static String masterInterfaceClass = null;
	private static String kmsRedisInterfaceClass = "com.zoho.ear.agent.kmsagent.util.KMSAgentRedisUtil";
	private static String kmsDBInterfaceClass = "com.zoho.ear.agent.kmsagent.util.KMSAgentDBUtil";
	
	private static volatile KMSAgentMasterInterface masterInterface = null; // Master interface instance.
	private static volatile KMSAgentRedisInterface kmsRedisInterface = null; // Redis interface instance.
	private static volatile KMSAgentDBInterface kmsDBInterface = null; // DB interface instance.

	private static SecretKeySpec masterKeySpec = null;
	private static IvParameterSpec masterIVSpec = null;


	private static boolean useRedis = false; // Allows user to select to use Redis or not

	/**
	 * Overwrites only the entry limit and validity; evictionBatchSize keeps its current value.
	 */
	public static void configureKeyCache(int maxCount, int validity) {
		maxEntries = maxCount;
		cacheValidity = validity;
	}

	/**
	 * The name is read only when the master instance is first created, so a change after that
	 * first creation has no effect. A null name is logged and rejected with E010_1, and the
	 * previous value is kept.
	 */
	public static void setKMSMasterInterfaceClass(String classname) throws EARException {
		if (classname != null) {
			masterInterfaceClass = classname;
		}
		else {
			LOGGER.log(Level.SEVERE, ":::KMS Agent:::MasterInterface classname is NULL:::Please provide valid classname:::");
			throw new EARException("E010_1");
		}
	}
	
	/**
	 * Unlike the master setter, this does not check for null. The name takes effect only if it is
	 * set before getKMSDBInterface first creates the instance.
	 */
	public static void setKMSDBInterfaceClass(String classname) throws EARException {
			kmsDBInterfaceClass = classname;
			LOGGER.log(Level.INFO, "KMS Agent:::KMS DB Interface ClassPath is set:::");
	}

	public static void setRemoteRedisHost(String redisHost, int redisPort) throws EARException {
		remoteRedisHost = redisHost;
		remoteRedisPort = redisPort;
		// The flag is set before init runs, so if init throws, isRedisUsed still reports true and
		// the host and port stay stored.
		useRedis = true;
		getKMSRedisInterface().init();
		LOGGER.log(Level.INFO, "KMS Agent:::Remote Redis Host Set for KMS Agent:::");
	}
	
	protected static int getRemoteRedisPort() {
		return remoteRedisPort;
	}
	
	/**
	 * When no host has been set, this logs a severe message and returns null instead of throwing.
	 */
	protected static String getRemoteRedisHost() {
		if (remoteRedisHost != null) {
			return remoteRedisHost;
		} else {
			LOGGER.log(Level.SEVERE, "KMS::: RedisHost is not set for KMS Agent::::");
		}
		return null;
	}

	protected static boolean isRedisUsed() {
		return useRedis;
	}

	/**
	 * The null check is repeated inside the synchronized method so that threads racing past the
	 * unsynchronized check in the getter still create only one instance. The volatile field makes
	 * that instance visible to the getter's fast path.
	 */
	private synchronized static KMSAgentRedisInterface createKMSRedisInterfaceInstance() throws EARException {
		if (kmsRedisInterface == null) {
			try {
				LOGGER.log(Level.INFO, ":::KMS Agent:::Creating Instance for KMS Redis Interface:::");
				kmsRedisInterface = (KMSAgentRedisInterface)Thread.currentThread().getContextClassLoader().loadClass(kmsRedisInterfaceClass).newInstance();
			}
			catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				LOGGER.log(Level.SEVERE, ":::KMS Agent:::Exception while Creating Instance for KMS Redis Interface:::" + e);
				throw new EARException(e, "E010_3");
			}
		}
		return kmsRedisInterface;
	}

	protected static KMSAgentRedisInterface getKMSRedisInterface() throws EARException {
		// Fast path without locking: once the instance exists, later calls skip the synchronized
		// creator.
		return kmsRedisInterface != null ? kmsRedisInterface : createKMSRedisInterfaceInstance();
	}

	private synchronized static KMSAgentDBInterface createKMSDBInterfaceInstance() throws EARException {
		if (kmsDBInterface == null) {
			try {
				LOGGER.log(Level.INFO, ":::KMS Agent:::Creating Instance for KMS DB Interface:::");
				kmsDBInterface = (KMSAgentDBInterface)Thread.currentThread().getContextClassLoader().loadClass(kmsDBInterfaceClass).newInstance();
			}
			catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				LOGGER.log(Level.SEVERE, ":::KMS Agent:::Exception while Creating Instance for KMS DB Interface:::" + e);
				throw new EARException(e, "E010_4");
			}
		}
		return kmsDBInterface;
	}

	protected static KMSAgentDBInterface getKMSDBInterface() throws EARException {
		return kmsDBInterface != null ? kmsDBInterface : createKMSDBInterfaceInstance();
	}


	private synchronized static KMSAgentMasterInterface createMasterInterfaceInstance() throws EARException {
		if (masterInterface == null) {
			try {
				LOGGER.log(Level.INFO, ":::KMS Agent:::Creating Instance for KMS Master Interface:::");
				// If the master class was never set, loading it can fail with a
				// NullPointerException. The catch list includes that exception, so it is reported
				// as E010_2 like other loading failures.
				masterInterface = (KMSAgentMasterInterface)Thread.currentThread().getContextClassLoader().loadClass(masterInterfaceClass).newInstance();
			}
			catch (InstantiationException | IllegalAccessException | ClassNotFoundException | NullPointerException e) {
				LOGGER.log(Level.SEVERE, ":::KMS Agent:::Exception while Creating Instance for KMS Master Interface:::" + e);
				throw new EARException(e, "E010_2");
			}
		}
		return masterInterface;
	}


	private static KMSAgentMasterInterface getMasterInterface() throws EARException {
		return masterInterface != null ? masterInterface : createMasterInterfaceInstance();
	}

	/**
	 * Calls getMasterKey on every build. The key and the IV therefore come from two separate calls
	 * to the master implementation.
	 */
	private static SecretKeySpec createMaterKeySpec() throws EARException, JSONException {
		KMSAgentMaster master = getMasterInterface().getMasterKey();
		byte[] masterKeyBytes = master.getMasterKey();
		masterKeySpec = new SecretKeySpec(masterKeyBytes, "AES");
		return masterKeySpec;
	}
	
	private static IvParameterSpec createMaterIVSpec() throws EARException, JSONException {
		KMSAgentMaster master = getMasterInterface().getMasterKey();
		byte[] masterIVBytes = master.getMasterIv();
		masterIVSpec = new IvParameterSpec(masterIVBytes);
		return masterIVSpec;
	}

	/**
	 * Once a spec is cached it is returned for the life of the process, so a later change to the
	 * master key is not picked up.
	 */
	protected static SecretKeySpec getMasterKeySpec() throws EARException, JSONException {
		return masterKeySpec != null ? masterKeySpec : createMaterKeySpec();
	}
	
	protected static IvParameterSpec getMasterIVSpec() throws EARException, JSONException {
		return masterIVSpec != null ? masterIVSpec : createMaterIVSpec();
	}
	
}

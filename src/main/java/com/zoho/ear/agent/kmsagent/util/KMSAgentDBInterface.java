package com.zoho.ear.agent.kmsagent.util;

/**
 * SQL queries performed by KMS Agent is provided by this interface.
 * Developers can use KMS Agents default KMSAgentDBUtil or create a new Class 
 * for implementing KMSAgentDBInterface with required overriden methods.
 *
 */
public interface KMSAgentDBInterface {

	/**
	 * DB function to retrieve symmetric Key.
	 * @param uniqueName Symmetric key name.
	 * @return Returns {@link KMSAgentKeyMeta} retrieved from DB.
	 * @throws Exception Generic Exception.
	 *
	 */
	KMSAgentKeyMeta getKey (String uniqueName) throws Exception;

	/**
	 * DB function to store Symmetric Key.
	 * @param key Symmetric key to be stored.
	 * @throws Exception Generic Exception.
	 *
	 */
	void storeKey (KMSAgentKeyMeta key) throws Exception;

	/**
	 * DB Function to fetch KeyPair from DB and returns keyPairMeta.
	 * @param id Key Id of Assymentric Key entry.
	 * @param algorithm Algorithm name of the KeyPair.
	 * @return Returns {@link KMSAgentKeypairMeta} retrieved from DB.
	 * @throws Exception Generic Exception.
	 *
	 */
	KMSAgentKeypairMeta getKeyPair (long id, String algorithm) throws Exception;

	/**
	 * DB Function to storeKey KeyPair in DB and returns Id.
	 * @param keyPairMeta Asymmetric KeyPair to be stored. 
	 * @return Returns corresponding keyPair Entry Id.
	 * @throws Exception Generic Exception.
	 *
	 */
	long storeKeyPair (KMSAgentKeypairMeta keyPairMeta) throws Exception;

	/**
	 * DB Function to update KeyPair in DB and returns count.
	 * @param keyPairMeta Asymmetric KeyPair to be stored. 
	 * @param keyId Key Id of Asymmetric Key entry.
	 * @return Returns number of rows affected/updation.
	 * @throws Exception Generic Exception.
	 *
	 */
	int updateKeyPair(KMSAgentKeypairMeta keyPairMeta, long keyId) throws Exception;

	/**
	 * Function to delete KeyPair.
	 * @param id Key Id of Asymmetric Key entry. 
	 * @throws Exception Generic Exception.
	 *
	 */
	void deleteKeyPair(long id) throws Exception;

	/**
	 * DB Function to retrieve algorithm.
	 * @param id Key Id of Asymmetric Key entries to retrieve algorithm.
	 * @return Returns algorithm of the corresponding KeyPairId.
	 * @throws Exception Generic Exception.
	 *
	 */
	String getAlgorithm(long id) throws Exception;
	
	/**
	 * DB Function to Check if Request keyPair present in DB.
	 * @param requestId Request UUID of the the request.
	 * @return keypair exists or not
	 * @throws Exception Generic Exception.
	 */
	boolean isRequestKeypairPresent(String requestId) throws Exception; 
	
	/**
	 * Stores ResponsePublicKey.
	 * @param publickey Response's Public Key.
	 * @param key Response's Key corresponding to KeyPair stored.
	 * @param keypairId corresponding Id of the KeyPair stored. 
	 * @throws Exception Generic Exception.
	 *
	 */
	void storeResponsePublickey(byte[] publickey, String key, int keypairId) throws Exception;

	/**
	 * Stores RequestKeyPair.
	 * @param keypair Request's KeyPair.
	 * @param requestId Request UUID of the the request.
	 * @throws Exception Generic Exception.
	 *
	 */
	void storeRequestKeyPair( KMSAgentKeypairMeta keypair, String requestId ) throws Exception;

	/**
	 * DB Function to fetch RequestPublickey from DB.
	 * @param requestId Request UUID of the the request.
	 * @return Returns Request's PublicKey retrieved from DB.
	 * @throws Exception Generic Exception.
	 *
	 */
	byte[] getRequestPublickey( String requestId ) throws Exception;

	/**
	 * DB Function to fetch RequestPrivatekey from DB.
	 * @param requestId Request UUID of the the request.
	 * @return Returns Request's PrivateKey retrieved from DB.
	 * @throws Exception Generic Exception.
	 *
	 */
	byte[] getRequestPrivatekey( String requestId ) throws Exception;

	/**
	 * DB Function to fetch Response from DB.
	 * @param key Response corresponding to KeyPair stored.
	 * @return Returns Response PublicKey retrieved from DB.
	 * @throws Exception Generic Exception.
	 *
	 */
	byte[] getResponsePublickey( String key ) throws Exception;

	/**
	 * Function to delete ResponsePublickey.
	 * @throws Exception Generic Exception.
	 *
	 */
	void deleteResponsePublickey() throws Exception;

}

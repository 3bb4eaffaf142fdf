/*
 * Reads and writes encrypted key material in the database through the "PersistenceLite" bean,
 * which every method looks up again, so the class keeps no state between calls. Data keys and
 * their IVs live in KMS_KeyStore under a key token. Key pairs live in KMS_KeyPairStore under a
 * KEYID that the store generates. Request key pairs and response public keys are kept per key
 * label in two payload tables. The response public keys carry an expiry, and
 * deleteResponsePublickey purges them a day after it passes. Every value arrives and leaves as
 * already-encrypted bytes; nothing here encrypts or decrypts.
 */
package com.zoho.ear.agent.kmsagent.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.ear.common.util.EARException;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements KMSAgentDBInterface as a thin query layer: each method builds its own query or row,
 * runs it once through the persistence bean and maps the result to bytes or meta objects.
 */
public class KMSAgentDBUtil implements KMSAgentDBInterface 
{
	private static final Logger LOGGER = Logger.getLogger(KMSAgentDBUtil.class.getName());
	
	@Override
	public KMSAgentKeyMeta getKey(String keyToken) throws Exception 
	{
		KMSAgentKeyMeta kmsKeyMetaObject = null;
		  Persistence per = null;
		  Iterator it = null;

		  // The bean is looked up on each call rather than cached in a field, so callers need no
		  // set-up order before using the class.
		  per = (Persistence) BeanUtil.lookup("PersistenceLite");

		  SelectQuery query = new SelectQueryImpl(Table.getTable("KMS_KeyStore"));
		  query.addSelectColumn(Column.getColumn("KMS_KeyStore", "*"));
		  // Matches rows whose KEY_TOKEN equals the given token; the false argument is the
		  // library's case-sensitivity flag.
		  Criteria c = new Criteria(Column.getColumn("KMS_KeyStore", "KEY_TOKEN"),keyToken,0,false);
		  query.setCriteria(c);
		  DataObject dataObject = per.get(query);
		  it = dataObject.getRows("KMS_KeyStore");
		  // Only the first matching row is read; when no row matches, the method returns null
		  // instead of throwing, unlike the key-pair lookups below.
		  if (it.hasNext()) 
		  {
			   Row r = (Row) it.next();
			   byte[] keyhash = null;
			   byte[] ivhash = null;
			   // The hash columns are optional: both must be present to be read, otherwise keyhash
			   // and ivhash are passed on as null.
			   if((ByteArrayInputStream) r.get("KEY_HASH")!=null && (ByteArrayInputStream) r.get("IV_HASH") !=null) 
			   {
				   keyhash = org.apache.commons.io.IOUtils.toByteArray((ByteArrayInputStream) r.get("KEY_HASH"));
				   ivhash = org.apache.commons.io.IOUtils.toByteArray((ByteArrayInputStream) r.get("IV_HASH"));
			   }
			   
			   // BLOB columns come back as ByteArrayInputStream and are drained into byte arrays
			   // with Commons IO before the meta object is built.
			   kmsKeyMetaObject = new KMSAgentKeyMeta(keyToken, org.apache.commons.io.IOUtils.toByteArray((ByteArrayInputStream) r.get("ENCRYPTED_KEY")),
					   org.apache.commons.io.IOUtils.toByteArray((ByteArrayInputStream) r.get("ENCRYPTED_IV")), keyhash, ivhash, 1, (String) r.get("ALGORITHM"));
		   LOGGER.log(Level.FINE, ":::::::::KMS Agent:::::Encrypted Key and Iv Fetched from DB::::::::::::"+keyToken);
		  }
		  return kmsKeyMetaObject;
	}

	@Override
	public void storeKey(KMSAgentKeyMeta kmsKeyMetaObject) throws Exception 
	{
		// Only DataAccessException is caught here and rewrapped as an EARException with code
		// E010_15; failures from the bean lookup propagate unchanged.
		try
		{
		  Persistence per = (Persistence) BeanUtil.lookup("PersistenceLite");
		  Timestamp time = new Timestamp(System.currentTimeMillis());
		  Row r = new Row("KMS_KeyStore");
		  r.set("KEY_TOKEN", kmsKeyMetaObject.getKeyToken());
		  r.set("ENCRYPTED_KEY", kmsKeyMetaObject.getEncryptedKeyBytes());
		  r.set("ENCRYPTED_IV", kmsKeyMetaObject.getEncryptedIVBytes());
		  r.set("CREATED_TIME", time);
		  r.set("MASTER_ID", kmsKeyMetaObject.getMasterId());
		  r.set("ALGORITHM",kmsKeyMetaObject.getAlgorithm());
		  DataObject d = new WritableDataObject();
		  d.addRow(r);
		  // Calling update on a WritableDataObject holding a new row writes it as an insert.
		  per.update(d);
		  LOGGER.log(Level.FINE, ":::::::::KMS Agent:::::Key and Iv updated in DB::::::::::::"+kmsKeyMetaObject.getKeyToken());
		}
		catch(DataAccessException dae)
		{
			LOGGER.log(Level.SEVERE,"KMS Agent:::KeyManagement Data Access Exception Caught While inserting Key in DB::::",dae);
			throw new EARException(dae,"E010_15");
		}
	}

	@Override
	public long storeKeyPair(KMSAgentKeypairMeta kmsAgentKeypairMetaObject) throws Exception 
	{
		Persistence per = null;
		  per = (Persistence) BeanUtil.lookup("PersistenceLite");

		  Timestamp time = new Timestamp(System.currentTimeMillis());
		  Row r = new Row("KMS_KeyPairStore");
		  r.set("ENC_PRIVATEKEY", kmsAgentKeypairMetaObject.getEncryptedPrivatekeyBytes());
		  r.set("ENC_PUBLICKEY", kmsAgentKeypairMetaObject.getEncryptedPublickeyBytes());
		  r.set("MASTER_ID", kmsAgentKeypairMetaObject.getMasterId());
		  r.set("CREATEDTIME", time);
		  r.set("LASTMODIFIEDTIME",time);
		  r.set("ALGORITHM",kmsAgentKeypairMetaObject.getAlgorithm());
		  r.set("ENC_PASSPHRASE",kmsAgentKeypairMetaObject.getEncryptedPassphraseBytes());

		  DataObject d = new WritableDataObject();
		  d.addRow(r);
		  DataObject dao =     per.update(d);
		  // KEYID is never set on the row, so the value generated on insert is read back from the
		  // DataObject returned by update and handed to the caller for later getKeyPair,
		  // updateKeyPair and deleteKeyPair calls.
		  long keyId=(long) dao.getFirstRow("KMS_KeyPairStore").get("KEYID");
		  LOGGER.log(Level.FINE, ":::KMS Agent KeyStore::::::::::{0}:::::::Key Pair Stored in DB::::::::::::{1}",new Object[]{kmsAgentKeypairMetaObject.getAlgorithm(),keyId});
		  return keyId;
	}
	
	/**
	 * Looks a pair up by both KEYID and ALGORITHM, so a caller passing the wrong algorithm for an
	 * existing id gets the same E010_16 error as a missing id.
	 */
	@Override
	public KMSAgentKeypairMeta getKeyPair(long keyid,String algorithm) throws Exception 
	{
		Persistence per = null;
		  Iterator it = null;

		  per = (Persistence) BeanUtil.lookup("PersistenceLite");

		  SelectQuery query = new SelectQueryImpl(Table.getTable("KMS_KeyPairStore"));
		  query.addSelectColumn(Column.getColumn("KMS_KeyPairStore", "*"));
		  // The algorithm clause uses comparator 10, while the id clause uses 0.
		  Criteria c = new Criteria(Column.getColumn("KMS_KeyPairStore", "KEYID"),keyid,0,false).
				  and(Column.getColumn("KMS_KeyPairStore", "ALGORITHM"),algorithm,10,false);
		  query.setCriteria(c);
		  DataObject dataObject = per.get(query);
		  it = dataObject.getRows("KMS_KeyPairStore");
		  if (it.hasNext()) 
		  {
		   Row r = (Row) it.next();
		   ByteArrayInputStream encryptedPublicKey = (ByteArrayInputStream) r.get("ENC_PUBLICKEY");
		   ByteArrayInputStream encryptedPrivateKey = (ByteArrayInputStream) r.get("ENC_PRIVATEKEY");
		   ByteArrayInputStream encryptedPassPhrase = (ByteArrayInputStream) r.get("ENC_PASSPHRASE");
		   int masterId = (int) r.get("MASTER_ID");
		   String algo = (String) r.get("ALGORITHM");
		   LOGGER.log(Level.FINE, ":::KMS Agent KeyStore::::::::::Encrypted KeyPair fetched from DB::::::::{0}",keyid);
		   // A null passphrase column is passed through as null rather than converted, so pairs
		   // stored without a passphrase still load.
		   if(encryptedPassPhrase!=null)
			   return new KMSAgentKeypairMeta(org.apache.commons.io.IOUtils.toByteArray(encryptedPublicKey),
					   org.apache.commons.io.IOUtils.toByteArray(encryptedPrivateKey),org.apache.commons.io.IOUtils.toByteArray(encryptedPassPhrase),masterId,algo);
		   else
			   return new KMSAgentKeypairMeta(org.apache.commons.io.IOUtils.toByteArray(encryptedPublicKey),
					   org.apache.commons.io.IOUtils.toByteArray(encryptedPrivateKey),null,masterId,algo); 
		  }
		  else
		  throw new EARException("E010_16");
	}

	/**
	 * Returns the number of rows changed, which is 0 when no row matches; it does not throw on a
	 * miss.
	 */
	@Override
	public int updateKeyPair(KMSAgentKeypairMeta kmsAgentKeypairMetaObject, long keyId) throws Exception {
		Persistence per = null;
		  per = (Persistence) BeanUtil.lookup("PersistenceLite");

		  Timestamp time = new Timestamp(System.currentTimeMillis());
		  UpdateQuery s = new UpdateQueryImpl("KMS_KeyPairStore");
		  Criteria c = new Criteria(Column.getColumn("KMS_KeyPairStore", "KEYID"),keyId,0,false)
				  .and(Column.getColumn("KMS_KeyPairStore", "ALGORITHM"),"PGP_4096",0,false);
		  s.setCriteria(c);
		  s.setUpdateColumn("ENC_PRIVATEKEY", kmsAgentKeypairMetaObject.getEncryptedPrivatekeyBytes());
		  s.setUpdateColumn("ENC_PUBLICKEY", kmsAgentKeypairMetaObject.getEncryptedPublickeyBytes());
		  s.setUpdateColumn("MASTER_ID", kmsAgentKeypairMetaObject.getMasterId());
		  // Only LASTMODIFIEDTIME is refreshed; CREATEDTIME from storeKeyPair is kept.
		  s.setUpdateColumn("LASTMODIFIEDTIME", time);
		  s.setUpdateColumn("ENC_PASSPHRASE", kmsAgentKeypairMetaObject.getEncryptedPassphraseBytes());
		  
		  // Runs as a single bulk update on the matched rows without loading them first.
		  int updatedRowCount = per.update(s);
		return updatedRowCount;
	}

	@Override
	public void deleteKeyPair(long keyid) throws Exception {
		Iterator it=null;
		Persistence per = (Persistence) BeanUtil.lookup("PersistenceLite");

		  SelectQuery query = new SelectQueryImpl(Table.getTable("KMS_KeyPairStore"));
		  query.addSelectColumn(Column.getColumn("KMS_KeyPairStore", "*"));
		  Criteria c = new Criteria(Column.getColumn("KMS_KeyPairStore", "KEYID"),keyid,0,false);
		  query.setCriteria(c);
		  DataObject dataObject = per.get(query);
		  it = dataObject.getRows("KMS_KeyPairStore");
		  // The select only checks that a row exists, so an unknown id raises E010_16 instead of
		  // silently deleting nothing.
		  if (it.hasNext())
		  {
		   Row r = (Row) it.next();
		   // Deletes by the same KEYID-only criteria, so every row with this id is removed
		   // whatever its algorithm.
		   per.delete(c);
		   LOGGER.log(Level.INFO, ":::KMS Agent KeyStore::::::::KeyPair Deleted in DB:::::::::::::::{0}",keyid);
		  }
		  else
		  throw new EARException("E010_16");
	}

	@Override
	public String getAlgorithm(long keyId) throws Exception {
		Persistence per = null;
		  Iterator it = null;

		  per = (Persistence) BeanUtil.lookup("PersistenceLite");

		  SelectQuery query = new SelectQueryImpl(Table.getTable("KMS_KeyPairStore"));
		  query.addSelectColumn(Column.getColumn("KMS_KeyPairStore", "*"));
		  // This criteria uses the three-argument constructor with no case flag, unlike the other
		  // lookups.
		  Criteria c = new Criteria(Column.getColumn("KMS_KeyPairStore", "KEYID"),keyId,0);
		  query.setCriteria(c);
		  DataObject dataObject = per.get(query);
		  it = dataObject.getRows("KMS_KeyPairStore");
		  if (it.hasNext())
		  {
		   Row r = (Row) it.next();
		   // Returns the algorithm of the first row for this id; a missing id throws E010_16.
		   return r.getString("ALGORITHM");
		   
		  } else
		  throw new EARException("E010_16");
	}

	@Override
	public boolean isRequestKeypairPresent(String keyLabel) throws Exception {
		Persistence per = (Persistence) BeanUtil.lookup("PersistenceLite");

	      SelectQuery query = new SelectQueryImpl(Table.getTable("KMS_PAYLOAD_KeypairStore"));
	      query.addSelectColumn(Column.getColumn("KMS_PAYLOAD_KeypairStore", "*"));
	      Criteria c = new Criteria(Column.getColumn("KMS_PAYLOAD_KeypairStore", "KEY_LABEL"),keyLabel,0,false);
	      query.setCriteria(c);
	      DataObject dataObject = per.get(query);
	      Iterator it = dataObject.getRows("KMS_PAYLOAD_KeypairStore");
	      // True when at least one request key pair is stored under the label; only existence is
	      // checked, not contents.
	      return it.hasNext();
	}

	@Override
	public void storeResponsePublickey(byte[] encryptedPublickeyBytes,String keyLabel,int expiry) throws Exception {
		// expiry is in hours
		long expiredTime = expiry*60L*60L*1000L; 
		// Expiry is given in hours and converted with long literals so the product cannot overflow
		// int: 24 hours gives 24*3600000 = 86,400,000 ms, and an int product would wrap for expiry
		// above 596 hours.
		Persistence per = null;
	    per = (Persistence) BeanUtil.lookup("PersistenceLite");

	    Timestamp time = new Timestamp(System.currentTimeMillis());
	    Row r = new Row("KMS_PAYLOAD_Web_Client_Key_Table");
	    r.set("KEY_LABEL",keyLabel);
	    r.set("ENC_PUBLICKEY", encryptedPublickeyBytes);
	    r.set("CREATEDTIME", time);
	    r.set("LASTMODIFIEDTIME",time);
	    // Algorithm, master id and key size are fixed to RSA, 1 and 2048 whatever key bytes are
	    // passed in.
	    r.set("ALGORITHM","RSA");
	    r.set("MASTER_ID",1);
	    r.set("KEY_SIZE",2048);
	    r.set("EXPIRY",expiry);
	    // EXPIRED_TIME is now plus the expiry span; with expiry 24 it lands one day after
	    // insertion, and deleteResponsePublickey purges it one further day later.
	    r.set("EXPIRED_TIME",new Timestamp(System.currentTimeMillis()+expiredTime));
	    
	    DataObject d = new WritableDataObject();
	    d.addRow(r);
	    per.update(d);
	    LOGGER.log(Level.FINE, ":::KMS Agent EARKeyManager:::::::::Response Public Stored in DB:::keylabel:{0}",keyLabel);
	}

	/**
	 * Writes one row per label into the table that isRequestKeypairPresent, getRequestPublickey
	 * and getRequestPrivatekey read from.
	 */
	@Override
	public void storeRequestKeyPair(KMSAgentKeypairMeta kmsAgentKeypairMetaObject,String keyLabel) throws Exception {
		Persistence per = null;
		  per = (Persistence) BeanUtil.lookup("PersistenceLite");

		  Timestamp time = new Timestamp(System.currentTimeMillis());
		  Row r = new Row("KMS_PAYLOAD_KeypairStore");
		  r.set("KEY_LABEL",keyLabel);
		  r.set("ENC_PRIVATEKEY", kmsAgentKeypairMetaObject.getEncryptedPrivatekeyBytes());
		  r.set("ENC_PUBLICKEY", kmsAgentKeypairMetaObject.getEncryptedPublickeyBytes());
		  r.set("ALGORITHM", kmsAgentKeypairMetaObject.getAlgorithm());
		  r.set("KEY_SIZE", kmsAgentKeypairMetaObject.getKeySize());
		  r.set("MASTER_ID", kmsAgentKeypairMetaObject.getMasterId());
		  r.set("CREATEDTIME", time);
		  r.set("LASTMODIFIEDTIME",time);
		  r.set("ALGORITHM",kmsAgentKeypairMetaObject.getAlgorithm());

		  DataObject d = new WritableDataObject();
		  d.addRow(r);
		  per.update(d);
		  LOGGER.log(Level.FINE, ":::KMS Agent EARKeyManager::::::::::Request Keypair Stored in DB:::keylabel:{0}",keyLabel);
		
	}

	/**
	 * Logs before the lookup, so the message appears even when getRequestKey then throws E020_1.
	 */
	@Override
	public byte[] getRequestPublickey(String keyLabel) throws Exception {
		LOGGER.log(Level.FINE, ":::KMS Agent EARKeyManager::::::::::Encrypted Request PublicKey fetched from DB:::keylabel:{0}",keyLabel);
		return getRequestKey("ENC_PUBLICKEY", keyLabel);
	}

	@Override
	public byte[] getRequestPrivatekey(String keyLabel) throws Exception {
		LOGGER.log(Level.FINE, ":::KMS Agent EARKeyManager::::::::::Encrypted Request PrivateKey fetched from DB:::keylabel:{0}",keyLabel);
		return getRequestKey("ENC_PRIVATEKEY", keyLabel);
	}
	
	/**
	 * Shared reader for both request-key getters; columnName chooses which encrypted column is
	 * returned from the row matching the label.
	 */
	private byte[] getRequestKey(String columnName,String keyLabel) throws Exception 
	{
		Persistence per = null;
		  Iterator it = null;

		  per = (Persistence) BeanUtil.lookup("PersistenceLite");

		  SelectQuery query = new SelectQueryImpl(Table.getTable("KMS_PAYLOAD_KeypairStore"));
		  query.addSelectColumn(Column.getColumn("KMS_PAYLOAD_KeypairStore", "*"));
		  Criteria c = new Criteria(Column.getColumn("KMS_PAYLOAD_KeypairStore", "KEY_LABEL"),keyLabel,0,false);
		  query.setCriteria(c);
		  DataObject dataObject = per.get(query);
		  it = dataObject.getRows("KMS_PAYLOAD_KeypairStore");
		  if (it.hasNext()) 
		  {
		   Row r = (Row) it.next();

		   // The column name is passed straight to Row.get, so it must name a BLOB column of
		   // KMS_PAYLOAD_KeypairStore for the cast to hold.
		   ByteArrayInputStream encryptedKeyBytes = (ByteArrayInputStream) r.get(columnName);
		   return org.apache.commons.io.IOUtils.toByteArray(encryptedKeyBytes);
		  }
		  else
		  throw new EARException("E020_1");
	}

	/**
	 * Reads the label's row from the table written by storeResponsePublickey; a missing label
	 * throws E020_2.
	 */
	@Override
	public byte[] getResponsePublickey(String keyLabel) throws Exception {
		Persistence per = null;
		  Iterator it = null;

		  per = (Persistence) BeanUtil.lookup("PersistenceLite");

		  SelectQuery query = new SelectQueryImpl(Table.getTable("KMS_PAYLOAD_Web_Client_Key_Table"));
		  query.addSelectColumn(Column.getColumn("KMS_PAYLOAD_Web_Client_Key_Table", "*"));
		  Criteria c = new Criteria(Column.getColumn("KMS_PAYLOAD_Web_Client_Key_Table", "KEY_LABEL"),keyLabel,0,false);
		  query.setCriteria(c);
		  DataObject dataObject = per.get(query);
		  it = dataObject.getRows("KMS_PAYLOAD_Web_Client_Key_Table");
		  if (it.hasNext()) 
		  {
		   Row r = (Row) it.next();

		   ByteArrayInputStream encryptedKeyBytes = (ByteArrayInputStream) r.get("ENC_PUBLICKEY");
		   LOGGER.log(Level.FINE, ":::KMS Agent EARKeyManager::::::::::Encrypted Response PublicKey fetched from DB:::keylabel:{0}",keyLabel);
		   return org.apache.commons.io.IOUtils.toByteArray(encryptedKeyBytes);
		  }
		  else
		  throw new EARException("E020_2");
	}

	@Override
	public void deleteResponsePublickey() throws Exception {
		Persistence per = null;
		Iterator it = null;
		// keys are removed one day after they expired
		long currentTime = System.currentTimeMillis()-(24*60*60*1000);
		// The cutoff is one day before now (86,400,000 ms), so a key whose EXPIRED_TIME passed an
		// hour ago is still kept.
		per = (Persistence) BeanUtil.lookup("PersistenceLite");

		SelectQuery query = new SelectQueryImpl(Table.getTable("KMS_PAYLOAD_Web_Client_Key_Table"));
		query.addSelectColumn(Column.getColumn("KMS_PAYLOAD_Web_Client_Key_Table", "*"));
		// Compares EXPIRED_TIME against the cutoff with comparator 6 and loads every matching row.
		Criteria c = new Criteria(Column.getColumn("KMS_PAYLOAD_Web_Client_Key_Table", "EXPIRED_TIME"),new Timestamp(currentTime),6);
		query.setCriteria(c);
		DataObject dataObject = per.get(query);
		it = dataObject.getRows("KMS_PAYLOAD_Web_Client_Key_Table");
		while (it.hasNext()) 
		{
			Row r = (Row) it.next();
			long expiredTime= r.getTimestamp("EXPIRED_TIME").getTime();
			LOGGER.log(Level.INFO, ":::KMS Agent EARKeyManager:::Response Publickey deleted:::Expiry time:{0} Current time:{1} KeyLabel:{2}",new Object[]{new Date(expiredTime).toLocaleString(),new Date(currentTime).toLocaleString(),r.getString("KEY_LABEL")});
			// Rows are deleted one by one inside the loop, each logged with its expiry, the cutoff
			// and its key label.
			per.delete(r);
		}
	}
	
}

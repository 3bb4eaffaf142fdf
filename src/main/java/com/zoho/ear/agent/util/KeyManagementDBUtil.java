/*
 * Stores, reads and deletes per-organisation data keys in the KMS_KeyStore table, encrypting each
 * key under an organisation key passed in as a JSON holder of a SecretKeySpec and an
 * IvParameterSpec. storeKey writes new keys with AES/GCM, puts a random IV in front of the
 * ciphertext and marks the row AES-256/GCM. getKey finds the row for a token and org, unpacks that
 * layout, and also decrypts rows of any other ALGORITHM with AES/CTR, checking them against stored
 * hashes. deleteKey removes a row and records an audit entry, and the partition methods keep a
 * partition number per org in KMS_Partition; every method resolves its Persistence bean per org
 * and matches rows on the numeric id from getLongOrgId.
 */
package com.zoho.ear.agent.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PushbackInputStream;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyManagementDBUtil {

	private static final Logger LOGGER = Logger.getLogger(KeyManagementDBUtil.class.getName());

	/**
	 * To retrieve the key from database based on key token and org id
	 * 
	 * @param keyToken
	 * @return JSONObject
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject getKey(String keyToken, String orgId, JSONObject orgKeyIv) throws Exception {
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec=null;
		JSONObject keyiv = new JSONObject();
		Persistence per = null;
		Iterator it = null;
		// Rows are matched on both KEY_TOKEN and KEY_ID, where KEY_ID is the org id parsed by
		// getLongOrgId, so a non-numeric orgId searches for KEY_ID -1.
		per = (Persistence) BeanUtil.lookup("Persistence-NT", orgId);
		SelectQuery query = new SelectQueryImpl(Table.getTable("KMS_KeyStore"));
		query.addSelectColumn(Column.getColumn("KMS_KeyStore", "*"));
		Criteria c = new Criteria(Column.getColumn("KMS_KeyStore", "KEY_TOKEN"), keyToken, 0, false);
		c = c.and(Column.getColumn("KMS_KeyStore", "KEY_ID"), getLongOrgId(orgId), 0, false);
		query.setCriteria(c);
		DataObject dataObject = per.get(query);
		it = dataObject.getRows("KMS_KeyStore");
		// When no row matches, the empty keyiv is returned without a status field rather than
		// throwing, so callers must check for status.
		if (it.hasNext()) {
			Row r = (Row) it.next();
			try {
				// orgKeyIv must hold the key and IV objects themselves under "key" and "iv"; a
				// missing field raises JSONException, rethrown as E001_11.
				keySpec = (SecretKeySpec) orgKeyIv.get("key");
				ivSpec = (IvParameterSpec) orgKeyIv.get("iv");
			} catch (JSONException e) {
				LOGGER.log(Level.SEVERE, "KMS Module:::JSONException while fetching key and iv from response json:::", e);
				throw new EARException(e, "E001_11");
			}
			
			if (keySpec == null || ivSpec == null) {
				LOGGER.log(Level.SEVERE, ":::KMS MODULE:::Unable to Decrypt DEK:::KEK Spec is NULL:::" + keyToken);
				throw new EARException("E008_2");
			}
			
			//no hash verification for GCM algorithm
			if(((String) r.get("ALGORITHM")).equals("AES-256/GCM")) {
				ByteArrayInputStream returnStream = (ByteArrayInputStream) r.get("ENCRYPTED_KEY");
				// The pushback capacity lets the prefix bytes be pushed back when the blob turns
				// out not to start with the module prefix.
				PushbackInputStream keywithMasterIv = new PushbackInputStream(returnStream, AgentConstants.MODULE_PREFIX.length);
				byte [] masterIv = new byte[AgentConstants.GCM_IV_LENGTH];
				byte [] kmsIdPrefix = new byte [5];
				// Prefixed blobs are laid out as 5 prefix bytes, 2 ASCII digits giving an id
				// length, that many id bytes, then the GCM IV and the ciphertext.
				keywithMasterIv.read(kmsIdPrefix,0,5);
				if(Arrays.equals(kmsIdPrefix, AgentConstants.MODULE_PREFIX)) {
					byte [] kmsIdLength=new byte [2];
					keywithMasterIv.read(kmsIdLength,0,2);
					// For example, length bytes "12" give kmsIdlen 12, so 12 id bytes are skipped
					// before the IV; non-digit bytes make parseInt throw NumberFormatException.
					int kmsIdlen=Integer.parseInt(new String(kmsIdLength));
					byte [] kmsIdvalue=new byte [kmsIdlen];
					keywithMasterIv.read(kmsIdvalue, 0,kmsIdlen);
					keywithMasterIv.read(masterIv,0,AgentConstants.GCM_IV_LENGTH);
				}
				else {
					// Without the prefix, the blob is the IV followed by the ciphertext, which is
					// the layout storeKey writes.
					keywithMasterIv.unread(kmsIdPrefix);
					keywithMasterIv.read(masterIv,0,AgentConstants.GCM_IV_LENGTH);
				}				
				// Everything after the IV is the GCM ciphertext together with its authentication
				// tag.
				byte[] key = IOUtils.toByteArray(keywithMasterIv);
				IvParameterSpec uniqueIvSpec = new IvParameterSpec(masterIv);
				Cipher decryptCipher = EncryptUtil.getCipherInstance(keySpec, uniqueIvSpec, EncryptUtil.DECRYPTMODE, "AES/GCM/NoPadding");
				try {
					// Because the cipher is in decrypt mode, encryptBytes returns the plaintext
					// key here.
					byte[] decryptedKey = EncryptUtil.encryptBytes(decryptCipher, key, key.length);
					
					// storeKey encrypts the IV under the same org key and the same masterIv as the
					// key, so it is decrypted with the cipher built from the IV taken from
					// ENCRYPTED_KEY.
					if((ByteArrayInputStream) r.get("ENCRYPTED_IV")!=null) {
						byte [] decryptedIv=null;
						byte [] iv = IOUtils.toByteArray((ByteArrayInputStream) r.get("ENCRYPTED_IV"));	
						decryptedIv=EncryptUtil.encryptBytes(decryptCipher, iv, iv.length);
						keyiv.put("iv", HexConverterUtil.BASE16_ENCODE(decryptedIv));
						LOGGER.log(Level.FINE, "GCM::::::::::KMS Module::::Key and IV Both Returned::::::::::::{0}", new Object[]{keyToken});	
					}
					
					LOGGER.log(Level.INFO, "GCM::::::::::KMS Module::::Key Verified::::::::::::{0}", new Object[]{keyToken});					
					keyiv.put("status", "success");
					keyiv.put("key", HexConverterUtil.BASE16_ENCODE(decryptedKey));
					keyiv.put("err_msg", -1);
	
				}catch(EARException e) {
					LOGGER.log(Level.SEVERE, "GCM:::KMS MODULE:::Key Verification Failed:::::{0}:::::for OrgId:::{1}", new Object[]{keyToken , orgId});
					throw new EARException("E008_1");
				}
			}	
			else {
				byte[] key = IOUtils.toByteArray((ByteArrayInputStream) r.get("ENCRYPTED_KEY"));
				// Rows of any other ALGORITHM have no per-row IV; they are decrypted with the
				// org's own ivSpec and then checked against KEY_HASH and IV_HASH.
				Cipher decryptCipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.DECRYPTMODE, "AES/CTR/NoPadding");
				byte[] decryptedKey = EncryptUtil.encryptBytes(decryptCipher, key, key.length);
				byte [] decryptedIv=null;
				String decryptedIvString=null;
				// Starts as true so that a row without ENCRYPTED_IV is judged on the key hash
				// alone.
				boolean ivCompare=true;
				if((ByteArrayInputStream) r.get("ENCRYPTED_IV")!=null) {
					byte [] iv = IOUtils.toByteArray((ByteArrayInputStream) r.get("ENCRYPTED_IV"));	
					decryptedIv=EncryptUtil.encryptBytes(decryptCipher, iv, iv.length);
					decryptedIvString=HexConverterUtil.BASE16_ENCODE(decryptedIv);
					ivCompare=HexConverterUtil.BASE16_ENCODE(EncryptUtil.getHash(decryptedIv))
							.equals(HexConverterUtil.BASE16_ENCODE(IOUtils.toByteArray((ByteArrayInputStream) r.get("IV_HASH"))));
					keyiv.put("iv", decryptedIvString); 
					LOGGER.log(Level.FINE, "::::::::::KMS Module::::Key and IV Both Returned::::::::::::{0}", new Object[]{keyToken});
				}
				
				// Compares hex forms of the hash of the decrypted key and the stored KEY_HASH;
				// both this and ivCompare must hold, or E008_1 is thrown.
				if (HexConverterUtil.BASE16_ENCODE(EncryptUtil.getHash(decryptedKey))
						.equals(HexConverterUtil.BASE16_ENCODE(IOUtils.toByteArray((ByteArrayInputStream) r.get("KEY_HASH"))))
						&& ivCompare) {
					LOGGER.log(Level.INFO, "::::::::::KMS Module::::Key Verified::::::::::::" + keyToken);					
					keyiv.put("status", "success");
					keyiv.put("key", HexConverterUtil.BASE16_ENCODE(decryptedKey));
					keyiv.put("err_msg", -1);
	
				} else {
					LOGGER.log(Level.SEVERE, ":::KMS MODULE:::Key Verification Failed:::::" + keyToken + ":::::for OrgId:::" + orgId);
					throw new EARException("E008_1");
				}
			}
		}
		return keyiv;
	}
	
	/**
	 * To store the Key into DB along with IV based on org id
	 * 
	 * @param keyToken
	 * @param keyBytes
	 * @param ivBytes
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static void storeKey(String keyToken, String orgId,  JSONObject orgKeyIv, byte[] keyBytes, byte[] ivBytes) throws Exception {
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec=null;
		try {
			// Only the org key is taken from orgKeyIv; its IV is not used because each stored key
			// gets a fresh GCM IV.
			keySpec = (SecretKeySpec) orgKeyIv.get("key");
		} catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "KMS:::JSONException while fetching key and iv from response json:::", e);
			throw new EARException(e, "E001_11");
		}
		
		if (keySpec == null) {
			throw new EARException("E008_1");
		}
		// A new random IV per call keeps the key and IV it encrypts tied to this row, as getKey
		// reads it back from the front of ENCRYPTED_KEY.
		byte [] masterIv = RandomGenerator.getAESGCMIV();
		ivSpec = new IvParameterSpec(masterIv); 
		Cipher encryptCipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.ENCRYPTMODE, "AES/GCM/NoPadding");
		byte[] newEncryptedKeyValue = EncryptUtil.encryptBytes(encryptCipher, keyBytes, keyBytes.length);
		// The IV is written before the ciphertext with no module prefix, matching the unprefixed
		// path in getKey.
		ByteArrayOutputStream keywithMasterIv = new ByteArrayOutputStream( );
		keywithMasterIv.write( masterIv );
		keywithMasterIv.write( newEncryptedKeyValue );
		Persistence per = null;
		per = (Persistence) BeanUtil.lookup("Persistence-NT", orgId);
		Timestamp time = new Timestamp(System.currentTimeMillis());
		Row r = new Row("KMS_KeyStore");
		r.set("KEY_TOKEN", keyToken);
		r.set("ENCRYPTED_KEY", keywithMasterIv.toByteArray());
		if(ivBytes!=null) {
			// The IV is encrypted with the same key and masterIv, which is why getKey can decrypt
			// it with the IV read from ENCRYPTED_KEY.
			Cipher encryptIvCipher = EncryptUtil.getCipherInstance(keySpec, ivSpec, EncryptUtil.ENCRYPTMODE, "AES/GCM/NoPadding");
			r.set("ENCRYPTED_IV", EncryptUtil.encryptBytes(encryptIvCipher, ivBytes, ivBytes.length));
			// IV_HASH is the hash of the plain IV; no KEY_HASH is written, since GCM rows are not
			// hash-checked on read.
			r.set("IV_HASH",EncryptUtil.getHash(ivBytes));
		}
		r.set("KEY_ID", getLongOrgId(orgId));
		r.set("CREATED_TIME", time);
		// This marker sends the row down getKey's GCM branch.
		r.set("ALGORITHM", "AES-256/GCM");
		DataObject d = new WritableDataObject();
		d.addRow(r);
		per.update(d);
		LOGGER.log(Level.FINE, "GCM:::::::::KMS MODULE:::::Key and Iv updated in DB::::::::::::{0}", new Object[]{keyToken});
	}

	/**
	 * To delete the key from DB based on key Token
	 * 
	 * @param keyToken
	 * @throws Exception
	 */
	protected static void deleteKey(String keyToken, String orgId) throws Exception {
		Iterator it = null;
		Persistence per = (Persistence) BeanUtil.lookup("Persistence-NT", orgId);
		SelectQuery query = new SelectQueryImpl(Table.getTable("KMS_KeyStore"));
		query.addSelectColumn(Column.getColumn("KMS_KeyStore", "*"));
		Criteria c = new Criteria(Column.getColumn("KMS_KeyStore", "KEY_TOKEN"), keyToken, 0, false);
		c = c.and(Column.getColumn("KMS_KeyStore", "KEY_ID"), getLongOrgId(orgId), 0, false);
		query.setCriteria(c);
		// The row is read first so its CREATED_TIME can be copied into the audit entry after the
		// delete.
		DataObject dataObject = per.get(query);
		it = dataObject.getRows("KMS_KeyStore");
		if (it.hasNext()) {
			Row r = (Row) it.next();
			// Deletes with the same token and org criteria used to find the row.
			per.delete(c);
			addDeleteKeyAuditEntry(keyToken, orgId, (Timestamp) r.get("CREATED_TIME"));
			LOGGER.log(Level.INFO, "KMS Module:::::::Key Deleted in DB:::::::" + keyToken);			
		} else {
			// E008_9 signals that no row exists for this token and org, and in that case no audit
			// entry is written.
			throw new EARException("E008_9");
		}
	}

	private static void addDeleteKeyAuditEntry(String keyToken, String orgId, Timestamp createdTime) throws Exception {
		Persistence per = (Persistence) BeanUtil.lookup("Persistence-NT", orgId);
		Timestamp time = new Timestamp(System.currentTimeMillis());
		// Each audit row records the token, the org id, when it was deleted, the delete action and
		// the key's original creation time.
		Row r = new Row("KMS_KeyStore_Audit");
		r.set("KEY_TOKEN", keyToken);
		r.set("KEY_ID", getLongOrgId(orgId));
		r.set("AUDIT_TIME", time);
		r.set("AUDIT_ACTION", AgentConstants.KMS_AUDIT_DELETE);
		r.set("CREATED_TIME", createdTime);
		DataObject d = new WritableDataObject();
		d.addRow(r);
		per.update(d);
		LOGGER.log(Level.FINE, "KMS Module:::Deleted Key Entry Added:::" + keyToken);
	}

	protected static void deletePartitionId(String orgId) throws Exception {
		Persistence per = (Persistence) BeanUtil.lookup("Persistence-NT", orgId);
		// Removes every partition row whose KEY_ID matches the org.
		Criteria c = new Criteria(Column.getColumn("KMS_Partition", "KEY_ID"), getLongOrgId(orgId), 0, false);
		per.delete(c);
	}

	@SuppressWarnings("unchecked")
	public static int getKMSPartitionId(String orgId) throws Exception {
		Persistence per = null;
		Iterator it = null;
		per = (Persistence) BeanUtil.lookup("Persistence-NT", orgId);
		SelectQuery query = new SelectQueryImpl(Table.getTable("KMS_Partition"));
		query.addSelectColumn(Column.getColumn("KMS_Partition", "*"));
		Criteria c = new Criteria(Column.getColumn("KMS_Partition", "KEY_ID"), getLongOrgId(orgId), 0, false);
		query.setCriteria(c);
		DataObject dataObject = per.get(query);
		it = dataObject.getRows("KMS_Partition");
		if (it.hasNext()) {
			Row r = (Row) it.next();
			// Only the first matching row is used; the stored value is cast straight to int.
			return (int) r.get("KMS_PARTITION_ID");
		}
		// -1 means the org has no partition row yet.
		return -1;
	}

	public static void storeKMSPartitionId(String orgId, int kmsPartitionId) {

		try {
			Persistence per = null;
			per = (Persistence) BeanUtil.lookup("Persistence-NT", orgId);
			Timestamp time = new Timestamp(System.currentTimeMillis());
			Row r = new Row("KMS_Partition");
			r.set("KEY_ID", getLongOrgId(orgId));
			r.set("KMS_PARTITION_ID", kmsPartitionId);
			r.set("CREATED_TIME", time);
			DataObject d = new WritableDataObject();
			d.addRow(r);
			per.update(d);
			LOGGER.log(Level.INFO, ":::::::::KMS MODULE:::::Partition Entry added for new KEK::::::::::::" + orgId);
		} catch (Exception e) {
			// Failures are only logged, so a caller cannot tell whether the partition row was
			// saved.
			LOGGER.log(Level.SEVERE, ":::KMS MODULE:::::Exception while adding Partition Entry for KEK:::" + orgId
					+ "::::", e);
		}

	}
	
	protected static long getLongOrgId(String orgId) {

		long orgID = -1;

		try {
			// For example, " 123 " trims to 123, while "abc" or a null orgId lands in the catch
			// and gives -1.
			orgID = Long.parseLong(orgId.trim());
		} catch (Exception e) {
			LOGGER.log(Level.INFO, ":::::::::KMS MODULE:::::String value given for ORG ID::::::::::::" + orgId);
			orgID = -1;
		}

		return orgID;
	}
}

/*
 * Stores, reads and removes encrypted session-key rows in the KmsSessionKeyStore table of each
 * space's persistence service, which is looked up through BeanUtil by spaceId. Rows are found by
 * KEY_ID, and CREATED_TIME and EXPIRY_TIME hold epoch milliseconds. Writes receive key bytes the
 * caller has already encrypted, while the read path fetches the space's data encryption key itself
 * to decrypt them. An expired row can be overwritten by a new store or removed in batches by
 * cleanupExpiredKeys.
 */
package com.zoho.ear.payloadencryptagent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.ear.agent.util.KeyManagementCache;
import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EncryptUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class SessionKeyManagementDBUtil {

    static final Logger LOGGER = Logger.getLogger(SessionKeyManagementDBUtil.class.getName());

    protected static void storeSessionKey(String spaceId, String keyId, byte[]  encryptedKey, int keyExpiry)
            throws Exception {

        Timestamp now = new Timestamp(System.currentTimeMillis());
        Calendar calendar = Calendar.getInstance();
        // keyExpiry counts hours added to the current time: 24 makes the row expire one day after
        // this call, and zero makes it expire at once.
        calendar.add(Calendar.HOUR, keyExpiry);
        Timestamp expiryTimestamp = new Timestamp(calendar.getTimeInMillis());



        Persistence per = (Persistence) BeanUtil.lookup("Persistence-NT", spaceId);
        SelectQuery query = new SelectQueryImpl(Table.getTable("KmsSessionKeyStore"));
        query.addSelectColumn(Column.getColumn("KmsSessionKeyStore","*"));
        Criteria c = new Criteria(Column.getColumn("KmsSessionKeyStore", "KEY_ID"),keyId, 0, false);
        query.setCriteria(c);
        DataObject dataObject = per.get(query);
        Iterator it = dataObject.getRows("KmsSessionKeyStore");
        if (it.hasNext())
        {
            Row r = (Row) it.next();
            Timestamp expiryTime = new Timestamp(r.getLong("EXPIRY_TIME"));
            // Only the first matching row is examined; it blocks the store while its expiry is now
            // or later (E008_17), and an expired row is overwritten in place, reusing the same
            // KEY_ID.
            if(!expiryTime.before(new Date()))
            {
                LOGGER.log(Level.SEVERE,"Key already exists with given key id {0}" , keyId);
                throw new EARException("E008_17");
            }
            r.set("ENCRYPTED_KEY", encryptedKey);
            r.set("CREATED_TIME", System.currentTimeMillis());
            r.set("EXPIRY_TIME", expiryTimestamp.getTime());
            // The row is changed inside the DataObject first, and per.update then writes that
            // DataObject back.
            dataObject.updateRow(r);
            per.update(dataObject);
            LOGGER.log(Level.INFO,"Expired Session key updated succesfully keyId {0} spaceId {1}" , new Object[]{keyId,spaceId});
        }
        else
        {
            Row r = new Row("KmsSessionKeyStore");
            r.set("KEY_ID", keyId);
            r.set("ENCRYPTED_KEY", encryptedKey);
            r.set("CREATED_TIME", System.currentTimeMillis());
            r.set("EXPIRY_TIME", expiryTimestamp.getTime());
            DataObject d = new WritableDataObject();
            d.addRow(r);
            per.add(d);
            LOGGER.log(Level.INFO, "Session key added succesfully keyId {0} spaceId {1}" , new Object []{keyId,spaceId});
        }

    }

    protected static SessionKey getSessionKeyFromDb (String spaceId, String keyId) throws EARException {
       try {
           String refreshToken = EARKeyManager.getEARRefreshToken();

           if (refreshToken == null || refreshToken.isEmpty()) {
               LOGGER.log(Level.SEVERE, "EARKeyManager:::RefreshToken is not set:::");

               throw new EARException("E019_19");
           }
           // The same encrypt-operation data key that SessionKeyManagementCache.storeSessionKey
           // used to wrap the value is fetched here to unwrap it.
           JSONObject keyIv = KeyManagementCache.getKMSDEK(Long.parseLong(spaceId), AgentConstants.OPERATION_ENCRYPT, refreshToken);
           SecretKeySpec keySpec = (SecretKeySpec) keyIv.get("key");

           Persistence per = (Persistence) BeanUtil.lookup("Persistence-NT", spaceId);
           SelectQuery query = new SelectQueryImpl(Table.getTable("KmsSessionKeyStore"));
           query.addSelectColumn(Column.getColumn("KmsSessionKeyStore", "*"));
           Criteria c = new Criteria(Column.getColumn("KmsSessionKeyStore", "KEY_ID"), keyId, 0, false);
           query.setCriteria(c);
           DataObject dataObject = per.get(query);
           Iterator it = dataObject.getRows("KmsSessionKeyStore");
           if (!it.hasNext()) {
               LOGGER.log(Level.SEVERE, "Session key not found with keyId {0} spaceId {1}" , new Object[]{keyId, spaceId});

               throw new EARException("E008_15");
           }
           Row r = (Row) it.next();
           Timestamp expiryTime = new Timestamp(r.getLong("EXPIRY_TIME"));
           // Expired rows are refused with E008_14 even though they stay in the table until they
           // are overwritten or cleaned up.
           if (expiryTime.before(new java.util.Date())) {
               LOGGER.log(Level.SEVERE, "Expired Session key fetched with keyId {0} spaceId {1}" , new Object[]{keyId,spaceId});

               throw new EARException("E008_14");
           }
           // The binary column is read as a ByteArrayInputStream, decrypted with the space key and
           // turned into a UTF-8 string.
           ByteArrayInputStream encryptedKey = (ByteArrayInputStream) r.get("ENCRYPTED_KEY");
           byte[] plainKey = EncryptUtil.decryptKey(encryptedKey, keySpec);
           String key = new String(plainKey, StandardCharsets.UTF_8);
           LOGGER.log(Level.INFO, "Session key fetched with keyId {0} spaceId {1}" , new Object []{ keyId,spaceId});

           // The expiry is returned with the key so the cache can reject the entry once it lapses,
           // even before the cache's own validity period ends.
           return new SessionKey(key, expiryTime);
       }
       catch (EARException ex){
          // EARException codes such as E008_15 and E008_14 pass through; any other failure,
          // including a spaceId that is not numeric, becomes E008_13.
          throw ex;
       }
       catch (Exception e){
           LOGGER.log(Level.SEVERE,"Exception while Fetching Session key with keyId {0} spaceId {1}" , new Object[]{keyId, spaceId});
           LOGGER.log(Level.SEVERE,"Exception while Fetching Session key", e);
           throw new EARException("E008_13");
       }

    }

    protected static void deleteSessionKey (String spaceId, String keyId) throws Exception{
        Persistence per = (Persistence) BeanUtil.lookup("Persistence-NT", spaceId);
        SelectQuery query = new SelectQueryImpl(Table.getTable("KmsSessionKeyStore"));
        query.addSelectColumn(Column.getColumn("KmsSessionKeyStore","*"));
        Criteria c = new Criteria(Column.getColumn("KmsSessionKeyStore", "KEY_ID"),keyId, 0, false);
        query.setCriteria(c);
        DataObject dataObject = per.get(query);
        Iterator it = dataObject.getRows("KmsSessionKeyStore");
        // Existence is checked first so that deleting an unknown key raises E008_15 instead of
        // silently doing nothing; the delete itself uses the same KEY_ID criteria.
        if(it.hasNext()){
            per.delete(c);
            LOGGER.log(Level.INFO, "Key deleted successfully, keyId {0} spaceId {1}" , new Object[]{keyId,spaceId});
            return;
        }
        LOGGER.log(Level.SEVERE, "Session key not found with keyId {0} spaceId {1}" , new Object[]{keyId,spaceId});

        throw new EARException("E008_15");
    }

    protected static void cleanupExpiredKeys (String spaceId ) throws EARException {
        try{
            Persistence per = (Persistence) BeanUtil.lookup("Persistence-NT", spaceId);
            // One DeleteQueryImpl is reused across all batches, and its criteria are replaced on
            // each pass.
            DeleteQueryImpl impl = new DeleteQueryImpl(Table.getTable("KmsSessionKeyStore"));
            long totalDeletedKeys = 0;
            int batchNumber = 1;
            int batchDeleted =0;
            do{
                // The criteria are rebuilt on every pass so that each batch compares EXPIRY_TIME
                // against the current time.
                Criteria c = new Criteria(Column.getColumn("KmsSessionKeyStore","EXPIRY_TIME"), System.currentTimeMillis(), 7, false);
                impl.setCriteria(c);
                // Each delete removes at most 5000 rows, and the loop repeats until a batch
                // removes none: 12,000 matching rows take batches of 5000, 5000, 2000 and a final
                // 0, which makes four delete calls.
                impl.setLimit(5000);
                batchDeleted = per.delete(impl);
                totalDeletedKeys = totalDeletedKeys + batchDeleted;
                LOGGER.log(Level.INFO, "Batch {0} deletion complete, {1} keys deleted", new Object[]{batchNumber++,batchDeleted});
            }while(batchDeleted>0);
            LOGGER.log(Level.INFO,"Expired keys deleted successfully for spaceId {0} no. Of Keys {1}" , new Object[]{spaceId, totalDeletedKeys});
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception while deleting expired keys" , e);

            // Any failure is reported as E008_16, even when earlier batches have already deleted
            // rows.
            throw new EARException("E008_16");

        }
    }
}

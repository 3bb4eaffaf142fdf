/*
 * Encrypts, decrypts and hashes application data through a key-management agent, turning UTF-8
 * text into hex ciphertext and back. setAuthToken must run first to record the refresh token and
 * initialise AgentConfiguration and, when configured, Redis. Callers then take the shared instance
 * from getInstance and call the encrypt and decrypt overloads, which obtain an AES cipher from
 * CipherHandler by key token, org id, common key owner or a raw Base64 key and run it through
 * EncryptUtil.encryptBytes. Non-searchable text output carries a fresh IV in front, searchable
 * output carries none, and a "zkms" header on input switches non-searchable decryption to AES/GCM.
 * Expiry overloads prepend a millisecond deadline and the "#expiry#" marker, which the matching
 * decrypt overloads check or strip. Org-id, common-key, HMAC, key lookup, cipher getter and
 * deprecated methods throw E010_13 in standalone mode, while the key-token text methods have their
 * own standalone branches.
 */
package com.zoho.ear.encryptagent;

import com.zoho.ear.agent.util.EARCustomLog;
import com.zoho.ear.agent.util.KMSRedisUtil;
import com.zoho.ear.agent.util.KeyUtil;
import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.CipherHandler;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.mindrot.jbcrypt.BCrypt;

public class EncryptAgent {
    static final Logger LOGGER = Logger.getLogger(EncryptAgent.class.getName());
    
    /**
     * Holds the refresh token from the most recent setAuthToken call and stays null until then;
     * within this class it is read only to log its tail and to initialise Redis.
     */
    public static String earOAuthRefreshToken = null;

    /**
     * Lazily created shared object; getInstance reads it without locking, and createInstance
     * assigns it under the class lock.
     */
    private static EncryptAgent instance = null;

    /**
     * Private, so code outside the class gets an object only through getInstance; the class has no
     * per-instance fields, so every method works from static configuration and its own arguments.
     */
    private EncryptAgent()
    {
    }

    /**
     * Records the refresh token and initialises the agent configuration with it. A second call
     * replaces the stored token and runs the whole initialisation again, logging the old and new
     * token tails at SEVERE so repeated initialisation stands out. A null token is rejected with
     * E000 before anything is stored or initialised.
     */
    public static void setAuthToken(String oAuthToken) throws EARException {
        if(oAuthToken!=null)
        {
            if(earOAuthRefreshToken!=null)
            {
                // Only the last five characters of each token are logged, and substring(length -
                // 5) needs each token to be at least five characters long.
                LOGGER.log(Level.SEVERE, ":::EncryptAgent Already Initiated::ReSetting Auth Token:::Old Token:::{0}::::New Token:::{1}", new Object[]{earOAuthRefreshToken.substring(earOAuthRefreshToken.length()-5),oAuthToken.substring(oAuthToken.length()-5)});
            }
            else
            {
                LOGGER.log(Level.INFO, ":::EncryptAgent:::Setting EncryptAgent Refresh Token for the first time::::{0}", new Object[]{oAuthToken.substring(oAuthToken.length()-5)});
            }
            earOAuthRefreshToken = oAuthToken;
            LOGGER.log(Level.INFO, ":::EncryptAgent:::Going to initialise KMS Agent for the first time::::");
            // Initialisation order is kmsinit, then the Redis host lookup, then the Redis client,
            // all driven by the same token; the value returned by getKMSFileRedisHost is not kept
            // here.
            AgentConfiguration.kmsinit(oAuthToken);
            AgentConfiguration.getKMSFileRedisHost();
            // Redis is set up only when configuration reports it in use, and it receives the
            // stored field, which at this point equals the oAuthToken argument.
            if(AgentConfiguration.isRedisUsed())
            {
                KMSRedisUtil.init(earOAuthRefreshToken);
            }
        }
        else
        {
            LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::Please provide valid RefreshToken:::");
            // The stored token is left untouched on this path, so an earlier valid token stays in
            // effect after a rejected null.
            throw new EARException("E000");
        }

    }

    /**
     * Synchronized on the class so that two threads which both saw a null instance in getInstance
     * still end up sharing one object: the second re-checks under the lock and returns what the
     * first created.
     */
    private static synchronized EncryptAgent createInstance() {
        if(instance == null)
            instance = new EncryptAgent();
        return instance;
    }

    /**
     * Returns the existing object on the fast path without locking; only early callers fall into
     * createInstance, which performs the locked check. The declared EARException is never thrown
     * by this body.
     */
    public static EncryptAgent getInstance() throws EARException {
        if(instance != null)
            return instance;
        LOGGER.log(Level.INFO, ":::EncryptAgent:::Creating Single instance:::");
        instance = createInstance();
        return instance;
    }

    /**
     * Returns an AES/CBC encrypt cipher bound to the key for keyToken, built without a
     * caller-supplied IV, which can then be passed to the encrypt(Cipher, ...) overloads that lock
     * on it. Standalone mode is rejected first with E010_13, then a null refresh token with E000.
     */
    public Cipher getEncryptCipher(String keyToken,String refreshToken) throws EARException {
        if(!AgentConfiguration.isStandAloneMode())
        {
            if(refreshToken!=null)
            {
                // keyFetchType is handed to CipherHandler empty and not read afterwards here,
                // unlike the encrypt and decrypt paths, which consult it when logging padding
                // failures.
                JSONObject keyFetchType = new JSONObject();
                return CipherHandler.generateCipher(keyToken, AgentConstants.OPERATION_ENCRYPT, refreshToken, "AES/CBC/PKCS5Padding", keyFetchType);
            }
            else
            {
                LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");
            }
        }
        else
        {
            LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");
        }
    }

    /**
     * Same as the key-token variant, but the key is resolved from an org id; the checks run in the
     * same order, standalone mode first and then the null refresh token.
     */
    public Cipher getEncryptCipher(long orgId,String refreshToken) throws EARException
    {
        if(!AgentConfiguration.isStandAloneMode())
        {
            if(refreshToken!=null)
            {
                JSONObject keyFetchType = new JSONObject();
                return CipherHandler.generateCipher(orgId, AgentConstants.OPERATION_ENCRYPT, refreshToken, "AES/CBC/PKCS5Padding", keyFetchType);
            }
            else
            {
                LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");
            }
        }
        else
        {
            LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");
        }
    }

    /**
     * Decrypt counterpart of getEncryptCipher, built with the same generateCipher call shape as
     * the searchable paths, without an IV argument, for use with the decrypt(Cipher, ...)
     * overloads.
     */
    public Cipher getDecryptCipher(String keyToken,String refreshToken) throws EARException {
        if(!AgentConfiguration.isStandAloneMode())
        {
            if(refreshToken!=null)
            {
                JSONObject keyFetchType = new JSONObject();
                return CipherHandler.generateCipher(keyToken, AgentConstants.OPERATION_DECRYPT, refreshToken, "AES/CBC/PKCS5Padding", keyFetchType);
            }
            else
            {
                LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");
            }
        }
        else
        {
            LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");
        }
    }

    /**
     * Org-id counterpart of getDecryptCipher(String, String), with identical checks and error
     * codes.
     */
    public Cipher getDecryptCipher(long orgId,String refreshToken) throws EARException
    {
        if(!AgentConfiguration.isStandAloneMode())
        {
            if(refreshToken!=null)
            {
                JSONObject keyFetchType = new JSONObject();
                return CipherHandler.generateCipher(orgId, AgentConstants.OPERATION_DECRYPT, refreshToken, "AES/CBC/PKCS5Padding", keyFetchType);
            }
            else
            {
                LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");
            }
        }
        else
        {
            LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");
        }
    }

    /**
     * Encrypts UTF-8 text with the key for keyToken and returns hex. With isSearchable the cipher
     * is built without a per-call IV and only the ciphertext is returned; otherwise a new IV is
     * generated, passed to the cipher and hex-prepended to the output. Checks run in this order:
     * null or empty text (E005_3), then standalone mode, which switches to a branch needing no
     * refresh token, then a null refresh token (E000).
     */
    public String encrypt(String keyToken, String plainText,String refreshToken,boolean isSearchable) throws EARException {

        if(plainText!=null && !plainText.isEmpty())
        {
            if(!AgentConfiguration.isStandAloneMode())
            {
                if(refreshToken!=null)
                {
                    // Passed empty to CipherHandler; the padding-failure handler below reads
                    // key_fetch_type and keytoken_hash from this same object, so those fields come
                    // from the cipher-building call and the object must live for the whole
                    // request.
                    JSONObject keyFetchType = new JSONObject();
                    if(isSearchable)
                    {
                        LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypt request received for keyToken:::{0}", new Object[]{keyToken});
                        Cipher cipher = CipherHandler.generateCipher(keyToken,AgentConstants.OPERATION_ENCRYPT,refreshToken,"AES/CBC/PKCS5Padding",keyFetchType);
                        LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Encryption::::");
                        byte[] encryptedBytes = null;
                        try
                        {
                            // The text is encoded to UTF-8 twice, once for the data and once for
                            // its length; both encodings have the same length, so the whole byte
                            // array is processed.
                            encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8), plainText.getBytes(StandardCharsets.UTF_8).length);
                        }
                        catch(EARException ex)
                        {
                            // Only error code E005_2 gets the extra custom log with the key token,
                            // the AgentConfiguration.getZaaid value for the refresh token and the
                            // key fetch details, after which a new E005_2 is thrown; every other
                            // code falls out of the switch and the original exception is rethrown
                            // unchanged.
                            switch (ex.getErrorCode()){
                                case "E005_2":
                                    EARCustomLog.log("EARAgent:::BadPaddingException during Encryption::::", keyToken, AgentConfiguration.getZaaid(refreshToken), keyFetchType.getInt("key_fetch_type"), keyFetchType.getString("keytoken_hash"));
                                    throw new EARException("E005_2");
                            }
                            throw ex;
                        }
                        LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
                        // Searchable output is plain hex of the ciphertext with no IV, so decrypt
                        // must be told isSearchable, or the text must carry a "zkms" header whose
                        // flag character is '0'.
                        return HexConverterUtil.BASE16_ENCODE(encryptedBytes);
                    }
                    LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypt request received:::{0}", new Object[]{keyToken});
                    // A new IV from RandomGenerator is taken on every call, so as long as the IVs
                    // differ, equal text under the same key gives different output and
                    // non-searchable values cannot be matched by equality.
                    byte[] ivBytes = RandomGenerator.getAESIV();
                    Cipher cipher = CipherHandler.generateCipher(keyToken,AgentConstants.OPERATION_ENCRYPT,refreshToken,ivBytes,"AES/CBC/PKCS5Padding",keyFetchType);
                    LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Encryption::::");
                    byte[] encryptedBytes = null;
                    try
                    {
                        encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8), plainText.getBytes(StandardCharsets.UTF_8).length);
                    }
                    catch(EARException ex)
                    {
                        switch (ex.getErrorCode()){
                            case "E005_2":
                                EARCustomLog.log("EARAgent:::BadPaddingException during Encryption::::", keyToken, AgentConfiguration.getZaaid(refreshToken), keyFetchType.getInt("key_fetch_type"), keyFetchType.getString("keytoken_hash"));
                                throw new EARException("E005_2");
                        }
                        throw ex;
                    }
                    LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
                    // Output layout is hex(IV) followed by hex(ciphertext); decrypt splits it
                    // after AgentConstants.ENCODED_IV_LENGTH hex characters, so the IV's hex width
                    // must equal that constant. Each byte becomes two hex characters, so a 32-byte
                    // ciphertext adds 64 characters after the IV.
                    return HexConverterUtil.BASE16_ENCODE(ivBytes) + HexConverterUtil.BASE16_ENCODE(encryptedBytes);
                }
                else
                {
                    LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
                    throw new EARException("E000");
                }
            }
            else
            {
                // Standalone branch: ciphers come from the CipherHandler overloads that take no
                // refresh token and no keyFetchType, and failures propagate without the custom
                // padding log. The two output formats are the same as in the non-standalone
                // branch.
                if(isSearchable)
                {
                    LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Encrypt request received:::{0}", new Object[]{keyToken});
                    Cipher cipher = CipherHandler.generateCipher(keyToken,AgentConstants.OPERATION_ENCRYPT,"AES/CBC/PKCS5Padding");
                    LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Cipher obtained:::Performing Encryption::::");
                    byte[] encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8), plainText.getBytes(StandardCharsets.UTF_8).length);
                    LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
                    return HexConverterUtil.BASE16_ENCODE(encryptedBytes);
                }
                LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Encrypt request received:::{0}", new Object[]{keyToken});
                byte[] ivBytes = RandomGenerator.getAESIV();
                Cipher cipher = CipherHandler.generateCipher(keyToken,AgentConstants.OPERATION_ENCRYPT,ivBytes,"AES/CBC/PKCS5Padding");
                LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Cipher obtained:::Performing Encryption::::");
                byte[] encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8), plainText.getBytes(StandardCharsets.UTF_8).length);
                LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
                return HexConverterUtil.BASE16_ENCODE(ivBytes) + HexConverterUtil.BASE16_ENCODE(encryptedBytes);
            }
        }
        else
        {
            LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Plain text given is NULL/Empty String:::{0}", plainText);
            throw new EARException("E005_3");
        }
    }

    /**
     * Org-id variant of the text encrypt. Its checks run in a different order from the key-token
     * variant: standalone mode (E010_13), then null refresh token (E000), then null or empty text
     * (E005_3). For example, a null token with empty text gives E000 here but E005_3 from the
     * key-token variant.
     */
    public String encrypt(long orgId, String plainText,String refreshToken,boolean isSearchable) throws EARException
    {
        if(!AgentConfiguration.isStandAloneMode())
        {
            if(refreshToken!=null)
            {
                if(plainText!=null && !plainText.isEmpty())
                {
                    JSONObject keyFetchType = new JSONObject();
                    if(isSearchable)
                    {
                        LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypt request received for orgId:::{0}", new Object[]{orgId});
                        Cipher cipher = CipherHandler.generateCipher(orgId,AgentConstants.OPERATION_ENCRYPT,refreshToken,"AES/CBC/PKCS5Padding",keyFetchType);
                        LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Encryption::::");
                        byte[] encryptedBytes = null;
                        try
                        {
                            encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8), plainText.getBytes(StandardCharsets.UTF_8).length);
                        }
                        catch(EARException ex)
                        {
                            switch (ex.getErrorCode()){
                                case "E005_2":
                                    // The org id is logged in the key token position, and null is
                                    // passed in place of keytoken_hash, which this path does not
                                    // read from keyFetchType.
                                    EARCustomLog.log("EARAgent:::BadPaddingException during Encryption::::", Long.toString(orgId), AgentConfiguration.getZaaid(refreshToken), keyFetchType.getInt("key_fetch_type"),null);
                                    throw new EARException("E005_2");
                            }
                            throw ex;
                        }
                        LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
                        return HexConverterUtil.BASE16_ENCODE(encryptedBytes);
                    }
                    LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypt request received:::{0}", new Object[]{orgId});
                    byte[] ivBytes = RandomGenerator.getAESIV();
                    Cipher cipher = CipherHandler.generateCipher(orgId,AgentConstants.OPERATION_ENCRYPT,refreshToken,ivBytes,"AES/CBC/PKCS5Padding",keyFetchType);
                    LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Encryption::::");
                    byte[] encryptedBytes = null;
                    try
                    {
                        encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8), plainText.getBytes(StandardCharsets.UTF_8).length);
                    }
                    catch(EARException ex)
                    {
                        switch (ex.getErrorCode()){
                            case "E005_2":
                                EARCustomLog.log("EARAgent:::BadPaddingException during Encryption::::", Long.toString(orgId), AgentConfiguration.getZaaid(refreshToken), keyFetchType.getInt("key_fetch_type"),null);
                                throw new EARException("E005_2");
                        }
                        throw ex;
                    }
                    LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
                    return HexConverterUtil.BASE16_ENCODE(ivBytes) + HexConverterUtil.BASE16_ENCODE(encryptedBytes);
                }
                else
                {
                    LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Plain text given is NULL/Empty String:::{0}", plainText);
                    throw new EARException("E005_3");
                }
            }
            else
            {
                LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");
            }
        }
        else
        {
            LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");
        }
    }

    /**
     * Encrypts with a caller-supplied cipher, such as one from getEncryptCipher, and returns only
     * the hex ciphertext; whatever IV the cipher was initialised with is not added to the output,
     * so the caller must keep track of it.
     */
    public String encrypt(Cipher encryptCipher,String plainText) throws EARException
    {
        String cipherText;
        byte[] encryptedBytes = null;
        // Cipher objects keep state between calls and are not meant for concurrent use, so the
        // cipher itself is the lock; callers sharing one cipher are serialised through this block
        // and through the other encrypt(Cipher, ...) and decrypt(Cipher, ...) overloads.
        synchronized (encryptCipher)
        {
            if(plainText!= null && !plainText.isEmpty())
            {
                byte[] plainbytes = plainText.getBytes(StandardCharsets.UTF_8);
                encryptedBytes = EncryptUtil.encryptBytes(encryptCipher, plainbytes, plainbytes.length);
                cipherText = HexConverterUtil.BASE16_ENCODE(encryptedBytes);
            }
            else
            {
                LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Plain text given is NULL/Empty String:::{0}", plainText);
                throw new EARException("E005_3");
            }
        }
        return cipherText;
    }

    /**
     * Byte-array version: a null array is rejected with E005_3, but an empty array is handed to
     * the cipher as is, unlike the text overload, which rejects empty strings. Returns raw
     * ciphertext bytes with no IV.
     */
    public byte[] encrypt(Cipher encryptCipher, byte[] dataBytes) throws EARException {
        byte[] encryptedBytes = null;
        synchronized (encryptCipher) {
            if(dataBytes!=null)
            {
                encryptedBytes = EncryptUtil.encryptBytes(encryptCipher, dataBytes, dataBytes.length);
            }
            else
            {
                LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Plain text given is NULL:::");
                throw new EARException("E005_3");

            }
        }
        return encryptedBytes;
    }

    /**
     * Prefixes the text with an absolute deadline, the current time plus expiry days in
     * milliseconds, followed by "#expiry#", and encrypts the result with the four-argument
     * key-token encrypt. The deadline is enforced only by decrypt with checkExpiry set. There is
     * no lower bound: with expiry 0 the deadline equals the encryption time, so any later check
     * with checkExpiry fails with E001_24, and negative days give a deadline already past.
     */
    public String encrypt(String keyToken, String plainText,String refreshToken,boolean isSearchable,int expiry) throws EARException
    {
        if(plainText != null && !plainText.isEmpty())
        {
            // The cast to long happens before the multiplications; in int arithmetic 30 days would
            // be 30 * 86,400,000 = 2,592,000,000, beyond the int maximum of 2,147,483,647, and
            // would wrap to a negative value.
            long expiryTime = System.currentTimeMillis()+((long)expiry)*24*60*60*1000;
            // Example: a deadline of 12345 and text "hello" give "12345#expiry#hello", and that
            // whole string is encrypted, so the plaintext grows by the deadline's digits plus the
            // eight marker characters.
            plainText = expiryTime+"#expiry#"+plainText;
            if(!AgentConfiguration.isStandAloneMode())
            {
                if(refreshToken!=null)
                {
                    // Only logs here; the refresh token is checked again by the delegate, and in
                    // standalone mode it may be null because the delegate's standalone branch
                    // never uses it.
                    LOGGER.log(Level.INFO, ":::EncryptAgent:::Encrypt request received for keyToken:::{0}:::with expiry::::{1}", new Object[]{keyToken, expiry});
                }
                else
                {
                    LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
                    throw new EARException("E000");
                }
            }
            else
            {
                LOGGER.log(Level.INFO, "KMSAgent:::EncryptAgent:::Encrypt request received for keyToken:::{0}:::with expiry::::{1}",new Object[]{keyToken,expiry});
            }
            // The delegate repeats the empty-text check, which cannot fail now because the prefix
            // makes the text non-empty; mode and token checks are also repeated there.
            return encrypt(keyToken,plainText,refreshToken,isSearchable);
        }
        else
        {
            LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Plain text given is NULL/Empty String:::{0}", plainText);
            throw new EARException("E005_3");
        }
    }

    /**
     * Millisecond variant of the expiry encrypt: the deadline is the current time plus
     * expiryInMilliseconds, added as is with no unit conversion.
     */
    public String encrypt(String keyToken, String plainText,String refreshToken,boolean isSearchable,long expiryInMilliseconds) throws EARException
    {
        if(plainText != null && !plainText.isEmpty())
        {
            // Anything under 60,000 ms is rejected with E001_27; for example 59,999 fails and
            // 60,000 passes. This check runs after the empty-text check, so empty text still
            // reports E005_3 first.
            if (expiryInMilliseconds < 60 * 1000) {
                LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Expiry time should be greater than 1 minute");
                throw new EARException("E001_27");
            }

            long expiryTime = System.currentTimeMillis()+expiryInMilliseconds;
            plainText = expiryTime+"#expiry#"+plainText;
            if(!AgentConfiguration.isStandAloneMode())
            {
                if(refreshToken!=null)
                {
                    LOGGER.log(Level.INFO, ":::EncryptAgent:::Encrypt request received for keyToken:::{0}:::with expiry::::{1}", new Object[]{keyToken, expiryInMilliseconds});
                }
                else
                {
                    LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
                    throw new EARException("E000");
                }
            }
            else
            {
                LOGGER.log(Level.INFO, "KMSAgent:::EncryptAgent:::Encrypt request received for keyToken:::{0}:::with expiry::::{1}",new Object[]{keyToken,expiryInMilliseconds});
            }
            return encrypt(keyToken,plainText,refreshToken,isSearchable);
        }
        else
        {
            LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Plain text given is NULL/Empty String:::{0}", plainText);
            throw new EARException("E005_3");
        }
    }

    /**
     * Org-id version of the day-based expiry encrypt; unlike the key-token one it rejects
     * standalone mode and a null token before touching the text, then builds the same
     * "deadline#expiry#text" string and delegates to the org-id encrypt.
     */
    public String encrypt(long orgId, String plainText, String refreshToken, boolean isSearchable,int expiry) throws EARException
    {
        if(!AgentConfiguration.isStandAloneMode()) {
            if (refreshToken != null) {
                if (plainText != null && !plainText.isEmpty()) {
                    // Same day-to-millisecond conversion, with the long cast applied before
                    // multiplying; one day adds 86,400,000 ms to the current time.
                    long expiryTime = System.currentTimeMillis() + ((long) expiry) * 24 * 60 * 60 * 1000;
                    plainText = expiryTime + "#expiry#" + plainText;
                    LOGGER.log(Level.INFO, ":::EncryptAgent:::Encrypt request received for orgId:::{0}:::with expiry::::{1}", new Object[]{orgId, expiry});
                    return encrypt(orgId, plainText, refreshToken, isSearchable);
                } else {
                    LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Plain text given is NULL/Empty String:::{0}", plainText);
                    throw new EARException("E005_3");
                }
            } else {
                LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");
            }
        }
        else
        {
            LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");
        }
    }

    /**
     * Org-id version of the millisecond expiry encrypt; the one-minute minimum is checked only
     * after standalone mode, refresh token and text have passed their checks.
     */
    public String encrypt(long orgId, String plainText, String refreshToken, boolean isSearchable,long expiryInMilliseconds) throws EARException
    {
        if(!AgentConfiguration.isStandAloneMode()) {
            if (refreshToken != null) {
                if (plainText != null && !plainText.isEmpty()) {
                    if (expiryInMilliseconds < 60 * 1000) {
                        LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Expiry time should be greater than 1 minute");
                        throw new EARException("E001_27");
                    }

                    long expiryTime = System.currentTimeMillis() + expiryInMilliseconds;
                    plainText = expiryTime + "#expiry#" + plainText;
                    LOGGER.log(Level.INFO, ":::EncryptAgent:::Encrypt request received for orgId:::{0}:::with expiry::::{1}", new Object[]{orgId, expiryInMilliseconds});
                    return encrypt(orgId, plainText, refreshToken, isSearchable);
                } else {
                    LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Plain text given is NULL/Empty String:::{0}", plainText);
                    throw new EARException("E005_3");
                }
            } else {
                LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");
            }
        }
        else
        {
            LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");
        }
    }

    /**
     * Encrypts raw bytes for an org id, always with a new IV and AES/CBC; there is no searchable
     * form. A null array gives E005_3, while an empty array is encrypted.
     */
    public byte[] encrypt(long orgId, byte[] dataBytes, String refreshToken) throws EARException
    {
        if(!AgentConfiguration.isStandAloneMode())
        {
            if(refreshToken != null)
            {
                if(dataBytes!=null)
                {
                    JSONObject keyFetchType = new JSONObject();
                    LOGGER.log(Level.FINE, ":::EncryptAgent:::byte[] Encrypt request received:::{0}", new Object[]{orgId});
                    byte[] ivBytes = RandomGenerator.getAESIV();
                    Cipher cipher = CipherHandler.generateCipher(orgId,AgentConstants.OPERATION_ENCRYPT,refreshToken,ivBytes,"AES/CBC/PKCS5Padding",keyFetchType);
                    LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Encryption::::");
                    byte[] encryptedBytes = null;
                    try
                    {
                        encryptedBytes = EncryptUtil.encryptBytes(cipher, dataBytes, dataBytes.length);
                    }
                    catch(EARException ex)
                    {
                        switch (ex.getErrorCode()){
                            case "E005_2":
                                EARCustomLog.log("EARAgent:::BadPaddingException during Encryption::::", Long.toString(orgId), AgentConfiguration.getZaaid(refreshToken), keyFetchType.getInt("key_fetch_type"),null);
                                throw new EARException("E005_2");
                        }
                        throw ex;
                    }
                    LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherBytes:::");
                    // Result layout is IV bytes then ciphertext bytes, the non-"zkms1" layout that
                    // decrypt(long, byte[], String) splits at IV_LENGTH. For example, if ivBytes
                    // had 16 entries and the ciphertext 32, the result would hold 48 bytes with
                    // the ciphertext starting at index 16.
                    byte[] encryptedByteswithiv = new byte[ivBytes.length + encryptedBytes.length];
                    System.arraycopy(ivBytes, 0, encryptedByteswithiv, 0, ivBytes.length);
                    System.arraycopy(encryptedBytes, 0, encryptedByteswithiv, ivBytes.length, encryptedBytes.length);
                    return encryptedByteswithiv;
                }
                else
                {
                    LOGGER.log(Level.SEVERE, ":::EncryptAgent:::dataBytes given is NULL:::");
                    throw new EARException("E005_3");
                }
            }
            else
            {
                LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");
            }
        }
        else
        {
            LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");
        }
    }

    /**
     * Decrypts hex text for keyToken and returns the UTF-8 string. A "zkms" header, when present,
     * overrides the isSearchable argument and, for non-searchable data, selects AES/GCM; without
     * the header the argument decides between the no-IV searchable form and the IV-prefixed
     * AES/CBC form. cipherText must not be null, since startsWith is called on it before any
     * check.
     */
    public String decrypt(String keyToken, String cipherText,String refreshToken,boolean isSearchable) throws EARException {
        if(!AgentConfiguration.isStandAloneMode())
        {
            if(refreshToken!=null)
            {
                JSONObject keyFetchType = new JSONObject();
                boolean prefix=false;
                // Prefixed format: "zkms" + searchable flag + two-digit id length + id + payload
                if(cipherText.startsWith("zkms"))
                {
                    // A flag character of '0' means searchable and any other character means not.
                    // Example: "zkms103abc" followed by hex gives flag '1', so not searchable, an
                    // id length of 3 from "03", and the payload starting at index 7 + 3 = 10. In
                    // this mode the id is skipped without being compared to keyToken.
                    isSearchable = (cipherText.charAt(4)=='0');
                    int kmsIdLength = Integer.parseInt(cipherText.substring(5,7));
                    cipherText=cipherText.substring(7+kmsIdLength);
                    prefix=true;
                }
                // Searchable path: all remaining hex is ciphertext and the cipher is built without
                // an IV, matching the searchable encrypt output.
                if(isSearchable)
                {
                    LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received for keyToken:::{0}",new Object[]{keyToken});
                    LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
                    Cipher cipher = CipherHandler.generateCipher(keyToken,AgentConstants.OPERATION_DECRYPT,refreshToken,"AES/CBC/PKCS5Padding",keyFetchType);
                    byte[] decryptedBytes = null;
                    LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
                    try
                    {
                        decryptedBytes = EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText), HexConverterUtil.BASE16_DECODE(cipherText).length);
                    }
                    catch(EARException ex)
                    {
                        switch (ex.getErrorCode()){
                            case "E005_2":
                                EARCustomLog.log("EARAgent:::BadPaddingException during Decryption::::", keyToken,AgentConfiguration.getZaaid(refreshToken), keyFetchType.getInt("key_fetch_type"), keyFetchType.getString("keytoken_hash"));
                                throw new EARException("E005_2");
                        }
                        throw ex;
                    }
                    LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
                    return new String(decryptedBytes, StandardCharsets.UTF_8);
                }
                else
                {
                    // Only headed text reaches GCM here, because prefix is true only after a
                    // "zkms" header was parsed; headerless non-searchable text always goes to the
                    // CBC path below, so output of encrypt is never read as GCM.
                    if(prefix&&!isSearchable)
                    {
                        // The text must be longer than the hex GCM IV; text that is exactly the IV
                        // width or shorter holds no ciphertext and is rejected with E005_4.
                        if(cipherText.length()>AgentConstants.ENCODED_GCM_IV_LENGTH)
                        {
                            LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received:::{0}",new Object[]{keyToken});
                            LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
                            // The first ENCODED_GCM_IV_LENGTH hex characters are decoded to the IV
                            // and the rest is the ciphertext; the direction of the
                            // EncryptUtil.encryptBytes call comes from the OPERATION_DECRYPT code
                            // given to generateCipher.
                            Cipher cipher = CipherHandler.generateCipher(keyToken,AgentConstants.OPERATION_DECRYPT,refreshToken,HexConverterUtil.BASE16_DECODE(cipherText.substring(0, AgentConstants.ENCODED_GCM_IV_LENGTH)),"AES/GCM/NoPadding",keyFetchType);
                            byte[] decryptedBytes = null;
                            LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
                            try
                            {
                                decryptedBytes = EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText.substring(AgentConstants.ENCODED_GCM_IV_LENGTH)), HexConverterUtil.BASE16_DECODE(cipherText.substring(AgentConstants.ENCODED_GCM_IV_LENGTH)).length);
                            }
                            catch(EARException ex)
                            {
                                switch (ex.getErrorCode()){
                                    case "E005_2":
                                        EARCustomLog.log("EARAgent:::BadPaddingException during Decryption::::", keyToken,AgentConfiguration.getZaaid(refreshToken), keyFetchType.getInt("key_fetch_type"), keyFetchType.getString("keytoken_hash"));
                                        throw new EARException("E005_2");
                                }
                                throw ex;
                            }
                            LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
                            return new String(decryptedBytes, StandardCharsets.UTF_8);
                        }
                        else
                        {
                            LOGGER.log(Level.SEVERE, ":::EncryptAgent:::CipherText doesnot contain IV:::");
                            throw new EARException("E005_4");
                        }
                    }

                    // CBC path for headerless non-searchable text, the format that non-searchable
                    // encrypt produces: the first ENCODED_IV_LENGTH hex characters are the IV and
                    // the rest the ciphertext, so a text of that width plus 64 hex characters
                    // yields 32 bytes of ciphertext.
                    if(cipherText.length()>AgentConstants.ENCODED_IV_LENGTH)
                    {
                        LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received:::{0}",new Object[]{keyToken});
                        LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
                        Cipher cipher = CipherHandler.generateCipher(keyToken,AgentConstants.OPERATION_DECRYPT,refreshToken,HexConverterUtil.BASE16_DECODE(cipherText.substring(0, AgentConstants.ENCODED_IV_LENGTH)),"AES/CBC/PKCS5Padding",keyFetchType);
                        byte[] decryptedBytes = null;
                        LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
                        try
                        {
                            decryptedBytes = EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText.substring(AgentConstants.ENCODED_IV_LENGTH)), HexConverterUtil.BASE16_DECODE(cipherText.substring(AgentConstants.ENCODED_IV_LENGTH)).length);
                        }
                        catch(EARException ex)
                        {
                            switch (ex.getErrorCode()){
                                case "E005_2":
                                    EARCustomLog.log("EARAgent:::BadPaddingException during Decryption::::", keyToken,AgentConfiguration.getZaaid(refreshToken), keyFetchType.getInt("key_fetch_type"), keyFetchType.getString("keytoken_hash"));
                                    throw new EARException("E005_2");
                            }
                            throw ex;
                        }
                        LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
                        return new String(decryptedBytes, StandardCharsets.UTF_8);
                    }
                    else
                    {
                        LOGGER.log(Level.SEVERE, ":::EncryptAgent:::CipherText doesnot contain IV:::");
                        throw new EARException("E005_4");
                    }
                }
            }
            else
            {
                LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");
            }
        }
        else
        {
            // Standalone branch: parses the same header but also reads the embedded key token and
            // requires it to equal the keyToken argument, throwing E005_8 on mismatch, so headed
            // ciphertext cannot be opened under a different token here. Ciphers come from
            // CipherHandler overloads without refresh token, and errors propagate without the
            // custom log.
            boolean prefix=false;
            String prefixedkeyToken=null;
            if(cipherText.startsWith("zkms"))
            {
                isSearchable = (cipherText.charAt(4)=='0');
                int keyTokenLength = Integer.parseInt(cipherText.substring(5,7));
                // Example: "zkms005key01" followed by hex gives flag '0', so searchable, length 5,
                // embedded token "key01" from index 7 up to 12, and payload from index 12.
                prefixedkeyToken = cipherText.substring(7,7+keyTokenLength);
                cipherText=cipherText.substring(7+keyTokenLength);
                prefix=true;
                if(!prefixedkeyToken.equals(keyToken)){
                    LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::The given KeyToken is invalid");
                    throw new EARException("E005_8");
                }
            }
            if(isSearchable)
            {
                LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Decrypt request received:::{0}",new Object[]{keyToken});
                LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Generating Cipher for Decrypt Request:::");
                Cipher cipher = CipherHandler.generateCipher(keyToken,AgentConstants.OPERATION_DECRYPT,"AES/CBC/PKCS5Padding");
                byte[] decryptedBytes = null;
                LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
                decryptedBytes = EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText), HexConverterUtil.BASE16_DECODE(cipherText).length);
                LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
                return new String(decryptedBytes, StandardCharsets.UTF_8);
            }
            else
            {
                if(prefix&&!isSearchable)
                {
                    if(cipherText.length()>AgentConstants.ENCODED_GCM_IV_LENGTH)
                    {
                        LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Decrypt request received:::{0}",new Object[]{keyToken});
                        LOGGER.log(Level.FINE, ":KMSAgent::EncryptAgent:::Generating Cipher for Decrypt Request:::");
                        Cipher cipher = CipherHandler.generateCipher(keyToken,AgentConstants.OPERATION_DECRYPT,HexConverterUtil.BASE16_DECODE(cipherText.substring(0, AgentConstants.ENCODED_GCM_IV_LENGTH)),"AES/GCM/NoPadding");
                        byte[] decryptedBytes = null;
                        LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
                        decryptedBytes = EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText.substring(AgentConstants.ENCODED_GCM_IV_LENGTH)), HexConverterUtil.BASE16_DECODE(cipherText.substring(AgentConstants.ENCODED_GCM_IV_LENGTH)).length);
                        LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
                        return new String(decryptedBytes, StandardCharsets.UTF_8);
                    }
                    else
                    {
                        LOGGER.log(Level.SEVERE, ":::EncryptAgent:::CipherText doesnot contain IV:::");
                        throw new EARException("E005_4");
                    }
                }

                if(cipherText.length()>AgentConstants.ENCODED_IV_LENGTH)
                {
                    LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Decrypt request received:::{0}",new Object[]{keyToken});
                    LOGGER.log(Level.FINE, ":KMSAgent::EncryptAgent:::Generating Cipher for Decrypt Request:::");
                    Cipher cipher = CipherHandler.generateCipher(keyToken,AgentConstants.OPERATION_DECRYPT,HexConverterUtil.BASE16_DECODE(cipherText.substring(0, AgentConstants.ENCODED_IV_LENGTH)),"AES/CBC/PKCS5Padding");
                    byte[] decryptedBytes = null;
                    LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
                    decryptedBytes = EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText.substring(AgentConstants.ENCODED_IV_LENGTH)), HexConverterUtil.BASE16_DECODE(cipherText.substring(AgentConstants.ENCODED_IV_LENGTH)).length);
                    LOGGER.log(Level.FINE, "KMSAgent:::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
                    return new String(decryptedBytes, StandardCharsets.UTF_8);
                }
                else
                {
                    LOGGER.log(Level.SEVERE, ":::EncryptAgent:::CipherText doesnot contain IV:::");
                    throw new EARException("E005_4");
                }
            }
        }
    }

    /**
     * Org-id decrypt with the same header handling and format choice as the key-token version, but
     * standalone mode is rejected outright and the embedded id is skipped without comparison.
     */
    public String decrypt(long orgId, String cipherText,String refreshToken,boolean isSearchable) throws EARException
    {
        if(!AgentConfiguration.isStandAloneMode())
        {
            if(refreshToken!=null)
            {
                JSONObject keyFetchType = new JSONObject();
                boolean prefix=false;
                if(cipherText.startsWith("zkms"))
                {
                    isSearchable = (cipherText.charAt(4)=='0');
                    int kmsIdLength = Integer.parseInt(cipherText.substring(5,7));
                    cipherText=cipherText.substring(7+kmsIdLength);
                    prefix=true;
                }
                if(isSearchable)
                {
                    LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received for orgId:::{0}",new Object[]{orgId});
                    LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
                    Cipher cipher = CipherHandler.generateCipher(orgId,AgentConstants.OPERATION_DECRYPT,refreshToken,"AES/CBC/PKCS5Padding",keyFetchType);
                    byte[] decryptedBytes = null;
                    LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
                    try
                    {
                        decryptedBytes = EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText), HexConverterUtil.BASE16_DECODE(cipherText).length);
                    }
                    catch(EARException ex)
                    {
                        switch (ex.getErrorCode()){
                            case "E005_2":
                                EARCustomLog.log("EARAgent:::BadPaddingException during Decryption::::", Long.toString(orgId), AgentConfiguration.getZaaid(refreshToken), keyFetchType.getInt("key_fetch_type"), null);
                                throw new EARException("E005_2");
                        }
                        throw ex;
                    }
                    LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
                    return new String(decryptedBytes, StandardCharsets.UTF_8);
                }
                else
                {
                    if(prefix&&!isSearchable)
                    {
                        if(cipherText.length()>AgentConstants.ENCODED_GCM_IV_LENGTH)
                        {
                            LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received:::{0}",new Object[]{orgId});
                            LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
                            Cipher cipher = CipherHandler.generateCipher(orgId,AgentConstants.OPERATION_DECRYPT,refreshToken,HexConverterUtil.BASE16_DECODE(cipherText.substring(0, AgentConstants.ENCODED_GCM_IV_LENGTH)),"AES/GCM/NoPadding",keyFetchType);
                            byte[] decryptedBytes = null;
                            LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
                            try
                            {
                                decryptedBytes = EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText.substring(AgentConstants.ENCODED_GCM_IV_LENGTH)), HexConverterUtil.BASE16_DECODE(cipherText.substring(AgentConstants.ENCODED_GCM_IV_LENGTH)).length);
                            }
                            catch(EARException ex)
                            {
                                switch (ex.getErrorCode()){
                                    case "E005_2":
                                        EARCustomLog.log("EARAgent:::BadPaddingException during Decryption::::", Long.toString(orgId), AgentConfiguration.getZaaid(refreshToken), keyFetchType.getInt("key_fetch_type"), null);
                                        throw new EARException("E005_2");
                                }
                                throw ex;
                            }
                            LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
                            return new String(decryptedBytes, StandardCharsets.UTF_8);
                        }
                        else
                        {
                            LOGGER.log(Level.SEVERE, ":::EncryptAgent:::CipherText doesnot contain IV:::");
                            throw new EARException("E005_4");
                        }
                    }

                    if(cipherText.length()>AgentConstants.ENCODED_IV_LENGTH)
                    {
                        LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received:::{0}",new Object[]{orgId});
                        LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
                        Cipher cipher = CipherHandler.generateCipher(orgId,AgentConstants.OPERATION_DECRYPT,refreshToken,HexConverterUtil.BASE16_DECODE(cipherText.substring(0, AgentConstants.ENCODED_IV_LENGTH)),"AES/CBC/PKCS5Padding",keyFetchType);
                        byte[] decryptedBytes = null;
                        LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
                        try
                        {
                            decryptedBytes = EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText.substring(AgentConstants.ENCODED_IV_LENGTH)), HexConverterUtil.BASE16_DECODE(cipherText.substring(AgentConstants.ENCODED_IV_LENGTH)).length);
                        }
                        catch(EARException ex)
                        {
                            switch (ex.getErrorCode()){
                                case "E005_2":
                                    EARCustomLog.log("EARAgent:::BadPaddingException during Decryption::::", Long.toString(orgId), AgentConfiguration.getZaaid(refreshToken), keyFetchType.getInt("key_fetch_type"), null);
                                    throw new EARException("E005_2");
                            }
                            throw ex;
                        }
                        LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
                        return new String(decryptedBytes, StandardCharsets.UTF_8);
                    }
                    else
                    {
                        LOGGER.log(Level.SEVERE, ":::EncryptAgent:::CipherText doesnot contain IV:::");
                        throw new EARException("E005_4");
                    }
                }
            }
            else
            {
                LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");
            }
        }
        else
        {
            LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");
        }
    }

    /**
     * Decrypts hex with a caller-supplied cipher under that cipher's lock, with no header parsing
     * and no IV splitting, so the cipher must already be initialised with whatever IV the data
     * needs.
     */
    public String decrypt(Cipher decryptCipher ,String cipherText) throws EARException
    {
        String plainText;
        byte[] decryptedBytes = null;
        synchronized (decryptCipher) {
            byte[] cipherbytes = HexConverterUtil.BASE16_DECODE(cipherText);
            decryptedBytes = EncryptUtil.encryptBytes(decryptCipher, cipherbytes, cipherbytes.length);
            plainText = new String(decryptedBytes, StandardCharsets.UTF_8);
        }
        return plainText;
    }

    /**
     * Byte form of the cipher-based decrypt; it does no length or header checks, so the array is
     * handed to the cipher as is, under the same lock as encrypt(Cipher, byte[]).
     */
    public byte[] decrypt(Cipher decryptCipher, byte[] cipherDataBytes) throws EARException
    {
        byte[] decryptedBytes = null;
        synchronized (decryptCipher) {
            decryptedBytes = EncryptUtil.encryptBytes(decryptCipher, cipherDataBytes, cipherDataBytes.length);
        }
        return decryptedBytes;
    }

    /**
     * Decrypts through the four-argument key-token decrypt, which handles both standalone and
     * normal modes, then deals with the expiry prefix. With checkExpiry the text must contain
     * "#expiry#" (else E001_26) and the deadline must still lie ahead (else E001_24); without it a
     * leading "digits#expiry#" prefix is removed if present and any other text is returned
     * unchanged.
     */
    public String decrypt(String keyToken, String cipherText,String refreshToken,boolean isSearchable,boolean checkExpiry) throws EARException {
        String decryptedData = decrypt(keyToken,cipherText,refreshToken,isSearchable);
        if(checkExpiry)
        {
            // contains accepts the marker anywhere in the text, not only after a leading number.
            if(decryptedData.contains("#expiry#"))
            {
                // split without a limit gives the part before the first marker; for
                // "12345#expiry#hello" that is "12345", compared with the current time in
                // milliseconds. The comparison is strict, so at exactly the deadline millisecond
                // the data already counts as expired.
                String expirytime = decryptedData.split("#expiry#")[0];
                if (System.currentTimeMillis() < Long.parseLong(expirytime)) {
                    // The regex splits on a digit directly followed by the marker, with limit 2,
                    // so only the first marker is cut and a later "#expiry#" in the original text
                    // survives: "12345#expiry#a#expiry#b" splits at "5#expiry#" into "1234" and
                    // "a#expiry#b", and the second part is returned.
                    return decryptedData.split("\\d#expiry#", 2)[1];
                }
                else
                {
                    LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Encrypted Data validity Expired:::");
                    throw new EARException("E001_24");
                }
            }
            else
            {
                LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Encrypted data has no expiry time prefix:::");
                throw new EARException("E001_26");
            }
        }
        else
        {
            // matches requires the whole string to fit: one or more digits, the marker, then
            // anything, with (?s) letting the dot cross line breaks so multi-line payloads still
            // qualify. Text such as "abc#expiry#x" does not match and is returned whole.
            if(decryptedData.matches("(?s)\\d+#expiry#.*"))
            {
                return decryptedData.split("\\d#expiry#", 2)[1];
            }
            else
            {
                return decryptedData;
            }
        }
    }

    /**
     * Org-id version of the expiry-aware decrypt; it rejects standalone mode and a null token
     * itself before delegating, then applies the same check-or-strip rules.
     */
    public String decrypt(long orgId, String cipherText,String refreshToken,boolean isSearchable,boolean checkExpiry) throws EARException
    {
        if(!AgentConfiguration.isStandAloneMode())
        {
            if(refreshToken!=null)
            {
                String decryptedData = decrypt(orgId,cipherText,refreshToken,isSearchable);
                if(checkExpiry)
                {
                    if(decryptedData.contains("#expiry#"))
                    {
                        String expirytime = decryptedData.split("#expiry#")[0];
                        if (System.currentTimeMillis() < Long.parseLong(expirytime)) {
                            return decryptedData.split("\\d#expiry#", 2)[1];
                        }
                        else
                        {
                            LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Encrypted Data validity Expired for orgId Decrypt:::");
                            throw new EARException("E001_24");
                        }
                    }
                    else
                    {
                        LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Encrypted data has no expiry time prefix for orgId Decrypt:::");
                        throw new EARException("E001_26");
                    }
                }
                else
                {
                    if(decryptedData.matches("(?s)\\d+#expiry#.*"))
                    {
                        return decryptedData.split("\\d#expiry#", 2)[1];
                    }
                    else
                    {
                        return decryptedData;
                    }
                }
            }
            else
            {
                LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");
            }
        }
        else
        {
            LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");
        }
    }

    /**
     * Decrypts bytes for an org id, accepting two layouts: a "zkms1" header of seven bytes plus
     * the id, then a GCM IV and ciphertext; or otherwise a CBC IV followed by ciphertext, as
     * written by encrypt(long, byte[], String).
     */
    public byte[] decrypt(long orgId, byte[] cipherDataBytes,String refreshToken) throws EARException
    {
        if(!AgentConfiguration.isStandAloneMode())
        {
            if(refreshToken != null)
            {
                JSONObject keyFetchType = new JSONObject();
                // Input must be longer than IV_LENGTH bytes; anything not longer is rejected with
                // E005_4 before the header bytes are read.
                if(cipherDataBytes.length > AgentConstants.IV_LENGTH)
                {
                    LOGGER.log(Level.FINE, ":::EncryptAgent:::byte[] Decrypt request received:::{0}", new Object[]{orgId});

                    byte[] ivBytes = new byte[AgentConstants.IV_LENGTH];
                    byte[] GCMIvBytes = new byte[AgentConstants.GCM_IV_LENGTH];
                    byte[] encryptedBytes = null;
                    // The first five bytes are turned into a String with the platform default
                    // charset and compared with "zkms1"; only that exact header selects GCM, and
                    // unlike the text decrypts there is no searchable case.
                    String prefix = new String(cipherDataBytes,0,5);
                    Cipher cipher = null;
                    if(prefix.equals("zkms1"))
                    {
                        int kmsIdLength = Integer.parseInt(new String(cipherDataBytes,5,2));
                        // Example: the header "zkms104" plus four id bytes takes 7 + 4 = 11 bytes,
                        // the GCM IV starts at index 11, and the ciphertext follows it, so its
                        // length is the total minus 11 minus GCM_IV_LENGTH.
                        encryptedBytes = new byte[cipherDataBytes.length - (7 +kmsIdLength + GCMIvBytes.length)];
                        System.arraycopy(cipherDataBytes, 7+kmsIdLength, GCMIvBytes, 0, GCMIvBytes.length);
                        System.arraycopy(cipherDataBytes, 7+kmsIdLength + GCMIvBytes.length, encryptedBytes, 0, encryptedBytes.length);
                        cipher = CipherHandler.generateCipher(orgId,AgentConstants.OPERATION_DECRYPT,refreshToken,GCMIvBytes,"AES/GCM/NoPadding",keyFetchType);
                    }
                    else
                    {
                        // CBC layout: the first IV_LENGTH bytes are the IV and the remainder is
                        // ciphertext; the earlier length check keeps the remainder at least one
                        // byte long.
                        encryptedBytes = new byte[cipherDataBytes.length - ivBytes.length];
                        System.arraycopy(cipherDataBytes, 0, ivBytes, 0, ivBytes.length);
                        System.arraycopy(cipherDataBytes, ivBytes.length, encryptedBytes, 0, encryptedBytes.length);
                        LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
                        cipher = CipherHandler.generateCipher(orgId,AgentConstants.OPERATION_DECRYPT,refreshToken,ivBytes,"AES/CBC/PKCS5Padding",keyFetchType);
                    }

                    byte[] decryptedBytes = null;
                    LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
                    try
                    {
                        decryptedBytes = EncryptUtil.encryptBytes(cipher, encryptedBytes, encryptedBytes.length);
                    }
                    catch(EARException ex)
                    {
                        switch (ex.getErrorCode()){
                            case "E005_2":
                                EARCustomLog.log("EARAgent:::BadPaddingException during Decryption::::", Long.toString(orgId), AgentConfiguration.getZaaid(refreshToken), keyFetchType.getInt("key_fetch_type"), null);
                                throw new EARException("E005_2");
                        }
                        throw ex;
                    }
                    LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning dataBytes::::");
                    return decryptedBytes;
                }
                else
                {
                    LOGGER.log(Level.SEVERE, ":::EncryptAgent:::cipherDataBytes doesnot contain IV:::");
                    throw new EARException("E005_4");
                }
            }
            else
            {
                LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");
            }
        }
        else
        {
            LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");
        }
    }

    /**
     * Sets the BCrypt cost used by getHash; values of 3 or less are rejected with E004_3, so the
     * lowest accepted value is 4. The value is stored globally in AgentConfiguration and applies
     * to every later getHash call.
     */
    public static void setHashRounds(int rounds) throws EARException{
        if(rounds>3)
        {
            AgentConfiguration.setBCryptHashRounds(rounds);
            LOGGER.log(Level.INFO, ":::EncryptAgent:::Hash Rounds Set:::{0}", new Object[]{rounds});
        }
        else
        {
            LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Weak BCrypt Hashing:::Hash Rounds is less than 4:::{0}", new Object[]{rounds});
            throw new EARException("E004_3");
        }
    }

    /**
     * BCrypt cost is an exponent: each added round doubles the work, so cost 10 runs 2^10 = 1,024
     * key-setup iterations and cost 12 four times as many. A new random salt is drawn per call, so
     * hashing the same text twice gives different strings; compare through verifyHash, not by
     * equality.
     */
    public static String getHash(String plaintext){
        return BCrypt.hashpw(plaintext, BCrypt.gensalt(AgentConfiguration.getBCrpytHashRounds()));
    }

    /**
     * checkpw reads the salt and cost from the stored hash itself, so hashes made under an earlier
     * round setting still verify after setHashRounds changes.
     */
    public static boolean verifyHash(String plaintext, String hashed){
        return BCrypt.checkpw(plaintext,hashed);
    }

    /**
     * Computes an HMAC-SHA256 value over the text with the raw key bytes fetched for keyToken
     * under OPERATION_ENCRYPT and returns EncryptUtil.getHash's string form; verifyHMACHash
     * depends on recomputing this same string.
     */
    public String generateHMACHash(String keyToken, String plainText,String refreshToken) throws EARException {
        if(!AgentConfiguration.isStandAloneMode())
        {
            if(refreshToken!=null)
            {
                LOGGER.log(Level.FINE, ":::EncryptAgent:::Hash generation request received for keyToken:::{0}",new Object[]{keyToken});
                // The "key" entry of the object returned by KeyUtil.getKey is taken as the raw key
                // bytes for the HMAC key spec.
                byte[] key = (byte[]) KeyUtil.getKey(keyToken, AgentConstants.OPERATION_ENCRYPT,refreshToken).get("key");
                SecretKeySpec keyspec = new SecretKeySpec(key,"HmacSHA256");
                return EncryptUtil.getHash(plainText,keyspec);
            }
            else
            {
                LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");
            }
        }
        else
        {
            LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");

        }
    }

    /**
     * Recomputes the HMAC with the key fetched under OPERATION_DECRYPT and compares it with
     * hashedSignature using String.equals, so the signature must have exactly the textual form
     * EncryptUtil.getHash produces, including letter case.
     */
    public boolean verifyHMACHash(String keyToken, String plainText, String hashedSignature,String refreshToken) throws EARException {
        if(!AgentConfiguration.isStandAloneMode())
        {
            if(refreshToken!=null)
            {
                LOGGER.log(Level.FINE, ":::EncryptAgent:::Hash verification request received for keyToken:::{0}",new Object[]{keyToken});
                byte[] key = (byte[]) KeyUtil.getKey(keyToken, AgentConstants.OPERATION_DECRYPT,refreshToken).get("key");
                SecretKeySpec keyspec = new SecretKeySpec(key,"HmacSHA256");
                return (EncryptUtil.getHash(plainText,keyspec).equals(hashedSignature));
            }
            else
            {
                LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");
            }
        }
        else
        {
            LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");

        }
    }

    /**
     * Returns the key record from KeyUtil unchanged for the given operation code; callers read
     * fields such as "key" from it, as generateHMACHash does.
     */
    public JSONObject getAESKey(String keyToken,int operation,String refreshToken) throws EARException, JSONException {
        if(!AgentConfiguration.isStandAloneMode())
        {
            if(refreshToken!=null)
            {
                return KeyUtil.getKey(keyToken,operation,refreshToken);
            }
            else
            {
                LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");
            }
        }
        else
        {
            LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");
        }
    }

    /**
     * Org-id counterpart of getAESKey, with the same standalone and null-token checks.
     */
    public JSONObject getAESKey(long orgId, int operation, String refreshToken) throws EARException, JSONException {
        if(!AgentConfiguration.isStandAloneMode())
        {
            if(refreshToken!=null)
            {
                return KeyUtil.getKey(orgId,operation,refreshToken);
            }
            else
            {
                LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");

            }
        }
        else
        {
            LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");
        }
    }

    /**
     * The answer comes straight from KeyUtil.isKeyTokenPresent for this token and refresh token
     * pair.
     */
    public boolean isKeyTokenValid(String keyToken,String refreshToken) throws JSONException, EARException {
        if(!AgentConfiguration.isStandAloneMode())
        {
            if(refreshToken!=null)
            {
                return KeyUtil.isKeyTokenPresent(keyToken,refreshToken);
            }
            else
            {
                LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");
            }
        }
        else
        {
            LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");
        }
    }

    /**
     * Encrypts with a shared key identified by keyToken plus the key owner's service name. The
     * refresh token is not a parameter: it is read from AgentConfiguration and used here only for
     * the padding-failure log. Checks run standalone mode, then a null or empty owner name
     * (E005_5), then null or empty text (E005_3), and output formats match encrypt.
     */
    public String encryptWithCommonKey(String keyToken, String keyOwnerIAMServiceName ,String plainText, boolean isSearchable) throws EARException {
        if(!AgentConfiguration.isStandAloneMode())
        {
            if(keyOwnerIAMServiceName!=null && !keyOwnerIAMServiceName.isEmpty())
            {
                // Read before the text check, so configuration is consulted even when the text is
                // then rejected.
                String refreshToken = AgentConfiguration.getKMSCommonRefreshToken();
                if(plainText!=null && !plainText.isEmpty())
                {
                    JSONObject keyFetchType = new JSONObject();
                    if(isSearchable)
                    {
                        LOGGER.log(Level.FINE, ":::EncryptAgent Common:::Encrypt request received:::{0}", new Object[]{keyToken});
                        // The searchable form passes null for the IV explicitly, where the
                        // key-token paths call a generateCipher overload without an IV parameter.
                        Cipher cipher = CipherHandler.generateCommonKeyCipher(keyToken, keyOwnerIAMServiceName, AgentConstants.OPERATION_ENCRYPT, null, "AES/CBC/PKCS5Padding", keyFetchType);
                        LOGGER.log(Level.FINE, ":::EncryptAgent Common:::Cipher obtained:::Performing Encryption::::");
                        byte[] encryptedBytes = null;
                        try
                        {
                            encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8), plainText.getBytes(StandardCharsets.UTF_8).length);
                        }
                        catch(EARException ex)
                        {
                            switch (ex.getErrorCode()){
                                case "E005_2":
                                    // The key token and owner name are joined with "/" in the log,
                                    // for example "tok/owner", so a failure can be traced to the
                                    // pair and not the token alone.
                                    EARCustomLog.log("EARAgent:::BadPaddingException during Encryption::::", keyToken +"/"+ keyOwnerIAMServiceName, AgentConfiguration.getZaaid(refreshToken), keyFetchType.getInt("key_fetch_type"), null);
                                    throw new EARException("E005_2");
                            }
                            throw ex;
                        }
                        LOGGER.log(Level.FINE, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
                        return HexConverterUtil.BASE16_ENCODE(encryptedBytes);
                    }
                    LOGGER.log(Level.FINE, ":::EncryptAgent Common:::Encrypt request received:::{0}", new Object[]{keyToken});
                    byte[] ivBytes = RandomGenerator.getAESIV();
                    Cipher cipher = CipherHandler.generateCommonKeyCipher(keyToken, keyOwnerIAMServiceName, AgentConstants.OPERATION_ENCRYPT, ivBytes, "AES/CBC/PKCS5Padding", keyFetchType);
                    LOGGER.log(Level.FINE, ":::EncryptAgent Common:::Cipher obtained:::Performing Encryption::::");
                    byte[] encryptedBytes = null;
                    try
                    {
                        encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8), plainText.getBytes(StandardCharsets.UTF_8).length);
                    }
                    catch(EARException ex)
                    {
                        switch (ex.getErrorCode()){
                            case "E005_2":
                                EARCustomLog.log("EARAgent:::BadPaddingException during Encryption::::", keyToken +"/"+ keyOwnerIAMServiceName, AgentConfiguration.getZaaid(refreshToken), keyFetchType.getInt("key_fetch_type"), null);
                                throw new EARException("E005_2");
                        }
                        throw ex;
                    }
                    LOGGER.log(Level.FINE, ":::EncryptAgent Common:::Encrypted Successfully:::Returning CipherText:::");
                    return HexConverterUtil.BASE16_ENCODE(ivBytes) + HexConverterUtil.BASE16_ENCODE(encryptedBytes);
                }
                else
                {
                    LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Plain text given is NULL/Empty String:::{0}", plainText);
                    throw new EARException("E005_3");
                }
            }
            else
            {
                LOGGER.log(Level.SEVERE, ":::EncryptAgent:::KeyOwner IAM Service name given is NULL/Empty String:::{0}", keyOwnerIAMServiceName);
                throw new EARException("E005_5");
            }
        }
        else
        {
            LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent Common:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");

        }
    }

    /**
     * Decrypts data in the formats made by encryptWithCommonKey, with the same "zkms" header
     * handling as decrypt: the header's id is skipped and the flag overrides isSearchable. The
     * refresh token read from configuration is used only for logging, and a null or empty owner
     * name gives E005_5.
     */
    public String decryptWithCommonKey(String keyToken, String keyOwnerIAMServiceName, String cipherText, boolean isSearchable) throws EARException {
        if(!AgentConfiguration.isStandAloneMode())
        {
            if(keyOwnerIAMServiceName!=null && !keyOwnerIAMServiceName.isEmpty())
            {
                JSONObject keyFetchType = new JSONObject();
                String refreshToken = AgentConfiguration.getKMSCommonRefreshToken();
                boolean prefix=false;
                if(cipherText.startsWith("zkms"))
                {
                    isSearchable = (cipherText.charAt(4)=='0');
                    int kmsIdLength = Integer.parseInt(cipherText.substring(5,7));
                    cipherText=cipherText.substring(7+kmsIdLength);
                    prefix=true;
                }
                if(isSearchable)
                {
                    LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received:::{0}",new Object[]{keyToken});
                    LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
                    Cipher cipher = CipherHandler.generateCommonKeyCipher(keyToken,keyOwnerIAMServiceName,AgentConstants.OPERATION_DECRYPT,null,"AES/CBC/PKCS5Padding",keyFetchType);
                    byte[] decryptedBytes = null;
                    LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
                    try
                    {
                        decryptedBytes = EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText), HexConverterUtil.BASE16_DECODE(cipherText).length);
                    }
                    catch(EARException ex)
                    {
                        switch (ex.getErrorCode()){
                            case "E005_2":
                                EARCustomLog.log("EARAgent:::BadPaddingException during Decryption::::", keyToken +"/"+ keyOwnerIAMServiceName, AgentConfiguration.getZaaid(refreshToken), keyFetchType.getInt("key_fetch_type"), null);
                                throw new EARException("E005_2");
                        }
                        throw ex;
                    }
                    LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
                    return new String(decryptedBytes, StandardCharsets.UTF_8);
                }
                else
                {
                    if(prefix&&!isSearchable)
                    {
                        if(cipherText.length()>AgentConstants.ENCODED_GCM_IV_LENGTH)
                        {
                            LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received:::{0}",new Object[]{keyToken});
                            LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
                            // The GCM IV is the first ENCODED_GCM_IV_LENGTH hex characters after
                            // the header, the same split used by decrypt.
                            Cipher cipher = CipherHandler.generateCommonKeyCipher(keyToken,keyOwnerIAMServiceName,AgentConstants.OPERATION_DECRYPT,HexConverterUtil.BASE16_DECODE(cipherText.substring(0, AgentConstants.ENCODED_GCM_IV_LENGTH)),"AES/GCM/NoPadding",keyFetchType);
                            byte[] decryptedBytes = null;
                            LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
                            try
                            {
                                decryptedBytes = EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText.substring(AgentConstants.ENCODED_GCM_IV_LENGTH)), HexConverterUtil.BASE16_DECODE(cipherText.substring(AgentConstants.ENCODED_GCM_IV_LENGTH)).length);
                            }
                            catch(EARException ex)
                            {
                                switch (ex.getErrorCode()){
                                    case "E005_2":
                                        EARCustomLog.log("EARAgent:::BadPaddingException during Decryption::::", keyToken +"/"+ keyOwnerIAMServiceName, AgentConfiguration.getZaaid(refreshToken), keyFetchType.getInt("key_fetch_type"), null);
                                        throw new EARException("E005_2");
                                }
                                throw ex;
                            }
                            LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
                            return new String(decryptedBytes, StandardCharsets.UTF_8);
                        }
                        else
                        {
                            LOGGER.log(Level.SEVERE, ":::EncryptAgent:::CipherText doesnot contain IV:::");
                            throw new EARException("E005_4");
                        }
                    }

                    if(cipherText.length()>AgentConstants.ENCODED_IV_LENGTH)
                    {
                        LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypt request received:::{0}",new Object[]{keyToken});
                        LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
                        // Headerless non-searchable text uses the same IV-then-ciphertext split as
                        // encryptWithCommonKey output.
                        Cipher cipher = CipherHandler.generateCommonKeyCipher(keyToken,keyOwnerIAMServiceName,AgentConstants.OPERATION_DECRYPT,HexConverterUtil.BASE16_DECODE(cipherText.substring(0, AgentConstants.ENCODED_IV_LENGTH)),"AES/CBC/PKCS5Padding",keyFetchType);
                        byte[] decryptedBytes = null;
                        LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
                        try
                        {
                            decryptedBytes = EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText.substring(AgentConstants.ENCODED_IV_LENGTH)), HexConverterUtil.BASE16_DECODE(cipherText.substring(AgentConstants.ENCODED_IV_LENGTH)).length);
                        }
                        catch(EARException ex)
                        {
                            switch (ex.getErrorCode()){
                                case "E005_2":
                                    EARCustomLog.log("EARAgent:::BadPaddingException during Decryption::::", keyToken +"/"+ keyOwnerIAMServiceName, AgentConfiguration.getZaaid(refreshToken), keyFetchType.getInt("key_fetch_type"), null);
                                    throw new EARException("E005_2");
                            }
                            throw ex;
                        }
                        LOGGER.log(Level.FINE, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
                        return new String(decryptedBytes, StandardCharsets.UTF_8);
                    }
                    else
                    {
                        LOGGER.log(Level.SEVERE, ":::EncryptAgent:::CipherText doesnot contain IV:::");
                        throw new EARException("E005_4");
                    }
                }
            }
            else
            {
                LOGGER.log(Level.SEVERE, ":::EncryptAgent:::KeyOwner IAM Service name given is NULL/Empty String:::{0}", keyOwnerIAMServiceName);
                throw new EARException("E005_5");
            }
        }
        else
        {
            LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent Common:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");
        }
    }
    
    //Deprecated Methods

    @Deprecated
    public String encrypt(String keyToken, String plainText,String refreshToken) throws EARException {
        // Older encrypt format: always AES/CBC with a new IV, returning hex of
        // AgentConstants.IV_PREFIX, then hex IV, then hex ciphertext. There is no searchable mode
        // and no empty-text check, and the deprecated decrypt recognises this layout by its
        // prefix.
        if(!AgentConfiguration.isStandAloneMode())
        {
            if(refreshToken!=null)
            {
                JSONObject keyFetchType = new JSONObject();
                LOGGER.log(Level.INFO, ":::EncryptAgent:::Encrypt request received for keyToken:::{0}", new Object[]{keyToken});
                LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher For Encrypt Request:::");
                Cipher cipher = null;
                byte[] ivBytes = RandomGenerator.getAESIV();
                cipher = CipherHandler.generateCipher(keyToken,AgentConstants.OPERATION_ENCRYPT,refreshToken,ivBytes,"AES/CBC/PKCS5Padding",keyFetchType);

                byte[] encryptedBytes = null;
                LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Encryption::::");
                encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8), plainText.getBytes(StandardCharsets.UTF_8).length);
                LOGGER.log(Level.INFO, ":::EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");

                // The prefix lets the deprecated decrypt tell this layout from the others by
                // comparing its first 16 hex characters with the encoded IV_PREFIX.
                return HexConverterUtil.BASE16_ENCODE(AgentConstants.IV_PREFIX) + HexConverterUtil.BASE16_ENCODE(ivBytes) + HexConverterUtil.BASE16_ENCODE(encryptedBytes);
            }
            else
            {
                LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");
            }
        }
        else
        {
            LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");
        }
    }
    
    /**
     * Older decrypt that recognises three layouts in order: a "zkms1" header with id (AES/GCM), an
     * IV_PREFIX marker (AES/CBC with embedded IV), and otherwise whole-hex AES/CTR with no IV
     * taken from the text. There is no searchable flag, and the first matching style wins.
     */
    @Deprecated
    public String decrypt(String keyToken, String cipherText, String refreshToken) throws EARException {
        if(!AgentConfiguration.isStandAloneMode())
        {
            if(refreshToken!=null)
            {
                JSONObject keyFetchType = new JSONObject();
                LOGGER.log(Level.INFO, ":::EncryptAgent:::Decrypt request received for keyToken:::{0}", new Object[]{keyToken});
                LOGGER.log(Level.FINE, ":::EncryptAgent:::Generating Cipher for Decrypt Request:::");
                Cipher cipher = null;
                // checking for 1st Token Style
                if(cipherText.substring(0, 5).equals("zkms1"))
                {
                    // Example: "zkms102ab" followed by hex gives id length 2 and a payload from
                    // index 9; the GCM IV is the payload's first ENCODED_GCM_IV_LENGTH hex
                    // characters.
                    int kmsIdLength = Integer.parseInt(cipherText.substring(5,7));
                    cipherText=cipherText.substring(7+kmsIdLength);
                    cipher = CipherHandler.generateCipher(keyToken, AgentConstants.OPERATION_DECRYPT, refreshToken,HexConverterUtil.BASE16_DECODE(cipherText.substring(0, AgentConstants.ENCODED_GCM_IV_LENGTH)), "AES/GCM/NoPadding", keyFetchType);
                    byte[] decryptedBytes = null;
                    LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
                    decryptedBytes = EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText.substring(AgentConstants.ENCODED_GCM_IV_LENGTH)), HexConverterUtil.BASE16_DECODE(cipherText.substring(AgentConstants.ENCODED_GCM_IV_LENGTH)).length);
                    LOGGER.log(Level.INFO, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
                    return new String(decryptedBytes, StandardCharsets.UTF_8);
                }
                else
                {
                    // checking for 2nd Token Style
                    if(cipherText.substring(0, 16).equals(HexConverterUtil.BASE16_ENCODE(AgentConstants.IV_PREFIX)))
                    {
                        // After the 16-character marker, characters 16 up to 48, 32 hex
                        // characters, decode to a 16-byte IV, and everything from index 48 is
                        // ciphertext, so this style needs at least 48 characters.
                        cipher = CipherHandler.generateCipher(keyToken, AgentConstants.OPERATION_DECRYPT, refreshToken, HexConverterUtil.BASE16_DECODE(cipherText.substring(16, 48)), "AES/CBC/PKCS5Padding", keyFetchType);
                        byte[] decryptedBytes = null;
                        LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
                        decryptedBytes = EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText.substring(48)), HexConverterUtil.BASE16_DECODE(cipherText.substring(48)).length);
                        LOGGER.log(Level.INFO, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
                        return new String(decryptedBytes, StandardCharsets.UTF_8);
                    }
                    else
                    {
                        // checking for 3rd Token Style
                        cipher = CipherHandler.generateCipher(keyToken, AgentConstants.OPERATION_DECRYPT, refreshToken, "AES/CTR/NoPadding", keyFetchType);
                        // Fallback style: all the text is ciphertext for an AES/CTR cipher built
                        // without an IV from the data; the marker comparison above already
                        // required at least 16 characters.
                        byte[] decryptedBytes = null;
                        LOGGER.log(Level.FINE, ":::EncryptAgent:::Cipher obtained:::Performing Decryption::::");
                        decryptedBytes = EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText), HexConverterUtil.BASE16_DECODE(cipherText).length);
                        LOGGER.log(Level.INFO, ":::EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
                        return new String(decryptedBytes, StandardCharsets.UTF_8);
                    }
                }
            }
            else
            {
                LOGGER.log(Level.SEVERE, ":::EncryptAgent:::RefreshToken is NULL:::");
                throw new EARException("E000");
            }
        }
        else
        {
            LOGGER.log(Level.SEVERE, "KMSAgent:::EncryptAgent:::UnSupported API for StandAlone KMSAgent:::");
            throw new EARException("E010_13");
        }
    }

    /**
     * Encrypts with a caller-supplied AES key given as Base64, without any key service or refresh
     * token and in either mode. Only null text is rejected (E005_7), so empty text is encrypted.
     * Output is hex IV followed by hex ciphertext, the same layout as non-searchable encrypt.
     */
    public String encrypt(String encryptionKey, String plainText) throws EARException {
        if (plainText != null) {
            LOGGER.log(Level.FINE, "EncryptAgent:::Encrypt request received:::");
            Cipher cipher = null;
            byte[] ivBytes = RandomGenerator.getAESIV();
            // A malformed Base64 key makes Base64.Decoder.decode throw IllegalArgumentException
            // before the length check is reached.
            byte[] keyBytes = Base64.getDecoder().decode(encryptionKey);
            // The decoded key must be exactly AgentConstants.KEY_LENGTH bytes; any other size is
            // rejected with E011_1 before a cipher is built.
            if (keyBytes.length == AgentConstants.KEY_LENGTH) {
                cipher = CipherHandler.generateCipher(keyBytes, ivBytes, AgentConstants.OPERATION_ENCRYPT, "AES/CBC/PKCS5Padding");
                LOGGER.log(Level.FINE, "EncryptAgent:::Cipher obtained:::Performing Encryption::::");
                byte[] encryptedBytes = EncryptUtil.encryptBytes(cipher, plainText.getBytes(StandardCharsets.UTF_8), plainText.getBytes(StandardCharsets.UTF_8).length);
                LOGGER.log(Level.FINE, "EncryptAgent:::Encrypted Successfully:::Returning CipherText:::");
                return HexConverterUtil.BASE16_ENCODE(ivBytes) + HexConverterUtil.BASE16_ENCODE(encryptedBytes);
            } else {
                LOGGER.log(Level.SEVERE, "EncryptAgent:::CSK:::Invalid Key Given:::Key Size is not 256 Bits [32 Bytes]:::");
                throw new EARException("E011_1");
            }
        } else {
            LOGGER.log(Level.SEVERE, ":::EncryptAgent:::Plain text given is NULL String:::{0}", plainText);
            throw new EARException("E005_7");
        }
    }

    /**
     * Decrypts with a caller-supplied Base64 AES key. Text starting "zkms1" is read as AES/GCM
     * with only those five characters stripped, with no id length or id, unlike the key-service
     * decrypts; any other text is read as IV plus ciphertext under AES/CBC, the layout from
     * encrypt(String, String).
     */
    public String decrypt(String decryptionKey, String cipherText) throws EARException  {
        // The minimum length is measured against the GCM IV width for both layouts and before the
        // key is decoded, so text not longer than ENCODED_GCM_IV_LENGTH gets E005_4 even when the
        // key is bad.
        if(cipherText.length()>AgentConstants.ENCODED_GCM_IV_LENGTH)
        {
            LOGGER.log(Level.FINE, "EncryptAgent:::Decrypt request received:::");
            byte[] keyBytes = Base64.getDecoder().decode(decryptionKey);
            if (keyBytes.length == AgentConstants.KEY_LENGTH) {
                Cipher cipher = null;
                byte[] decryptedBytes = null;
                //checking for GCM
                if(cipherText.substring(0, 5).equals("zkms1"))
                {
                    // Example: "zkms1" followed by hex becomes the hex alone; its first
                    // ENCODED_GCM_IV_LENGTH characters are the IV and the rest the ciphertext.
                    cipherText = cipherText.substring(5);
                    LOGGER.log(Level.FINE, "EncryptAgent:::Generating Cipher for Decrypt Request:::");
                    cipher = CipherHandler.generateCipher(keyBytes,HexConverterUtil.BASE16_DECODE(cipherText.substring(0, AgentConstants.ENCODED_GCM_IV_LENGTH)), AgentConstants.OPERATION_DECRYPT, "AES/GCM/NoPadding");
                    LOGGER.log(Level.FINE, "EncryptAgent:::Cipher obtained:::Performing Decryption::::");
                    decryptedBytes = EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText.substring(AgentConstants.ENCODED_GCM_IV_LENGTH)), HexConverterUtil.BASE16_DECODE(cipherText.substring(AgentConstants.ENCODED_GCM_IV_LENGTH)).length);
                }
                else
                {
                    LOGGER.log(Level.FINE, "EncryptAgent:::Generating Cipher for Decrypt Request:::");
                    // Headerless text is split after ENCODED_IV_LENGTH hex characters, matching
                    // the IV-first output of encrypt(String, String).
                    cipher = CipherHandler.generateCipher(keyBytes,HexConverterUtil.BASE16_DECODE(cipherText.substring(0, AgentConstants.ENCODED_IV_LENGTH)), AgentConstants.OPERATION_DECRYPT, "AES/CBC/PKCS5Padding");
                    LOGGER.log(Level.FINE, "EncryptAgent:::Cipher obtained:::Performing Decryption::::");
                    decryptedBytes = EncryptUtil.encryptBytes(cipher, HexConverterUtil.BASE16_DECODE(cipherText.substring(AgentConstants.ENCODED_IV_LENGTH)), HexConverterUtil.BASE16_DECODE(cipherText.substring(AgentConstants.ENCODED_IV_LENGTH)).length);
                }

                LOGGER.log(Level.FINE, "EncryptAgent:::Decrypted Successfully:::Returning PlainText::::");
                return new String(decryptedBytes, StandardCharsets.UTF_8);
            }
            else
            {
                LOGGER.log(Level.SEVERE, "EncryptAgent:::CSK:::Invalid Key Given:::Key Size is not 256 Bits [32 Bytes]:::");
                throw new EARException("E011_1");
            }
        }
        LOGGER.log(Level.SEVERE, ":::EncryptAgent:::CipherText doesnot contain IV:::");
        throw new EARException("E005_4");
    }
}

/*
 * Holds the shared literals that the agent code refers to by name, as public static final fields
 * with no methods and no changing state. The values fall into groups: HTTP method names, dotted
 * lookup keys, lower-case field names, service endpoint paths, OAuth form parameter names, cipher
 * and signature names, byte markers and lengths for encrypted data, Redis and table names, numeric
 * codes for where a key was fetched from, and the values and lifetime CertificateUtil uses when it
 * issues a certificate. The String and primitive fields are compile-time constants, so Java copies
 * their values into each class that uses them, and a changed value reaches another class only
 * after that class is recompiled. The byte[] fields are not copied this way; they are read at run
 * time.
 */
package com.zoho.ear.common.util;

import java.nio.charset.StandardCharsets;

public class AgentConstants
{
    /**
     * Upper-case request method names, spelled exactly as the standard HTTP method tokens, so they
     * can be compared with or passed as method strings directly.
     */
    public static final String POST_METHOD        = "POST";
    public static final String DELETE_METHOD        = "DELETE";
    public static final String GET_METHOD         = "GET";
    
    public static final boolean OAUTH_TRUE        = true;
    
    public static final boolean OAUTH_FALSE       = false;
    
    public static final String IAM_SERVER_PREFIX = "https://accounts";
    
    public static final int DECRYPT_DIRECT_ACCESS = 2;

    public static final String HTTPS_PREFIX = "https://";
    
    /**
     * These three hold dotted key names, not domains, so the domain text itself comes from
     * whatever these keys are looked up in.
     */
    public static final String ENCRYPTION_DOMAIN_KEY = "encryption.internal.domain";
    
    public static final String IAM_DOMAIN_KEY = "accounts.internal.domain";
    
	public static final String KEYSTORE_ENCRYPTION_DOMAIN_KEY = "keystore.encryption.internal.domain";

    public static final String ISCSIGNATURE                 = "iscsignature";

    public static final String AGENT                     = "agent";
    
    /**
     * More dotted key names, for the client id and secret, the two Redis addresses, the Redis port
     * and the common refresh token; like the domain keys above, each names a setting rather than
     * holding one.
     */
    public static final String KMS_CLIENT_ID_KEY         = "kms.client.id";
    
    public static final String KMS_CLIENT_SECRET_KEY     = "kms.client.secret";
    
    public static final String KMS_FILE_REDIS_KEY        = "kms.file.redis.ip";

    public static final String KMS_DB_REDIS_KEY          = "kms.db.redis.ip";
    
    public static final String KMS_REDIS_PORT_KEY        = "kms.redis.port";
    
    public static final String KMS_COMMON_REFRESHTOKEN_KEY = "kms.common.refreshtoken";

    /**
     * SUCCESS and FAILED are the two status words defined here, both lower case like the STATUS
     * name itself.
     */
    public static final String STATUS       = "status";

    public static final String SUCCESS      = "success";

    public static final String FAILED       = "failed";
    
    public static final String KEY          = "key";
    
    public static final String IV           = "iv";
    
    public static final String KEYTOKEN                 = "keytoken";

    public static final String OWNER                    = "owner";

    public static final String CONSUMER                 = "consumer";
    
    public static final String ALL               = "all";
    
    public static final String KEYTOKEN_LIST     = "keytokenlist";
    
    public static final String INACTIVE_KEYTOKEN_LIST     = "inactive_keytokenlist";
    
    /**
     * The _SMALL suffix marks the lower-case spelling; KMS_TYPE further down holds the upper-case
     * spelling of the same word.
     */
    public static final String KMS_TYPE_SMALL           = "kms_type";
    
    public static final String COMMON_KMS_TYPE_SMALL           = "common_kms_type";
    
    /**
     * The constant name and its value differ: the string actually used is commonkey_check.
     */
    public static final String VALIDATE_CONSUMER         = "commonkey_check";
    
    public static final String OPERATION                = "operation";
    
    public static final String ERR_MSG                  = "err_msg";

    public static final String CLIENTID                 = "clientid";
    
    public static final String ZAAID                    = "zaaid";
    
    /**
     * ZAAID and AGENT_ZAAID differ only in case, and String comparison and map lookups are
     * case-sensitive, so each use must pick the one whose casing it expects.
     */
    public static final String AGENT_ZAAID                    = "ZAAID";
    
    public static final String COMMON_ZAAID             = "commonzaaid";

    public static final String ISENCRYPTED                = "isEncrypted";

    public static final String CACHE_IN_AGENT             = "cache_in_agent";

    public static final String CACHE_EXPIRY               = "cache_time";

    public static final String EXPIRY                     = "expiry";

    public static final String SERVER_KEY_META     = "server_key_meta";
    
    public static final String SERVICE_NAME     = "service_name";
    
    /**
     * Endpoint paths, each starting with a slash so it can be appended straight after a host; the
     * first two have no /kms segment, unlike most of the rest.
     */
    public static final String KMS_TOKEN_PRESENT_URI          = "/isTokenPresent";

    public static final String KMURI                          = "/getKeyIv";
    
    public static final String KMS_COMMON_KEY_URI             = "/kms/getCommonKey";
    
    /**
     * Differs from KMS_COMMON_KEY_URI only in letter case, so a server that matches paths
     * case-sensitively treats the two as different routes.
     */
    public static final String KMS_COMMON_KEYS_URI             = "/kms/getcommonkey";

    public static final String KMS_DEK_GET_URI                = "/kms/getDEK";
    
    public static final String KMS_KEK_GET_URI                = "/kms/getKEK";
    
    /**
     * Same value as KMS_DEK_GET_URI, so both names lead to the same path.
     */
    public static final String KMS_MODULE_DEK_GET_URI         = "/kms/getDEK";
    
    public static final String KMS_KEK_ADD_URI                = "/kms/addKEK";
    
    public static final String KMS_INIT_URI                   = "/kms/initagent";
    
    public static final String KMS_CLIENTID_URI               = "/kms/getClientId";  

    public static final String ACCESSTOKEN_URI                = "/oauth/v2/internal/token";

    public static final String KMS_DELETE_KEY_URI             = "/kms/deleteKeyIv";
    
    public static final String KMS_DELETE_DEK_URI             = "/kms/deleteDEK";
    
    public static final String KMS_DELETE_KEK_URI             = "/kms/deleteKEK";

    public static final String KMS_ARCHIVE_KEY_URI            = "/kms/archiveKeyIv";
    
    public static final String KMS_ARCHIVE_DEK_URI            = "/kms/archiveDEK";
    
    public static final String KMS_ARCHIVE_KEK_URI            = "/kms/archiveKEK";
    
    public static final String KMS_PE_GENERATE_KEYPAIR_URI         = "/kms/pe/generatekeypair";
    
    public static final String KMS_PE_REQUEST_PUBLICKEY_URI        = "/kms/pe/requestpublickey";

    public static final String KMS_PE_REQUEST_PRIVATEKEY_URI       = "/kms/pe/requestprivatekey";

    public static final String KMS_PE_RESPONSE_KEY_URI             = "/kms/pe/responsepublickey";
    
    public static final String KMS_PE_SERVER_KEY_META              = "/kms/pe/requestkeymeta";
    
    /**
     * The /kms/pe/service/ paths repeat the four key-pair actions above with a service segment
     * inserted; KMS_PE_SERVER_KEY_META has no service counterpart.
     */
    public static final String KMS_PE_SERVICE_GENERATE_KEYPAIR_URI         = "/kms/pe/service/generatekeypair";
    
    public static final String KMS_PE_SERVICE_REQUEST_PUBLICKEY_URI        = "/kms/pe/service/requestpublickey";

    public static final String KMS_PE_SERVICE_REQUEST_PRIVATEKEY_URI       = "/kms/pe/service/requestprivatekey";

    public static final String KMS_PE_SERVICE_RESPONSE_KEY_URI             = "/kms/pe/service/responsepublickey";
    
    public static final long ACCESS_TOKEN_VALIDITY         = 3300000;

    public static final String EAR                       = "EAR";
    
    public static final String JAVA                      = "JAVA";
    
    public static final String ACCESSTOKEN              = "ACCESSTOKEN";
            
    public static final String ACCESSTOKENCREATEDTIME   = "ACCESSTOKENCREATEDTIME";
    
    /**
     * Standard OAuth 2.0 token request parameter names; the protocol fixes these spellings, so the
     * values cannot be changed without breaking the request.
     */
    public static final String ACCESS_TOKEN   = "access_token";
    
    public static final String REFRESH_TOKEN  = "refresh_token";
    
    public static final String GRANT_TYPE     = "grant_type";
    
    public static final String CLIENT_ID      = "client_id";
    
    public static final String CLIENT_SECRET  = "client_secret";
    
    public static final String REDIRECT_URI   = "redirect_uri";
    
    /**
     * A bare scheme with nothing after the slashes, paired here with the redirect_uri parameter
     * name.
     */
    public static final String REDIRECT_URI_VAL   = "ear://";

    public static final String AES               = "AES";
    
    /**
     * Equal to IV_LENGTH below, since an AES block is 16 bytes and the IVs for the CBC and CTR
     * modes listed further down are one block long.
     */
    public static final int    AES_BLOCK_SIZE    = 16;
    
    /**
     * Each of the three markers is 8 ASCII characters and therefore 8 bytes in UTF-8, which is the
     * count held in IV_PREFIX_LENGTH; a new marker of another length would not match that
     * constant.
     */
    public static final byte[] IV_PREFIX         = "#KMS_IV#".getBytes(StandardCharsets.UTF_8);
    
    public static final byte[] GCM_PREFIX        = "#GCM_IV#".getBytes(StandardCharsets.UTF_8);
    
    public static final byte[] ZKMS_FILE_PREFIX  = "#ZKMS_1#".getBytes(StandardCharsets.UTF_8);

    /**
     * Five bytes, the UTF-8 form of NONSEARCHABLE_PREFIX below, so it does not share the 8-byte
     * length of the markers above.
     */
    public static final byte[] MODULE_PREFIX     = "zkms1".getBytes(StandardCharsets.UTF_8);

    public static final int    IV_PREFIX_LENGTH  = 8;
    
    public static final int    IV_LENGTH         = 16;
    
    /**
     * Each encoded IV length is exactly twice the raw length: IV_LENGTH 16 gives 32, and
     * GCM_IV_LENGTH 12 gives 24.
     */
    public static final int    ENCODED_IV_LENGTH = 32;
    
    public static final int    ENCODED_GCM_IV_LENGTH = 24;

    /**
     * Counted in bytes, 32 gives the 256-bit size named in GCM_ALGORITHM and AES_256.
     */
    public static final int    KEY_LENGTH        = 32;
    
    /**
     * Same #...# form and 8-character length as the byte markers above, but kept as a String.
     */
    public static final String EXPIRY_PREFIX     = "#expiry#";
    
    /**
     * 12 bytes is the IV size GCM uses without extra hashing and 16 bytes is the full-size tag;
     * Java's GCMParameterSpec takes the tag length in bits, so there 16 bytes would be given as
     * 128.
     */
    public static final int    GCM_IV_LENGTH     = 12;
    
    public static final int    GCM_TAG_LENGTH    = 16;

    /**
     * SEARCHABLE_PREFIX and NONSEARCHABLE_PREFIX are ZKMS_PREFIX plus the digit 0 or 1, so a
     * startsWith check on ZKMS_PREFIX matches both, and only the fifth character tells them apart.
     */
    public static final String ZKMS_PREFIX       = "zkms";
    
    public static final String SEARCHABLE_PREFIX = "zkms0";
    
    public static final String NONSEARCHABLE_PREFIX = "zkms1";

    /**
     * None of the three Redis prefixes ze, zdek and zkek starts with another, so a key built from
     * one cannot also carry another's prefix.
     */
    public static final String REDISPREFIX           = "ze";
    
    public static final String DEK_REDIS_PREFIX           = "zdek";

    public static final String KEK_REDIS_PREFIX           = "zkek";

    public static final String REDISMASTERKEY           = "redismasterkey";
    
    public static final String COMMON_REDISMASTERKEY    = "commonredismasterkey";

    public static final String FILE_REDIS_HOST          = "file_redis_host";

    public static final String DB_REDIS_HOST            = "db_redis_host";
    
    public static final String REDISPORT                = "redisport";
    
    public static final String REDISHOST                = "redishost";
    
    public static final String KMS_DB_REDIS_POOL        = "KMSDBRedisPool";
    
    public static final String KMS_FILE_REDIS_POOL      = "KMSFileRedisPool";
    
    public static final String KMSMODULE_REDIS_POOL     = "KMSModuleRedisPool";
    
    /**
     * Redis logical database 1, rather than database 0, which a Redis connection uses unless told
     * otherwise.
     */
    public static final int    KMS_REDIS_DB             = 1;  
    
    public static final String REDISUSERNAME            = "kms_redis_user";
    
    public static final String REDISPASSWORD            = "kms_redis_password";
    
    public static final int KMS_EA_TYPE      = 1;
    
    public static final int KMS_FILE_TYPE    = 3;
    
    /**
     * The ciphertext names come in families with _OEK and _CEK variants; the SEARCHABLE_CTEXT
     * group repeats the CTEXT group with a SEARCHABLE_ prefix.
     */
    public static final String CIPHERTEXT      = "CIPHERTEXT";
    
    public static final String CIPHERTEXT_OEK  = "CIPHERTEXT_OEK";

    public static final String CIPHERTEXT_CEK  = "CIPHERTEXT_CEK";
    
    public static final String CHAR            = "CHAR";
    
    public static final String CTEXT           = "CTEXT";
    
    public static final String CTEXT_OEK       = "CTEXT_OEK";

    public static final String CTEXT_CEK       = "CTEXT_CEK";

    public static final String SEARCHABLE_CTEXT     = "SEARCHABLE_CTEXT";
    
    public static final String SEARCHABLE_CTEXT_OEK = "SEARCHABLE_CTEXT_OEK";
    
    public static final String SEARCHABLE_CTEXT_CEK = "SEARCHABLE_CTEXT_CEK";
    
    public static final String DO_TRIM                 = "dotrim";
    
    public static final String INPUTSTREAM             = "inputstream";
    
    public static final String SEEK_BYTES              = "seekbytes";
    
    public static final String ORG_ID                  = "org_id";
    
    public static final String PARTITION_ID            = "partition_id";

    /**
     * Decrypt is 0 and encrypt is 1; any place that stores the operation as a number depends on
     * these two values staying fixed and distinct.
     */
    public static final int OPERATION_DECRYPT   = 0;
    
    public static final int OPERATION_ENCRYPT   = 1;
    
    public static final String KEYSTORE_TABLE        = "KMS_KeyStore";
    
    public static final String PARTITION_TABLE        = "KMS_Partition";
    
    public static final String PERSISTENCELITE        = "PersistenceLite";
    
    public static final String PERSISTENCE_NT         = "Persistence-NT";
    
    public static final String KMS_KEYSTORE_AUDIT_TABLE        = "KMS_KeyStore_Audit";
    
    /**
     * Written as algorithm-size/mode; the JCA Cipher transformation for the same cipher is
     * AES_GCM_MODE below.
     */
    public static final String GCM_ALGORITHM          = "AES-256/GCM";
    
    /**
     * Audit action codes 1 to 4, one per kind of change; codes already stored keep their meaning
     * only while these numbers stay the same.
     */
    public static final int KMS_AUDIT_ADD              = 1;
    
    public static final int KMS_AUDIT_DELETE           = 2;
    
    public static final int KMS_AUDIT_UPDATE           = 3;
    
    public static final int KMS_AUDIT_ARCHIVE_DELETE   = 4;

    public static final String KMS_KEY_FETCH_TYPE     = "key_fetch_type";
    
    public static final String KEYTOKEN_HASH          = "keytoken_hash";
    
    public static final String HASHED_KEY_ID          = "hashed_key_id";
    
    public static final String KEY_ID_SMALL          = "key_id";
    
    public static final String MESSAGE               = "message";
    // Add new key whenever new type add ++++++++++++++++++++++++++++++++++
    public static final int KMS_LRU_KEY               = 1;
    
    /**
     * With KMS_LRU_KEY above, each group runs LRU, Redis, then server, and the group shows in how
     * often the digit repeats: one digit for plain keys, two for DEK, three for module DEK, four
     * for KEK and five for common keys. The KEK group adds 4444 for add and 5555 for module. A new
     * code should take an unused value so that no two codes clash.
     */
    public static final int KMS_REDIS_KEY             = 2;
    
    public static final int KMS_SERVER_KEY            = 3;
    
    public static final int KMS_DEK_LRU_KEY          = 11;
    
    public static final int KMS_DEK_REDIS_KEY        = 22;
    
    public static final int KMS_DEK_SERVER_KEY       = 33;

    public static final int KMSMODULE_DEK_LRU_KEY       = 111;
    
    public static final int KMSMODULE_DEK_REDIS_KEY     = 222;
    
    public static final int KMSMODULE_DEK_REMOTE_SERVER_KEY     = 333;

    public static final int KMS_KEK_LRU_KEY             = 1111;
    
    public static final int KMS_KEK_REDIS_KEY           = 2222;
    
    public static final int KMS_SERVER_KEK_GET_KEY      = 3333;
    
    public static final int KMS_SERVER_KEK_ADD_KEY      = 4444;
    
    public static final int KMS_MODULE_KEK_KEY          = 5555;
    
    public static final int KMS_COMMON_LRU_KEY        = 11111;
    
    public static final int KMS_COMMON_REDIS_KEY      = 22222;
    
    public static final int KMS_COMMON_SERVER_KEY     = 33333;
    
 // Add new key whenever new type add ----------------------------------------------
    
    public static final String KEY_TOKEN              = "KEY_TOKEN";

    /**
     * KEY_ID holds KEY_ID, KEYID further down holds KEYID, and KEY_ID_SMALL holds key_id; they are
     * three separate strings.
     */
    public static final String KEY_ID                 = "KEY_ID";
    
    public static final String KMS_PARTITION_ID              = "KMS_PARTITION_ID";
    
    public static final String ENCRYPTED_KEY                 = "ENCRYPTED_KEY";
    
    public static final String ENCRYPTED_IV                  = "ENCRYPTED_IV";
    
    public static final String KEY_HASH               = "KEY_HASH";
    
    public static final String IV_HASH                = "IV_HASH";
    
    public static final String CREATED_TIME           = "CREATED_TIME";
    
    public static final String AUDIT_TIME             = "AUDIT_TIME";
    
    public static final String AUDIT_ACTION           = "AUDIT_ACTION";
    
    public static final String ALGORITHM             = "ALGORITHM";
    
    /**
     * Standard JCA Cipher transformation strings: CTR and GCM run without padding, while CBC with
     * PKCS5 padding always pads up to the next multiple of 16 bytes, so 20 bytes of input give 32
     * bytes of ciphertext and 16 bytes also give 32.
     */
    public static final String AES_CTR_MODE          = "AES/CTR/NoPadding";
     
    public static final String AES_CBC_MODE          = "AES/CBC/PKCS5Padding";
    
    public static final String AES_GCM_MODE          = "AES/GCM/NoPadding";
    
    /**
     * JCA provider name of Bouncy Castle; PROVIDER at the end holds the same value.
     */
    public static final String BC                    = "BC";
    
    public static final String HMAC_SHA256           = "HmacSHA256";
    
    public static final String KMS_TYPE              = "KMS_TYPE";
    
    public static final String MASTER_ID             = "MASTER_ID";
    
    public static final String KEYPAIRSTORETABLE          = "KMS_KeyPairStore";
    
    public static final String ENC_PRIVATEKEY            = "ENC_PRIVATEKEY";
    
    public static final String ENC_PUBLICKEY             = "ENC_PUBLICKEY";
    
    public static final String CREATEDTIME               = "CREATEDTIME";
    
    public static final String LASTMODIFIEDTIME          = "LASTMODIFIEDTIME";
    
    public static final String ENC_PASSPHRASE            = "ENC_PASSPHRASE";
    
    public static final String KEYID                     = "KEYID";
    
    public static final String MASTERID                  = "MASTERID";
    
    public static final String PUBLICKEY                 = "PUBLICKEY";
    
    public static final String PRIVATEKEY                = "PRIVATEKEY";
    
    /**
     * The S-prefixed names hold lower-case spellings, separate from the upper-case PRIVATEKEY and
     * PUBLICKEY above.
     */
    public static final String SPRIVATEKEY               = "privatekey";
    
    public static final String SPASSPHRASE               = "passphrase";
    
    public static final int BUFFER_SIZE       = 1;
    
    public static final String PUBLICKEY_SMALL                = "publickey";
    
    public static final String ALGORITHM_SMALL                = "algorithm";
    
    public static final String KEYSIZE_SMALL                  = "key_size";

    public static final String PAYLOAD_REQUEST_KEYPAIRSTORE      = "KMS_PAYLOAD_KeypairStore";
    
    public static final String PAYLOAD_WEB_RESPONSE_KEYSTORE     = "KMS_PAYLOAD_Web_Client_Key_Table";
    
    /**
     * EXPIRYTIME holds EXPIRY while EXPIRY above holds expiry, so the constant names do not follow
     * the case of their values.
     */
    public static final String EXPIRYTIME = "EXPIRY";
    
    public static final String EXPIRED_TIME = "EXPIRED_TIME";
    
    public static final String PAYLOAD_KEY_LABEL = "KEY_LABEL";
    
    public static final String ENC_CLIENT_PUBLICKEY = "ENCRYPTED_CLIENT_PUBLICKEY";
    
    public static final String KEY_SIZE      = "KEY_SIZE";
    
     /* alogriths and key length related */
    
    public static final String RSA                      = "RSA";
    /**
     * Two different named curves of the same 256-bit size; k1 and r1 are not interchangeable.
     */
    public static final String SECP256K1                = "secp256k1";
    public static final String SECP256R1                = "secp256r1";
    public static final String ECDSA                    = "ECDSA";
    public static final String EC_64                    = "EC_64";
    public static final String EC                       = "EC";
    public static final String SSH_RSA                  = "SSH_RSA";
    public static final String PGP_4096                 = "PGP_4096";
    public static final String GPG_2048                 = "GPG_2048";
    public static final String DSA                      = "DSA";
    public static final String ELGAMAL                  = "ELGAMAL";
    public static final String AES_256                  = "AES_256";    
    /**
     * SHA512withECDSA is a JCA signature name, so it is a value that fits the keyType argument of
     * CertificateUtil.generateECCertificate; ECIESwithSHA512 names an encryption scheme instead.
     */
    public static final String SHA512WITHECDSA          = "SHA512withECDSA";
    public static final String ECIESWITHSHA512          = "ECIESwithSHA512";
    /**
     * SHA_256 and MGF1 below are the digest and mask-generation names that appear inside this OAEP
     * transformation.
     */
    public static final String RSA_ECB_OAEP             = "RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING";
    public static final String SHA_256                    = "SHA-256";
    public static final String MGF1                    = "MGF1";
    
    /**
     * The prefix ends with a slash and the suffix begins with one, so joining them around one path
     * segment keeps single separators.
     */
    public static final String ACCOUNTS_URI_PREFIX             = "/aoc/api/v1/account/";
    
    public static final String ACCOUNTS_URI_SUFFIX             = "/oauthrefreshtoken";
             
    /**
     * Starts with a dot, so it is a domain suffix to follow a host label rather than a host on its
     * own.
     */
    public static final String ZOHO_COM               = ".vendor.example";
    
    /**
     * CertificateUtil puts this value and the locality, state, country and security email values
     * below into its rdn map under the keywords O, L, ST, C and EMAILADDRESS.
     */
    public static final String ZOHO                   = "vendor";
    
    public static final String IN                     = "In";
    
    public static final String TAMILNADU              = "SampleState";
    
    public static final String CHENNAI                = "SampleCity";
    
    public static final String SECURITY_EMAIL         = "security@vendor.example";
    
    /**
     * CertificateUtil treats this as days, multiplying it by 24 * 60 * 60 * 1000, so 1825 gives
     * 157,680,000,000 milliseconds.
     */
    public static final int    CERT_EXPIRY            = 1825;          //5 YEARS    
    
    /**
     * CertificateUtil passes this name when it signs, so the Bouncy Castle provider must be
     * registered before that call.
     */
    public static final String PROVIDER               = "BC";          //Bouncy Castle provider
    
    /**
     * Bouncy Castle name for SHA-256 with RSA; signing under it needs an RSA private key.
     */
    public static final String SIGNATURE_ALGORITHM    = "SHA256WithRSAEncryption";
    
    public static final String KMS_AUDIT_LOG              = "kms_audit_log";
}

/*
 * Maps short string error codes to human-readable descriptions for the key management and
 * encryption code that raises them. A static initializer fills one shared Hashtable once, when the
 * class is first initialized. The public String constants give callers compile-time names whose
 * values equal the map keys. getErrorDescription resolves a code to its stored text and falls back
 * to a generated message that embeds the code when no entry exists. Nothing needs to be called
 * before a lookup, because referencing the class runs the initializer before any static method can
 * execute.
 */
package com.zoho.ear.common.util;

import java.util.Hashtable;

/**
 * Holds no instance state: every member is static, so callers use the constants and
 * getErrorDescription without constructing an object. Loading and initializing the class is what
 * populates the descriptions, and that completes before the first lookup can run.
 */
public class EARErrorCodes {

	/**
	 * Keyed by the exact code string, for example "E001_4", and valued by its description.
	 * Hashtable synchronizes each get and put, and throws NullPointerException for a null key or
	 * value; the literal puts below never supply one. The field is private and no method here
	 * hands it out. In this class it is written only by the static block and read only by
	 * getErrorDescription.
	 */
	private static Hashtable<String, String> errorDescriptionHash = new Hashtable<String, String>();
	
	/**
	 * Runs once, when the JVM initializes the class. Class initialization finishes before another
	 * thread can use the class, so a lookup never sees a half-filled map. Entries are inserted in
	 * textual order, and Hashtable.put replaces any value already stored under an equal key, so
	 * when one key is put twice the later line decides what getErrorDescription returns.
	 */
	static
	{
		// Descriptions are mostly segments joined by ":::". A short title comes first and detail
		// follows, for example "Refresh Token Not Set" then "KMS Refresh Token must be SET.". The
		// bare code E000 has no numeric suffix. Lookup matches the whole string, so "E000" and
		// "E000_0" are different keys.
		errorDescriptionHash.put("E000","Refresh Token Not Set:::KMS Refresh Token must be SET.");
		// These entries and E000 form the E000 family. Callers reach them through the constants
		// E000 to E000_3 declared further down, whose values are identical to these keys.
		errorDescriptionHash.put("E000_1", "Access Token Not Set:::KMS Access Token must be set for Non IAM case.");
		errorDescriptionHash.put("E000_2", "KMS Domain Not Set:::KMS Domain must be set for Non IAM case.");
		errorDescriptionHash.put("E000_3", "KMS Domain is NULL:::KMS Domain from IAM is null.");
		
		// The E001 family covers remote-call failures and key lifecycle outcomes, numbered 1 to 33
		// with no gaps. Description text is stored and returned verbatim; nothing in this class
		// formats, trims or substitutes it.
		errorDescriptionHash.put("E001_1","Failure Response from Remote Server:::Remote Server call returned failure status.");
		// The angle-bracketed token here and in E001_3 is part of the literal text, and
		// getErrorDescription returns it unchanged, brackets included. E001_2 and E001_3 differ
		// only in that token, and E001_4 replaces it with a sentence about the response code.
		errorDescriptionHash.put("E001_2","Remote Server Call Failed:::HTTP call to Remote Server failed:::<HTTP_GATEWAY_TIMEOUT>");
		errorDescriptionHash.put("E001_3","Remote Server Call Failed:::HTTP call to Remote Server failed:::<HTTP_UNAVAILABLE>");
		errorDescriptionHash.put("E001_4","Remote Server Call Failed:::HTTP call to Remote Server failed:::Response code is not 200");
		errorDescriptionHash.put("E001_5","Remote Server Call Failed:::HTTP call to Remote Server failed due to MalformedURLException");
		errorDescriptionHash.put("E001_6","Remote Server Call Failed:::Remote Server is not responding:::ConnectException");
		errorDescriptionHash.put("E001_7","Remote Server Call Failed:::ProtocolException");
		errorDescriptionHash.put("E001_8","Remote Server Call Failed:::JSONException While constructing url params");
		errorDescriptionHash.put("E001_9","Remote Server Call Failed:::IOException While contacting Remote Server");
		// This entry has no ":::" separator at all, while others in the family have one or two. A
		// caller that splits returned text on the separator must therefore expect one, two or
		// three pieces, and an entry that ends with the separator leaves an empty last piece.
		errorDescriptionHash.put("E001_10", "IOException While closing HttpHandler streams");
		errorDescriptionHash.put("E001_11","JSONException while fetching key and iv from Response Json");
		errorDescriptionHash.put("E001_12","Exception While Deleting Key");
		// The "(-1)" in this text is literal message content. It is not a value this class
		// compares against.
		errorDescriptionHash.put("E001_13","Key will NOT be Deleted in KMS for COMMON/PUBLIC SPACE (-1)");
		errorDescriptionHash.put("E001_14","The given keytoken is not present in KMS");
		errorDescriptionHash.put("E001_15", "The given orgId is not present in KMS");
		errorDescriptionHash.put("E001_16", "Exception While Deleting DEK");
		errorDescriptionHash.put("E001_17", "Exception While Deleting KEK");
		errorDescriptionHash.put("E001_18", "Exception While Archiving Key in KMS");
		errorDescriptionHash.put("E001_19", "Exception While Archiving DEK in KMS");
		errorDescriptionHash.put("E001_20", "Exception While Archiving KEK in KMS");
		errorDescriptionHash.put("E001_21", "The given keyToken is archived and scheduled to delete");
		errorDescriptionHash.put("E001_22", "The given orgId is archived and scheduled to delete");
		// The 1000 here, like the one-minute bound in E001_27, is literal message text only.
		// getErrorDescription performs no check against it, and returns the same string whatever
		// the actual list size or expiry was.
		errorDescriptionHash.put("E001_23", "Size of the fileId List should not be greater than 1000");
		errorDescriptionHash.put("E001_24", "Encrypted Data validity expired");
		errorDescriptionHash.put("E001_25", "KMS:::DEK is Corrupted");
		errorDescriptionHash.put("E001_26", "Encrypted data has no expiry time prefix");
		errorDescriptionHash.put("E001_27", "The given expiry time is less than 1 minute");
		// E001_28 reuses the "Remote Server Call Failed" title. E001_29 ends with the separator,
		// so its returned text ends in ":::" with nothing after it unless the caller appends
		// detail.
		errorDescriptionHash.put("E001_28","Remote Server Call Failed:::Exception while generating isc-signature");
		errorDescriptionHash.put("E001_29","TP KMS Server call Failed:::");
		errorDescriptionHash.put("E001_30", "Multiple SAS Ids found for a space");
		errorDescriptionHash.put("E001_31", "ZAAID does not match with Space Id");
		errorDescriptionHash.put("E001_32", "SAS ID not present in DB");
		errorDescriptionHash.put("E001_33", "Get CommonKey:::: Service name is not in the intended consumers list");
		
		// The E002 family has nine entries; their constants sit under the KMSInit class heading.
		// The family prefix is only a naming convention inside one flat table: lookup treats
		// "E002_1" as an opaque string, and no code here groups or ranges over a family.
		errorDescriptionHash.put("E002_1", "ClientId Fetch call to KMS Server failed.");
		errorDescriptionHash.put("E002_2", "AccessToken Generation Failed");
		errorDescriptionHash.put("E002_3", "AccessToken Generation Failed:::UnknownHostException while getting host address for creating accessToken");
		errorDescriptionHash.put("E002_4", "AccessToken Generation Failed:::IAMException while creating accessToken from IAM");
		errorDescriptionHash.put("E002_5", "ClientId Fetch call to KMS Server Returned Failure Response");
		errorDescriptionHash.put("E002_6", "ClientId Fetch Failed:::JSONException while fetching ClientId from response.");
		errorDescriptionHash.put("E002_7", "ZAAID/RedisMaster Fetch call to KMS Server Returned Failure Response");
		errorDescriptionHash.put("E002_8", "ZAAID/RedisMaster Fetch Failed:::JSONException while fetching ZAAID/RedisMaster from response.");
		errorDescriptionHash.put("E002_9", "KMSInit Failed");
		// Each cipher-setup code names one checked exception type. NoSuchAlgorithmException,
		// NoSuchPaddingException and NoSuchProviderException are declared by
		// javax.crypto.Cipher.getInstance, InvalidKeyException and
		// InvalidAlgorithmParameterException by Cipher.init, and ShortBufferException by the
		// Cipher methods that write into a caller-supplied output array. The numbering does not
		// follow that grouping: the provider case is E003_7, after the non-exception entries
		// E003_5 and E003_6.
		errorDescriptionHash.put("E003_1", "Exception while generating cipher:::NoSuchAlgorithmException");
		errorDescriptionHash.put("E003_2", "Exception while generating cipher:::NoSuchPaddingException");
		errorDescriptionHash.put("E003_3", "Exception while generating cipher:::InvalidKeyException");
		errorDescriptionHash.put("E003_4", "Exception while generating cipher:::InvalidAlgorithmParameterException");
		errorDescriptionHash.put("E003_5", "Cipher is NULL");
		errorDescriptionHash.put("E003_6", "Exception while Decrypting with Offset:::ShortBufferException");
		errorDescriptionHash.put("E003_7", "Exception while generating cipher:::NoSuchProviderException");
		// Hashing codes name the exception in their second segment. E004_3 differs from the rest:
		// its text states a minimum of 4 hash rounds rather than naming an exception, and, like
		// every description here, the number is text only.
		errorDescriptionHash.put("E004_1","Hashing Failed:::NoSuchAlgorithmException while calculating KeyToken Hash");
		errorDescriptionHash.put("E004_2","Hashing Failed:::UnsupportedEncodingException while calculating KeyToken Hash");
		errorDescriptionHash.put("E004_3","Weak BCrypt Hashing:::Hash Rounds Must Not be less than 4");
		errorDescriptionHash.put("E004_4","Hashing Failed:::InvalidKeyException while generating Hash");
		// The EncryptAgent texts separate similar input problems. E005_3 covers plain text that is
		// null or empty, while E005_7 covers null only, so the chosen code tells a reader which
		// condition was tested.
		errorDescriptionHash.put("E005_1", "Encryption/Decryption Failed:::IllegalBlockSizeException while Encrypting/Decrypting");
		errorDescriptionHash.put("E005_2", "Encryption/Decryption Failed:::BadPaddingException while Encrypting/Decrypting");
		errorDescriptionHash.put("E005_3", "EncryptAgent:::Plain text given is NULL/Empty String");
		errorDescriptionHash.put("E005_4", "EncryptAgent:::CipherText doesnot contain IV");
		errorDescriptionHash.put("E005_5", "EncryptAgent:::KeyOwner IAM Service name given is NULL/Empty String");
		errorDescriptionHash.put("E005_6", "Encryption/Decryption Failed:::Illegal base16 character");
		errorDescriptionHash.put("E005_7", "EncryptAgent:::Plain text given is NULL");
		errorDescriptionHash.put("E005_8", "EncryptAgent:::The given keyToken is invalid");
		// E006_2 describes an org id of zero returned from an interface, and E006_4 a missing
		// interface class name. Both are returned as fixed text with no value interpolated.
		errorDescriptionHash.put("E006_1", "Encryption/Decryption Failed:::OrgId Interface Implementation Error");
		errorDescriptionHash.put("E006_2", "Encryption/Decryption Failed:::OrgId from Interface is ZERO");
		errorDescriptionHash.put("E006_3", "Encryption/Decryption Failed:::ServiceName is NULL");
		errorDescriptionHash.put("E006_4", "DBEncryptAgent:::EAROrgIdInterface classname is NULL");
		errorDescriptionHash.put("E006_5", "DBEncryptAgent:::The given Keytoken is invalid");
		// All six signup entries share the "KMS Signup" title segment. They differ only in which
		// step of the account or token flow the second segment names.
		errorDescriptionHash.put("E007_1", "KMS Signup:::Exception while fetching AppAccounts for given Email");
		errorDescriptionHash.put("E007_2", "KMS Signup:::Exception while generating refresh token for existing account");
		errorDescriptionHash.put("E007_3", "KMS Signup:::Exception while creating new App Account");
		errorDescriptionHash.put("E007_4", "KMS Signup:::Exception while generating refresh token after new signup");
		errorDescriptionHash.put("E007_5", "KMS Signup:::Exception while generating MasterKey for AppAccount");
		errorDescriptionHash.put("E007_6", "KMS Signup:::Failure response from accounts-aoc while generating refresh token");
		// E008 is a bare code with a three-segment description, alongside E008_1 to E008_20. The
		// title is not fixed per family: E008_12 to E008_18 use "KMS Session Key" instead of "KMS
		// Module", so the title segment does not always match the family number.
		errorDescriptionHash.put("E008","KMS Module:::Refresh Token Not Set for KMS Module:::KMS Module Refresh Token must be SET.");
		errorDescriptionHash.put("E008_1", "KMS Module:::DEK is Corrupted");
		errorDescriptionHash.put("E008_2", "KMS Module:::KEK is not fetched properly");
		errorDescriptionHash.put("E008_3", "KMS Module:::problem while fetching KEK from KMS");
		errorDescriptionHash.put("E008_4", "KMS Module:::problem while inserting encrypted DEK in DB");
		errorDescriptionHash.put("E008_5", "KMS Module:::Wrong Decrypt Request(no key present for decrypt call)");
		errorDescriptionHash.put("E008_6", "KMS Module:::Redis IP is not Set");
		errorDescriptionHash.put("E008_7", "KMS Module:::Remote KMS Module URL Not Set");
		errorDescriptionHash.put("E008_8", "KMS Module:::RefreshToken is NULL:::Please send valid refreshToken to the API");
		errorDescriptionHash.put("E008_9", "KMS Module:::The given KeyId is not present in KMS Module");
		errorDescriptionHash.put("E008_10", "KMS Module:::Delete Key can be called only by Module Owner");
		errorDescriptionHash.put("E008_11", "KMS Module:::Exception While Deleting DEK in KMS Module");
		errorDescriptionHash.put("E008_12", "KMS Session Key:::Exception while storing session key");
		errorDescriptionHash.put("E008_13", "KMS Session Key:::Exception While fetching session key");
		errorDescriptionHash.put("E008_14", "KMS Session Key:::Trying to fetch expired keys");
		errorDescriptionHash.put("E008_15", "KMS Session Key:::Session key not found for keyId");
		errorDescriptionHash.put("E008_16", "KMS Session Key:::Exception while deleting session key");
		errorDescriptionHash.put("E008_17", "KMS Session Key:::Key already exists with provided key id");
		errorDescriptionHash.put("E008_18", "KMS Session Key:::Null value found in required parameter");
		errorDescriptionHash.put("E008_19", "KMS Module:::Given Keytoken list is NULL/Empty");
		errorDescriptionHash.put("E008_20", "KMS Module:::Exception while fetching DEK from DB");
		// The four migration entries describe moving encrypted DEKs to a new org. E009_2 and
		// E009_3 distinguish a JSONException from other exceptions during the same store step.
		errorDescriptionHash.put("E009_1", "KMS Module Key Migration:::Exception while fetching KEK for new Org");
		errorDescriptionHash.put("E009_2", "KMS Module Key Migration:::JSONException while storing encrypted DEK for new Org");
		errorDescriptionHash.put("E009_3", "KMS Module Key Migration:::Exception while storing encrypted DEK for new Org");
		errorDescriptionHash.put("E009_4", "KMS Module Key Migration:::Encrypted DEK not present in old Org");
		// E010 is the largest family, with 45 entries. Entries 1 to 15 carry the "KMS Agent"
		// title; many from E010_16 onward have no title segment; and E010_41 to E010_44 carry
		// "KeyStoreAgent", so the title varies within this one family.
		errorDescriptionHash.put("E010_1", "KMS Agent:::MasterInterface classname is NULL");
		errorDescriptionHash.put("E010_2", "KMS Agent:::KMS Master Interface Implementation Error");
		errorDescriptionHash.put("E010_3", "KMS Agent:::KMS Redis Interface Implementation Error");
		errorDescriptionHash.put("E010_4", "KMS Agent:::KMS DB Interface Implementation Error");
		errorDescriptionHash.put("E010_5", "KMS Agent:::KeyManagement Exception Caught While searching for Key in DB");
		errorDescriptionHash.put("E010_6", "KMS Agent:::KeyManagement Exception while generating DEK");
		errorDescriptionHash.put("E010_7", "KMS Agent:::KeyManagement Exception Caught While Encrypting DEK with MasterKey");
		errorDescriptionHash.put("E010_8", "KMS Agent:::KeyManagement Exception Caught While inserting Key in DB");
		errorDescriptionHash.put("E010_9", "KMS Agent:::Wrong Decrypt Request(no key present for decrypt call)");
		errorDescriptionHash.put("E010_10", "KMS Agent:::DEK is Corrupted");
		errorDescriptionHash.put("E010_11", "KMS Agent:::Local KMS DB call returned failure status.");
		errorDescriptionHash.put("E010_12", "KMS Agent:::UnSupported Format for Long Value of KeyToken.");
		errorDescriptionHash.put("E010_13", "KMS Agent:::UnSupported API for StandAlone KMSAgent.");
		errorDescriptionHash.put("E010_14", "KMS Agent:::KeyManagement Exception Caught While Decrypting DEK with MasterKey");
		errorDescriptionHash.put("E010_15", "KMS Agent:::Duplicate Key Exception");
		// From here the E010 texts are single sentences with no ":::" separator, except E010_18
		// and E010_41 to E010_44, which keep a title segment.
		errorDescriptionHash.put("E010_16", "The given keyid is not present.");
		errorDescriptionHash.put("E010_17", "Exception occurred while fetching the key.");
		errorDescriptionHash.put("E010_18", "Key Verification Failed:::Corrupted Key.");
		errorDescriptionHash.put("E010_19", "Exception occurred while inserting the key.");
		errorDescriptionHash.put("E010_20", "The given key size is Invalid.");
		errorDescriptionHash.put("E010_21", "The given data is NULL/Empty.");
		errorDescriptionHash.put("E010_22", "The given common name is NULL/Empty.");
		errorDescriptionHash.put("E010_23", "The given json object is NULL/Empty.");
		errorDescriptionHash.put("E010_24", "Exception occurred while updating the key.");
		errorDescriptionHash.put("E010_25", "Key is NULL.");
		errorDescriptionHash.put("E010_26", "Message failed integrity check.");
		errorDescriptionHash.put("E010_27", "Signature Not TRUSTWORTHY.Bad File.");
		errorDescriptionHash.put("E010_28", "OnepassSignature is NULL.");
		errorDescriptionHash.put("E010_29", "The given json object has exceeded the limited number of keyValue pairs.");
		errorDescriptionHash.put("E010_30", "The given public key is NULL/Empty.");
		errorDescriptionHash.put("E010_31", "The given key owner is NULL/Empty.");
		errorDescriptionHash.put("E010_32", "The given user Id is NULL/Empty.");
		errorDescriptionHash.put("E010_33", "The given sender Id is NULL/Empty.");
		errorDescriptionHash.put("E010_34", "The given recipient Id is NULL/Empty.");
		errorDescriptionHash.put("E010_35", "Exception occurred while deleting the key.");
		errorDescriptionHash.put("E010_36", "The given private key is NULL/Empty.");
		errorDescriptionHash.put("E010_37", "UnSupported API for EAR Agent cloud service.");
		// This text and E010_39 and E010_40 end with a trailing space after the period.
		// getErrorDescription returns it as stored, so an exact comparison against these strings
		// must include that space.
		errorDescriptionHash.put("E010_38", "The given signature is NULL/Empty. ");
		errorDescriptionHash.put("E010_39", "The given curve spec is not supported. ");
		errorDescriptionHash.put("E010_40", "The given curve spec is NULL/Empty. ");
		errorDescriptionHash.put("E010_41", "KeyStoreAgent:::Exception occurred while generating JWE");
		errorDescriptionHash.put("E010_42", "KeyStoreAgent:::Exception occurred while generating JWS");
		errorDescriptionHash.put("E010_43", "KeyStoreAgent:::Exception occurred while verifying JWS");
		errorDescriptionHash.put("E010_44", "KeyStoreAgent:::Exception occurred while decrypting JWE");
		errorDescriptionHash.put("E010_45", "The given comment is NULL/Empty.");
		// The bracketed size in E011_1 follows from 8 bits per byte: 256 / 8 = 32 bytes. It is
		// descriptive text, not a check this class performs.
		errorDescriptionHash.put("E011_1", "CSK:::Invalid Key Given (Check if the given key size is 256 Bits [32 Bytes])");
		errorDescriptionHash.put("E011_2", "CSK:::IV Not Present in the Encrypted File");
		// Three FileEncryptAgent codes cover a missing IV prefix, an unsupported compressed input,
		// and a prefixed id that differs from the given one.
		errorDescriptionHash.put("E012_1", "FileEncryptAgent:::No IVBytes Prefixed to the given File");
		errorDescriptionHash.put("E012_2", "FileEncryptAgent:::This API is NOT supported for Compressed File");
		errorDescriptionHash.put("E012_3", "FileEncryptAgent:::Given Id doesnot match with the Prefixed Id");
		// All eight E013 entries report a configuration value that came back null. Each shares the
		// same second segment naming configuration.properties, so only the first segment tells
		// them apart.
		errorDescriptionHash.put("E013_1", "KMS Domain Fetched from ZAC is NULL:::Check configuration.properties File");
		errorDescriptionHash.put("E013_2", "IAM Domain Fetched from ZAC is NULL:::Check configuration.properties File");
		errorDescriptionHash.put("E013_3", "KMSClientId Fetched from ZAC is NULL:::Check configuration.properties File");
		errorDescriptionHash.put("E013_4", "KMSClientSecret Fetched from ZAC is NULL:::Check configuration.properties File");
		errorDescriptionHash.put("E013_5", "KMSFileRedisIp Fetched from ZAC is NULL:::Check configuration.properties File");
		errorDescriptionHash.put("E013_6", "KMSDBRedisIp Fetched from ZAC is NULL:::Check configuration.properties File");
		errorDescriptionHash.put("E013_7", "KMSRedisPort Fetched from ZAC is NULL:::Check configuration.properties File");
		errorDescriptionHash.put("E013_8", "KMS Common RefreshToken Fetched from ZAC is NULL:::Check configuration.properties File");
		// These E014 descriptions use five colons after the title rather than three. Splitting on
		// ":::" therefore leaves "::" at the start of the second piece, because the text is
		// returned exactly as stored.
		errorDescriptionHash.put("E014_1", "Mastermanagement:::::Master is NULL in KMSLite");
		errorDescriptionHash.put("E014_2", "Mastermanagement:::::OrgMaster is NULL in KMSLite");
		errorDescriptionHash.put("E014_3", "Mastermanagement:::::RedisMaster is NULL in KMSLite");
		errorDescriptionHash.put("E014_4", "Mastermanagement:::::Exception while fetching masterid from DB");
		errorDescriptionHash.put("E014_5", "Mastermanagement:::::Exception while fetching masterkey from KMSLite");
		errorDescriptionHash.put("E014_6", "Mastermanagement:::::Exception while updating masterkey in KMSLite");
		errorDescriptionHash.put("E014_7", "Mastermanagement:::::masterkey is not present in KMSLite");
		// E015 returns nearly the same text as E013_1, differing only by the final period, so the
		// code rather than the wording identifies which one was raised.
		errorDescriptionHash.put("E015", "KMS Domain Fetched from ZAC is NULL:::Check configuration.properties File.");
		// E015_1 to E015_12 all carry the "KeyStoreAgent" title. E015_12 reports a name that is
		// not required, while E016 reports a name that was not given.
		errorDescriptionHash.put("E015_1", "KeyStoreAgent:::Exception occurred while generating Keypair.");
		errorDescriptionHash.put("E015_2", "KeyStoreAgent:::Exception occurred while fetching Public key.");
		errorDescriptionHash.put("E015_3", "KeyStoreAgent:::Exception occurred while fetching Public key Certificate.");
		errorDescriptionHash.put("E015_4", "KeyStoreAgent:::Exception occurred while decrypting data with Private key.");
		errorDescriptionHash.put("E015_5", "KeyStoreAgent:::Exception occurred while decrypting bulk data with Private key.");
		errorDescriptionHash.put("E015_6", "KeyStoreAgent:::Exception occurred while encrypting data with Public key.");
		errorDescriptionHash.put("E015_7", "KeyStoreAgent:::Exception occurred while signing data with Private key.");
		errorDescriptionHash.put("E015_8", "KeyStoreAgent:::Exception occurred while fetching Private key.");
		errorDescriptionHash.put("E015_9", "KeyStoreAgent:::Exception occurred while re-generating Keypair.");
		errorDescriptionHash.put("E015_10", "KeyStoreAgent:::Exception occurred while generating KeyIv.");
		errorDescriptionHash.put("E015_11", "KeyStoreAgent:::Exception occurred while fetching KeyIv.");
		errorDescriptionHash.put("E015_12", "KeyStoreAgent:::CommonName/OwnerName is not required for Keystore API.");
		// E016 parallels E015 under the "KMSAgent KeyStore" title, but the numbers do not line up.
		// Re-generating a Keypair is E015_9 yet E016_8, and fetching a Private key is E015_8 yet
		// E016_9, so a code cannot be converted between the two families by keeping its suffix.
		errorDescriptionHash.put("E016", "KMSAgent KeyStore:::CommonName/OwnerName is not given for standalone API.");
		errorDescriptionHash.put("E016_1", "KMSAgent KeyStore:::Exception occurred while generating Keypair.");
		errorDescriptionHash.put("E016_2", "KMSAgent KeyStore:::Exception occurred while fetching Public key.");
		errorDescriptionHash.put("E016_3", "KMSAgent KeyStore:::Exception occurred while fetching Public key Certificate.");
		errorDescriptionHash.put("E016_4", "KMSAgent KeyStore:::Exception occurred while decrypting data with Private key.");
		errorDescriptionHash.put("E016_5", "KMSAgent KeyStore:::Exception occurred while decrypting bulk data with Private key.");
		errorDescriptionHash.put("E016_6", "KMSAgent KeyStore:::Exception occurred while encrypting data with Public key.");
		errorDescriptionHash.put("E016_7", "KMSAgent KeyStore:::Exception occurred while signing data with Private key.");
		errorDescriptionHash.put("E016_8", "KMSAgent KeyStore:::Exception occurred while re-generating Keypair.");
		errorDescriptionHash.put("E016_9", "KMSAgent KeyStore:::Exception occurred while fetching Private key.");
		errorDescriptionHash.put("E016_10", "KMSAgent KeyStore:::Exception occurred while fetching KeyIv.");
		errorDescriptionHash.put("E016_11", "KMSAgent KeyStore:::Exception occurred while verifying sign with  Public key.");
		errorDescriptionHash.put("E016_12", "KMSAgent KeyStore:::Exception occurred while extracting RSA key from PGP.");
		errorDescriptionHash.put("E016_13", "KMSAgent KeyStore:::Exception occurred while generating JWS token.");
		errorDescriptionHash.put("E016_14", "KMSAgent KeyStore:::Exception occurred while generating JWE token.");
		errorDescriptionHash.put("E016_15", "KMSAgent KeyStore:::Exception occurred while verifing JWS token.");
		errorDescriptionHash.put("E016_16", "KMSAgent KeyStore:::Exception occurred while decrypting JWE token.");
		// E017 covers the CMK flow. Most entries carry the "CMK" title, but E017_7 and E017_8 are
		// bare sentences.
		errorDescriptionHash.put("E017_1", "CMK:::Exception while registering EAR Service Org");
		errorDescriptionHash.put("E017_2", "CMK:::Exception while syncing user to EAR Service Org");
		errorDescriptionHash.put("E017_3", "CMK:::Exception while fetching masterkey from KMSLite");
		errorDescriptionHash.put("E017_4", "CMK:::Exception while inserting zohoOne integration details in Service Org DB");
		errorDescriptionHash.put("E017_5", "CMK:::Exception while fetching keyId for the Service");
		errorDescriptionHash.put("E017_6", "CMK:::Exception while fetching BYOK Credentials in Service Org DB");
		errorDescriptionHash.put("E017_7", "No Pending Schedule");
		errorDescriptionHash.put("E017_8", "No Identifier Found");
		errorDescriptionHash.put("E017_9", "CMK:::Exception occurred while fetching SchedulerId");
		errorDescriptionHash.put("E017_9", "Unknown Scheduler Id");
		errorDescriptionHash.put("E017_10", "CMK:::Key Verification Failed:::Corrupted Key");
		errorDescriptionHash.put("E017_11", "CMK:::The given keyid is not found");
		errorDescriptionHash.put("E017_12", "CMK:::Exception occurred while fetching the key");
		// The E018 texts are whole sentences without a title segment, most ending in a period, so
		// they read as finished messages without any splitting.
		errorDescriptionHash.put("E018_1", "Error occurred while Integrating BYOK for the user.");
		errorDescriptionHash.put("E018_2", "Error occurred while adding BYOK Policy.");
		errorDescriptionHash.put("E018_3", "Error occurred while rotating keys.");
		errorDescriptionHash.put("E018_4", "Service(s) not found.");
		errorDescriptionHash.put("E018_5", "BYOK Policy already present for the service(s).");
		errorDescriptionHash.put("E018_6", "BYOK Policy isn't applicable for the service(s).");
		errorDescriptionHash.put("E018_7", "BYOK Policy not found.");
		errorDescriptionHash.put("E018_8", "Error occurred while adding new Service.");
		errorDescriptionHash.put("E018_9", "Error occurred while deleting a Service.");
		errorDescriptionHash.put("E018_10", "Error occurred while deleting BYOK Policy.");
		errorDescriptionHash.put("E018_11", "Error occurred while fetching BYOK info.");
		errorDescriptionHash.put("E018_12", "Error occurred while fetching ZohoOne Id.");
		errorDescriptionHash.put("E018_13", "Error occurred while canceling subscription.");
		errorDescriptionHash.put("E018_14", "Error occurred while updating BYOK Policy.");
		errorDescriptionHash.put("E018_15", "Unable to connect.Please try again.");
		errorDescriptionHash.put("E018_16", "BYOK details are invalid.");
		errorDescriptionHash.put("E018_17", "Error occurred while fetching all services lists.");
		errorDescriptionHash.put("E018_18", "Error occurred while fetching supported services Lists.");
		errorDescriptionHash.put("E018_19", "App names are Invalid.");
		errorDescriptionHash.put("E018_20", "Error occurred while adding KEK.");
		errorDescriptionHash.put("E018_21", "Error occurred while generating keypair.");
		errorDescriptionHash.put("E018_22", "Error occurred while generating publickey certificate.");
		errorDescriptionHash.put("E018_23", "Display Name is already present.");
		errorDescriptionHash.put("E018_24", "Default policy is already present.");
		errorDescriptionHash.put("E018_25", "Cannot delete all apps from the policy.");
		errorDescriptionHash.put("E018_26", "Error while generating publicKey certificate.");
		errorDescriptionHash.put("E018_27", "Error while fetching keypair details.");
		errorDescriptionHash.put("E018_28", "Cache time not set.");
		errorDescriptionHash.put("E018_29", "Error while deleting keypair.");
		errorDescriptionHash.put("E018_30", "Keypair not found.");
		errorDescriptionHash.put("E018_31", "Keypair already present.");
		errorDescriptionHash.put("E018_32", "ZSOID not found.");
		errorDescriptionHash.put("E018_33", "Wrong zsoid mapped.");
		errorDescriptionHash.put("E018_34", "Error occurred while fetching access token from TP KMS server");
		errorDescriptionHash.put("E018_35", "Empty BYOK Credentials");
		errorDescriptionHash.put("E018_36", "Error occurred while storing keypair.");
		errorDescriptionHash.put("E018_37", "Exception while hard deleting BYOK policy");
		errorDescriptionHash.put("E018_38", "Hard deleted credentials found");
		errorDescriptionHash.put("E018_39", "Error occurred while integrating child services");
		// E019 mixes the "KMSPayload" and "EARKeyManager" titles within one family. E019_19 to
		// E019_21 end with ":::", leaving an empty trailing segment.
		errorDescriptionHash.put("E019_1", "KMSPayload:::Key is corrupted");
		errorDescriptionHash.put("E019_2", "KMSPayload:::Error while fetching zsoid");
		errorDescriptionHash.put("E019_3", "KMSPayload:::Error while fetching referenceId");
		errorDescriptionHash.put("E019_4", "EARKeyManager:::Error while fetching Request Public Key");
		errorDescriptionHash.put("E019_5", "EARKeyManager:::Error while fetching Request Private Key");
		errorDescriptionHash.put("E019_6", "EARKeyManager:::Error while fetching Response Public Key");
		errorDescriptionHash.put("E019_7", "EARKeyManager:::Error while adding response Public Key");
		errorDescriptionHash.put("E019_8", "EARKeyManager:::Error while fetching server key meta");
		errorDescriptionHash.put("E019_9", "KMSPayload:::No supported services are Found");
		errorDescriptionHash.put("E019_10", "KMSPayload:::Error while enabling/disabling Payload Encryption");
		errorDescriptionHash.put("E019_11", "KMSPayload:::Error while updating client key.");
		errorDescriptionHash.put("E019_12", "KMSPayload:::Error while deleting client key.");
		errorDescriptionHash.put("E019_13", "KMSPayload:::ClientId not found.");
		errorDescriptionHash.put("E019_14", "KMSPaylaod:::Error while fetching payload enabled services.");
		errorDescriptionHash.put("E019_15", "KMSPayload:::Error while storing client public key.");
		errorDescriptionHash.put("E019_16", "KMSPayload:::Payload encryption is not enabled.");
		errorDescriptionHash.put("E019_17", "KMSPayload:::Exception occurred while extracting publickey.");
		errorDescriptionHash.put("E019_18", "KMSPayload:::Exception while notifying ZD.");
		errorDescriptionHash.put("E019_19", "EARKeyManager:::RefreshToken is NULL/Empty:::");
		errorDescriptionHash.put("E019_20", "EARKeyManager:::Invalid service name:::");
		errorDescriptionHash.put("E019_21", "EARKeyManager:::UnSupported API for EAR cloud service:::");
		// E019_22 to E019_24 separate title and detail with " : " rather than ":::". A caller that
		// splits on ":::" gets these back as a single piece.
		errorDescriptionHash.put("E019_22", "KMSPayload : Exception while updating zsoid digest.");
		errorDescriptionHash.put("E019_23", "KMSPayload : Digest not found.");
		errorDescriptionHash.put("E019_24", "KMSPayload : Multiple ZSOIDs with same Digest found.");
		
		// All ten E020 descriptions end with ":::" after the detail, so every returned string in
		// this family ends with the separator.
		errorDescriptionHash.put("E020_1", "KMS Agent EARKeyManager:::Request KeyPair not found:::");
		errorDescriptionHash.put("E020_2", "KMS Agent EARKeyManager:::The given clientid not found:::");
		errorDescriptionHash.put("E020_3", "KMS Agent EARKeyManager:::Error while generating keypair:::");
		errorDescriptionHash.put("E020_4", "KMS Agent EARKeyManager:::Error while storing request keypair:::");
		errorDescriptionHash.put("E020_5", "KMS Agent EARKeyManager:::Error while storing response publickey:::");
		errorDescriptionHash.put("E020_6", "KMS Agent EARKeyManager:::Error while fetching request key:::");
		errorDescriptionHash.put("E020_7", "KMS Agent EARKeyManager:::Error while fetching response key:::");
		errorDescriptionHash.put("E020_8", "KMS Agent EARKeyManager:::Error while deleting expired response keys:::");
		errorDescriptionHash.put("E020_9", "KMS Agent EARKeyManager:::Request KeyPair already present:::");
		errorDescriptionHash.put("E020_10", "KMS Agent EARKeyManager:::Invalid HeaderId:::");
		// Both E021 entries, like E014, put five colons after the title. Their texts distinguish
		// an unregistered service from an unregistered key label.
		errorDescriptionHash.put("E021_1", "KMS CryptoUtil:::::Service not registered for the given keylabel");
		errorDescriptionHash.put("E021_2", "KMS CryptoUtil:::::The given keylabel is not registered");
	}
	
	//Token and domain configuration
	public static final String E000 = "E000";
	/**
	 * Each constant's value equals its own identifier, so E000_1 and the literal "E000_1" are
	 * interchangeable as map keys. Using the constant lets the compiler catch a misspelled code,
	 * whereas a misspelled literal only shows up at run time as the fallback message. These are
	 * compile-time constants, so javac copies their values into calling classes, and changing one
	 * requires recompiling the callers.
	 */
	public static final String E000_1 = "E000_1";
	public static final String E000_2 = "E000_2";
	public static final String E000_3 = "E000_3";

	//Remote server calls and key lifecycle
	public static final String E001_1 = "E001_1";
	/**
	 * The E001 constants run from 1 to 33, matching the E001 keys put in the static block. A new
	 * code needs both a constant here and a put above; otherwise the lookup falls through to the
	 * fallback text.
	 */
	public static final String E001_2 = "E001_2";
	public static final String E001_3 = "E001_3";
	public static final String E001_4 = "E001_4";
	public static final String E001_5 = "E001_5";
	public static final String E001_6 = "E001_6";
	public static final String E001_7 = "E001_7";
	public static final String E001_8 = "E001_8";
	public static final String E001_9 = "E001_9";
	public static final String E001_10 = "E001_10";
	public static final String E001_11 = "E001_11";
	public static final String E001_12 = "E001_12";
	public static final String E001_13 = "E001_13";
	public static final String E001_14 = "E001_14";
	public static final String E001_15 = "E001_15";
	public static final String E001_16 = "E001_16";
	public static final String E001_17 = "E001_17";
	public static final String E001_18 = "E001_18";
	public static final String E001_19 = "E001_19";
	public static final String E001_20 = "E001_20";
	public static final String E001_21 = "E001_21";
	public static final String E001_22 = "E001_22";
	public static final String E001_23 = "E001_23";
	public static final String E001_24 = "E001_24";
	public static final String E001_25 = "E001_25";
	public static final String E001_26 = "E001_26";
	public static final String E001_27 = "E001_27";
	public static final String E001_28 = "E001_28";
	public static final String E001_29 = "E001_29";
	public static final String E001_30 = "E001_30";
	public static final String E001_31 = "E001_31";
	public static final String E001_32 = "E001_32";
	public static final String E001_33 = "E001_33";


	//KMSInit class
	public static final String E002_1 = "E002_1";
	/**
	 * Nine E002 constants, E002_1 to E002_9, each naming an entry written in the static block.
	 */
	public static final String E002_2 = "E002_2";
	public static final String E002_3 = "E002_3";
	public static final String E002_4 = "E002_4";
	public static final String E002_5 = "E002_5";
	public static final String E002_6 = "E002_6";
	public static final String E002_7 = "E002_7";
	public static final String E002_8 = "E002_8";
	public static final String E002_9 = "E002_9";
	//Cipher generation
	public static final String E003_1 = "E003_1";
	/**
	 * E003_1 to E003_7 name the cipher-setup entries, including E003_7 for the provider case that
	 * is numbered after E003_5 and E003_6.
	 */
	public static final String E003_2 = "E003_2";
	public static final String E003_3 = "E003_3";
	public static final String E003_4 = "E003_4";
	public static final String E003_5 = "E003_5";
	public static final String E003_6 = "E003_6";
	public static final String E003_7 = "E003_7";
	//Hashing
	public static final String E004_1 = "E004_1";
	/**
	 * Four hashing constants; E004_3 is the one whose description states a minimum rather than an
	 * exception.
	 */
	public static final String E004_2 = "E004_2";
	public static final String E004_3 = "E004_3";
	public static final String E004_4 = "E004_4";
	//EncryptAgent class
	public static final String E005_1 = "E005_1";
	/**
	 * Eight EncryptAgent constants. E005_3 and E005_7 must not be swapped, because their texts
	 * describe different input checks.
	 */
	public static final String E005_2 = "E005_2";
	public static final String E005_3 = "E005_3";
	public static final String E005_4 = "E005_4";
	public static final String E005_5 = "E005_5";
	public static final String E005_6 = "E005_6";
	public static final String E005_7 = "E005_7";
	public static final String E005_8 = "E005_8";
	//DBEncryptAgent class
	public static final String E006_1 = "E006_1";
	/**
	 * Five DBEncryptAgent constants, E006_1 to E006_5, matching the E006 entries above.
	 */
	public static final String E006_2 = "E006_2";
	public static final String E006_3 = "E006_3";
	public static final String E006_4 = "E006_4";
	public static final String E006_5 = "E006_5";
	//AppAccounts Signup
	public static final String E007_1 = "E007_1";
	/**
	 * Six signup constants, all resolving to texts titled "KMS Signup".
	 */
	public static final String E007_2 = "E007_2";
	public static final String E007_3 = "E007_3";
	public static final String E007_4 = "E007_4";
	public static final String E007_5 = "E007_5";
	public static final String E007_6 = "E007_6";
	//KMS Module
	public static final String E008 = "E008";
	/**
	 * E008 is the bare family code and sits beside E008_1 to E008_20. As a key, "E008" matches
	 * only itself and never any suffixed code.
	 */
	public static final String E008_1 = "E008_1";
	public static final String E008_2 = "E008_2";
	public static final String E008_3 = "E008_3";
	public static final String E008_4 = "E008_4";
	public static final String E008_5 = "E008_5";
	public static final String E008_6 = "E008_6";
	public static final String E008_7 = "E008_7";
	public static final String E008_8 = "E008_8";
	public static final String E008_9 = "E008_9";
	public static final String E008_10 = "E008_10";
	public static final String E008_11 = "E008_11";
	public static final String E008_12 = "E008_12";
	public static final String E008_13 = "E008_13";
	public static final String E008_14 = "E008_14";
	public static final String E008_15 = "E008_15";
	public static final String E008_16 = "E008_16";
	public static final String E008_17 = "E008_17";
	public static final String E008_18 = "E008_18";
	public static final String E008_19 = "E008_19";
	public static final String E008_20 = "E008_20";
	//KMS Key Migration
	public static final String E009_1 = "E009_1";
	/**
	 * Four migration constants for the E009 entries.
	 */
	public static final String E009_2 = "E009_2";
	public static final String E009_3 = "E009_3";
	public static final String E009_4 = "E009_4";
	//KMS Agent
	public static final String E010_1 = "E010_1";
	/**
	 * Forty-five E010 constants, the largest family, whose descriptions vary in title and
	 * separator use as noted on their puts.
	 */
	public static final String E010_2 = "E010_2";
	public static final String E010_3 = "E010_3";
	public static final String E010_4 = "E010_4";
	public static final String E010_5 = "E010_5";
	public static final String E010_6 = "E010_6";
	public static final String E010_7 = "E010_7";
	public static final String E010_8 = "E010_8";
	public static final String E010_9 = "E010_9";
	public static final String E010_10 = "E010_10";
	public static final String E010_11 = "E010_11";
	public static final String E010_12 = "E010_12";
	public static final String E010_13 = "E010_13";
	public static final String E010_14 = "E010_14";
	public static final String E010_15 = "E010_15";
	public static final String E010_16 = "E010_16";
	public static final String E010_17 = "E010_17";
	public static final String E010_18 = "E010_18";
	public static final String E010_19 = "E010_19";
	public static final String E010_20 = "E010_20";
	public static final String E010_21 = "E010_21";
	public static final String E010_22 = "E010_22";
	public static final String E010_23 = "E010_23";
	public static final String E010_24 = "E010_24";
	public static final String E010_25 = "E010_25";
	public static final String E010_26 = "E010_26";
	public static final String E010_27 = "E010_27";
	public static final String E010_28 = "E010_28";
	public static final String E010_29 = "E010_29";
	public static final String E010_30 = "E010_30";
	public static final String E010_31 = "E010_31";
	public static final String E010_32 = "E010_32";
	public static final String E010_33 = "E010_33";
	public static final String E010_34 = "E010_34";
	public static final String E010_35 = "E010_35";
	public static final String E010_36 = "E010_36";
	public static final String E010_37 = "E010_37";
	public static final String E010_38 = "E010_38";
	public static final String E010_39 = "E010_39";
	public static final String E010_40 = "E010_40";
	public static final String E010_41 = "E010_41";
	public static final String E010_42 = "E010_42";
	public static final String E010_43 = "E010_43";
	public static final String E010_44 = "E010_44";
	public static final String E010_45 = "E010_45";

	//CSK Class
	public static final String E011_1 = "E011_1";
	/**
	 * Two CSK constants matching E011_1 and E011_2.
	 */
	public static final String E011_2 = "E011_2";
	//FileEncryptAgent Class
	public static final String E012_1 = "E012_1";
	/**
	 * Three FileEncryptAgent constants matching the E012 entries.
	 */
	public static final String E012_2 = "E012_2";
	public static final String E012_3 = "E012_3";
	//ZAC related config values
	public static final String E013_1 = "E013_1";
	/**
	 * Eight E013 constants. Their texts differ only in the first segment, which names the missing
	 * configuration value.
	 */
	public static final String E013_2 = "E013_2";
	public static final String E013_3 = "E013_3";
	public static final String E013_4 = "E013_4";
	public static final String E013_5 = "E013_5";
	public static final String E013_6 = "E013_6";
	public static final String E013_7 = "E013_7";
	public static final String E013_8 = "E013_8";
	//KMSLite Class
	public static final String E014_1 = "E014_1";
	/**
	 * Seven E014 constants whose descriptions use the five-colon separator.
	 */
	public static final String E014_2 = "E014_2";
	public static final String E014_3 = "E014_3";
	public static final String E014_4 = "E014_4";
	public static final String E014_5 = "E014_5";
	public static final String E014_6 = "E014_6";
	public static final String E014_7 = "E014_7";
	
	//Error code for KeyStore/EAR Agent
	public static final String E015 = "E015";
	/**
	 * E015 is bare and sits beside E015_1 to E015_12. The bare code's description reads as a
	 * configuration error rather than sharing the KeyStoreAgent title of its suffixed siblings.
	 */
	public static final String E015_1 = "E015_1";
	public static final String E015_2 = "E015_2";
	public static final String E015_3 = "E015_3";
	public static final String E015_4 = "E015_4";
	public static final String E015_5 = "E015_5";
	public static final String E015_6 = "E015_6";
	public static final String E015_7 = "E015_7";
	public static final String E015_8 = "E015_8";
	public static final String E015_9 = "E015_9";
	public static final String E015_10 = "E015_10";
	public static final String E015_11 = "E015_11";
	public static final String E015_12 = "E015_12";
	
	//Error code for KMS Agent Keystore
	public static final String E016 = "E016";
	/**
	 * E016 and E016_1 to E016_16 parallel E015, but the same suffix can name a different operation
	 * in the two families.
	 */
	public static final String E016_1 = "E016_1";
	public static final String E016_2 = "E016_2";
	public static final String E016_3 = "E016_3";
	public static final String E016_4 = "E016_4";
	public static final String E016_5 = "E016_5";
	public static final String E016_6 = "E016_6";
	public static final String E016_7 = "E016_7";
	public static final String E016_8 = "E016_8";
	public static final String E016_9 = "E016_9";
	public static final String E016_10 = "E016_10";
	public static final String E016_11 = "E016_11";
	public static final String E016_12 = "E016_12";
	public static final String E016_13 = "E016_13";
	public static final String E016_14 = "E016_14";
	public static final String E016_15 = "E016_15";
	public static final String E016_16 = "E016_16";

	//Error code for CMK
	public static final String E017_1 = "E017_1";
	/**
	 * E017_1 to E017_12 name the CMK entries; the value returned for E017_9 is whichever put for
	 * that key ran last.
	 */
	public static final String E017_2 = "E017_2";
	public static final String E017_3 = "E017_3";
	public static final String E017_4 = "E017_4";
	public static final String E017_5 = "E017_5";
	public static final String E017_6 = "E017_6";
	public static final String E017_7 = "E017_7";
	public static final String E017_8 = "E017_8";
	public static final String E017_9 = "E017_9";
	public static final String E017_10 = "E017_10";
	public static final String E017_11 = "E017_11";
	public static final String E017_12 = "E017_12";
	
	// Error code for zohoOne BYOK Integration
	public static final String E018_1 = "E018_1";
	/**
	 * Thirty-nine E018 constants, E018_1 to E018_39, each resolving to a complete sentence.
	 */
	public static final String E018_2 = "E018_2";
	public static final String E018_3 = "E018_3";
	public static final String E018_4 = "E018_4";
	public static final String E018_5 = "E018_5";
	public static final String E018_6 = "E018_6";
	public static final String E018_7 = "E018_7";
	public static final String E018_8 = "E018_8";
	public static final String E018_9 = "E018_9";
	public static final String E018_10 = "E018_10";
	public static final String E018_11 = "E018_11";
	public static final String E018_12 = "E018_12";
	public static final String E018_13 = "E018_13";
	public static final String E018_14 = "E018_14";
	public static final String E018_15 = "E018_15";
	public static final String E018_16 = "E018_16";
	public static final String E018_17 = "E018_17";
	public static final String E018_18 = "E018_18";
	public static final String E018_19 = "E018_19";
	public static final String E018_20 = "E018_20";
	public static final String E018_21 = "E018_21";
	public static final String E018_22 = "E018_22";
	public static final String E018_23 = "E018_23";
	public static final String E018_24 = "E018_24";
	public static final String E018_25 = "E018_25";
	public static final String E018_26 = "E018_26";
	public static final String E018_27 = "E018_27";
	public static final String E018_28 = "E018_28";
	public static final String E018_29 = "E018_29";
	public static final String E018_30 = "E018_30";
	public static final String E018_31 = "E018_31";
	public static final String E018_32 = "E018_32";
	public static final String E018_33 = "E018_33";
	public static final String E018_34 = "E018_34";
	public static final String E018_35 = "E018_35";
	public static final String E018_36 = "E018_36";
	public static final String E018_37 = "E018_37";
	public static final String E018_38 = "E018_38";
	public static final String E018_39 = "E018_39";
	
	// Error code for KMS Payload Encryption
	public static final String E019_1 = "E019_1";
	/**
	 * Twenty-four E019 constants whose texts mix two title styles and two separator styles.
	 */
	public static final String E019_2 = "E019_2";
	public static final String E019_3 = "E019_3";
	public static final String E019_4 = "E019_4";
	public static final String E019_5 = "E019_5";
	public static final String E019_6 = "E019_6";
	public static final String E019_7 = "E019_7";
	public static final String E019_8 = "E019_8";
	public static final String E019_9 = "E019_9";
	public static final String E019_10 = "E019_10";
	public static final String E019_11 = "E019_11";
	public static final String E019_12 = "E019_12";
	public static final String E019_13 = "E019_13";
	public static final String E019_14 = "E019_14";
	public static final String E019_15 = "E019_15";
	public static final String E019_16 = "E019_16";
	public static final String E019_17 = "E019_17";
	public static final String E019_18 = "E019_18";
	public static final String E019_19 = "E019_19";
	public static final String E019_20 = "E019_20";
	public static final String E019_21 = "E019_21";
	public static final String E019_22 = "E019_22";
	public static final String E019_23 = "E019_23";
	public static final String E019_24 = "E019_24";
	
	// EAR Agent Key Manager
	public static final String E020_1 = "E020_1";
	/**
	 * Ten E020 constants, each resolving to text that ends with ":::".
	 */
	public static final String E020_2 = "E020_2";
	public static final String E020_3 = "E020_3";
	public static final String E020_4 = "E020_4";
	public static final String E020_5 = "E020_5";
	public static final String E020_6 = "E020_6";
	public static final String E020_7 = "E020_7";
	public static final String E020_8 = "E020_8";
	public static final String E020_9 = "E020_9";
	public static final String E020_10 = "E020_10";
	
	// KMS CryptoUtil
	public static final String E021_1 = "E021_1";
	/**
	 * E021_2 and E021_1 are the last codes defined. The highest family number here is E021, so any
	 * E022 or later code would need both a put and a constant to resolve.
	 */
	public static final String E021_2 = "E021_2";
	
	/**
	 * Returns the description stored for the exact code string, or a generated fallback. Matching
	 * uses String equality, so it is case-sensitive: "e001_1" does not find "E001_1". A null
	 * argument makes Hashtable.get throw NullPointerException before either branch is reached. The
	 * result is never null.
	 */
	public static String getErrorDescription(String errorCode)
	{
		// A null result means the key is absent, because Hashtable cannot hold null values. The
		// map is not modified after class initialization, so the second get on the next line
		// returns the same string this check saw.
		if(errorDescriptionHash.get(errorCode) != null)
		{
			return errorDescriptionHash.get(errorCode);
		}
		else
		{
			// The fallback puts the code directly after "errorCode" with no space or separator.
			// For example, "E999" yields "No description Available for the specific
			// errorCodeE999", and an empty code yields the prefix alone.
			return "No description Available for the specific errorCode"+errorCode;
		}
	}
}

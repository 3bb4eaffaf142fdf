/*
 * Creates 4096-bit RSA keys wrapped as passphrase-protected OpenPGP secret keys, stores them
 * through KMSAgentKeyManagement, and uses them to encrypt, sign, decrypt and verify PGP messages;
 * it also stores AES keys with IVs and applies them in CTR mode. Generation flows from
 * getPGPKeyPair into exportKeyPair or updateKeyPair, which build the secret key, Base64 both
 * halves and hand them to storage, whose id is the keyId the other methods take. Encryption picks
 * the recipient's key with readPublicKey, then either signFile writes compressed one-pass-signed
 * literal data or the method writes compressed literal data itself. Decryption reads the stored
 * private key and passphrase by id through getPGPPrivateKey, unlocks the matching key with
 * findSecretKey, and peels the compressed and literal layers, optionally checking the one-pass
 * signature with verifySign. The logger is the only shared field; each failure is logged at SEVERE
 * and rethrown as an EARException.
 */
package com.zoho.ear.agent.kmsagent.keystore;

import com.zoho.ear.agent.kmsagent.util.KMSAgentKeyManagement;
import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.bc.BcPGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.util.io.Streams;
import org.json.JSONObject;

/**
 * 
 * Generating the PGP keyPair
 * 
 * Storing and updating the KeyPair
 * 
 * Encrypts with the PublicKey
 * 
 * Decrypts with the PrivateKey
 * 
 * Signs and verifies the data
 * 
 * AES key encrypts and decrypts data
 * 
 * 
 **/
public class KMSAgentKeyStorePGP {

	private static final Logger LOGGER = Logger.getLogger(KMSAgentKeyStorePGP.class.getName());

	/**
	 * This method generates and returns a 4096 bit RSA KeyPair
	 * 
	 * @return KeyPair
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 **/
	private static KeyPair getPGPKeyPair() throws NoSuchAlgorithmException, NoSuchProviderException {
		// Registers BouncyCastle so the "BC" provider name on the next line resolves;
		// Security.addProvider does nothing and returns -1 if a provider of that name is already
		// installed, so repeated calls do not stack copies.
		Security.addProvider(new BouncyCastleProvider());
		// generate keyPair
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
		// The 4096-bit modulus matches the "PGP_4096" type tag used when the pair is stored and
		// later read back.
		kpg.initialize(4096);

		KeyPair kp = kpg.generateKeyPair();
		return kp;
	}

	/**
	 * This method generates and stores a PGP KeyPair
	 * 
	 * @param String,
	 *            long
	 * @return long - referenceno for KeyPair
	 * @throws Exception
	 **/
	public static long generatePGPKeyPair(String keyOwner, long expiryInSeconds) throws Exception {
		// KeyPair generation
		KeyPair keypair = getPGPKeyPair();

		// passphrase generation
		String passphrase = HexConverterUtil.BASE16_ENCODE(RandomGenerator.getAESIV());

		// exporting the keys
		return exportKeyPair(keypair, passphrase, keyOwner, expiryInSeconds);
	}

	/**
	 * This method re generates new PGP keyPair and stores it
	 * 
	 * @param String,String,long
	 * @return void
	 * @throws Exception
	 */
	public static void regeneratePGPKeyPair(String keyId, String keyOwner, long expiryInSeconds) throws Exception {
		// KeyPair generation
		KeyPair keypair = getPGPKeyPair();

		// passphrase generation
		String passphrase = HexConverterUtil.BASE16_ENCODE(RandomGenerator.getAESIV());

		// updating the existing keypair
		updateKeyPair(keypair, passphrase, keyId, keyOwner, expiryInSeconds);
	}

	/**
	 * This method takes keyPair and passphrase as input and forms a
	 * PGPSecretKey/PrivateKey out of it and encodes them to base64 string and stores
	 * them as a new PGP keyPair
	 * 
	 * @param KeyPair,
	 *            String,String, long
	 * @return long
	 * @throws Exception
	 */
	public static long exportKeyPair(KeyPair keyPair, String passPhrase, String keyOwner, long expiryInSeconds)
			throws Exception {
		// Every exception in this block, including the EARException raised when storage returns 0,
		// is caught below, logged and replaced by EARException E016_1, so callers only ever see
		// that code.
		try {
			// Collects the binary secret-key encoding, which is Base64 encoded once the key is
			// built.
			ByteArrayOutputStream secretOut = new ByteArrayOutputStream();

			// CAST5 is the symmetric cipher that protects the private key material under the
			// passphrase; the key derived from the passphrase is what findSecretKey and signFile
			// rebuild to unlock it.
			BcPBESecretKeyEncryptorBuilder secretkeyBuilder = new BcPBESecretKeyEncryptorBuilder(
					SymmetricKeyAlgorithmTags.CAST5);

			// setSecureRandom returns the builder, so the result is reassigned to keep the
			// configured instance.
			secretkeyBuilder = secretkeyBuilder.setSecureRandom(new SecureRandom());

			PGPSecretKey secretKey = null;

			// A zero expiry means no expiration subpacket is added, so the self-signature carries
			// no expiry and the key does not expire.
			if (expiryInSeconds != 0) {

				LOGGER.log(Level.INFO,
						"KMS Agent KeyStore PGP::::::::KeyPair generated with expiry::::::::::::{0} seconds",
						new Object[] { expiryInSeconds });

				// Hashed subpackets built here go into the self-certification over keyOwner,
				// binding the expiry to the user id.
				PGPSignatureSubpacketGenerator subpacketGenerator = new PGPSignatureSubpacketGenerator();
				PGPSignatureSubpacketVector subpacketVector = null;

				// Non-critical key expiration, counted in seconds from the key creation time set
				// by new Date() below; for example 86400 makes the key expire one day after it is
				// created.
				subpacketGenerator.setKeyExpirationTime(false, expiryInSeconds);
				subpacketVector = subpacketGenerator.generate();

				// Encode the secret key

				secretKey = new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION,
						new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, keyPair, new Date()), keyOwner, subpacketVector,
						null, new BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256),
						secretkeyBuilder.build(passPhrase.toCharArray()));
			} else {

				// Encode the secret key
				secretKey = new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION,
						new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, keyPair, new Date()), keyOwner, null, null,
						new BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256),
						secretkeyBuilder.build(passPhrase.toCharArray()));
			}

			// Encode the private key
			secretKey.encode(secretOut);

			// The encoded secret key carries the public key, user id and certification with it,
			// which is why readSecretKey and decryptWithPrivateKey can later parse it as a secret
			// key ring.
			String privatekeyString = Base64.getEncoder().encodeToString(secretOut.toByteArray());

			// The public half shares its key id with the secret key, which lets
			// decryptWithPrivateKey match an incoming session key packet against the stored ring.
			PGPPublicKey key = secretKey.getPublicKey();

			// publickey String
			String publickeyString = Base64.getEncoder().encodeToString(key.getEncoded());

			// The same "PGP_4096" tag is what getPGPPublicKey and getPGPPrivateKey pass when
			// reading, and the passphrase is stored alongside so decryption and signing can unlock
			// the key without the caller supplying it.
			long keyId = KMSAgentKeyManagement.storeKeyPair(privatekeyString, publickeyString, "PGP_4096", passPhrase);

			// A zero id is taken as a failed store.
			if (keyId == 0) {
				LOGGER.log(Level.SEVERE, "KMS Agent KeyStore PGP:::Failed to store PGP KeyPair:::");
				throw new EARException("E010_19");
			}

			LOGGER.log(Level.INFO, "KMS Agent KeyStore PGP:::PGP KeyPair generated and stored successfully:::");

			// This id is the keyId callers later pass to encryptWithPublicPGPKey,
			// decryptWithPrivateKey and getPGPPublicKey.
			return keyId;

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "KMS Agent KeyStore PGP::::Exception occurred while generating PGP keypair:::", e);
			throw new EARException("E016_1");
		}
	}

	/**
	 * This method takes keyPair and pass phrase as input and forms a
	 * PGPSecretKey/PrivateKey out of it and encodes them to base64 string and updates
	 * the existing PGP keyPair
	 * 
	 * @param KeyPair,
	 *            String,String,String, long
	 * @return void
	 * @throws Exception
	 */
	public static void updateKeyPair(KeyPair keyPair, String passPhrase, String keyId, String keyOwner,
			long expiryInSeconds) throws Exception {
		// Mirrors exportKeyPair but overwrites the stored pair for keyId; a non-numeric keyId
		// makes Long.parseLong throw NumberFormatException, which is caught below and reported as
		// E016_8 like any other failure.
		try {
			ByteArrayOutputStream secretOut = new ByteArrayOutputStream();

			BcPBESecretKeyEncryptorBuilder secretkeyBuilder = new BcPBESecretKeyEncryptorBuilder(
					SymmetricKeyAlgorithmTags.CAST5);

			secretkeyBuilder = secretkeyBuilder.setSecureRandom(new SecureRandom());

			PGPSecretKey secretKey = null;

			// As in exportKeyPair, zero expiry omits the expiration subpacket; any other value is
			// seconds after the new creation time.
			if (expiryInSeconds != 0) {

				LOGGER.log(Level.INFO,
						"KMS Agent KeyStore PGP::::::::KeyPair re-generated with expiry::::::::::::{0} seconds",
						new Object[] { expiryInSeconds });
				PGPSignatureSubpacketGenerator subpacketGenerator = new PGPSignatureSubpacketGenerator();
				PGPSignatureSubpacketVector subpacketVector = null;

				subpacketGenerator.setKeyExpirationTime(false, expiryInSeconds);
				subpacketVector = subpacketGenerator.generate();

				// Encode the secret key
				secretKey = new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION,
						new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, keyPair, new Date()), keyOwner, subpacketVector,
						null, new BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256),
						secretkeyBuilder.build(passPhrase.toCharArray()));
			} else {

				// Encode the secret key
				secretKey = new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION,
						new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, keyPair, new Date()), keyOwner, null, null,
						new BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256),
						secretkeyBuilder.build(passPhrase.toCharArray()));
			}

			// Encode the private key
			secretKey.encode(secretOut);

			String privatekeyString = Base64.getEncoder().encodeToString(secretOut.toByteArray());

			PGPPublicKey key = secretKey.getPublicKey();

			// publickey String
			String publickeyString = Base64.getEncoder().encodeToString(key.getEncoded());

			// UpdateKeyPair Status
			int updateStatus = KMSAgentKeyManagement.updatePGPKey(Long.parseLong(keyId), privatekeyString,
					publickeyString, passPhrase);

			// Only a status of exactly 1 counts as success; any other value, including 0, raises
			// E010_24, which the catch below turns into E016_8.
			if (updateStatus != 1) {
				LOGGER.log(Level.SEVERE, "KMS Agent KeyStore PGP:::Failed to update PGP KeyPair:::");
				throw new EARException("E010_24");
			}

			LOGGER.log(Level.INFO, ":::KMS Agent KeyStore PGP::::::::::Key Pair Updated in DB::::::::::::{0}",
					new Object[] { keyId });

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "KMS Agent KeyStore PGP::::Exception occurred while re-generating PGP keypair:::",
					e);
			throw new EARException("E016_8");
		}
	}

	/**
	 * This method returns a public key String
	 * 
	 * @param long
	 * @return String
	 */
	public static String getPGPPublicKey(long keyid) throws Exception {
		try {

			// Reads the stored Base64 public key written by exportKeyPair or updateKeyPair.
			String publicKey = KMSAgentKeyManagement.getKeyPair(keyid, "ENC_PUBLICKEY", "PGP_4096");
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// ArmoredOutputStream turns the binary key packets into ASCII armor text.
			OutputStream armor = new ArmoredOutputStream(os);
			armor.write(Base64.getDecoder().decode(publicKey));
			// Closing is what writes the armor checksum and footer; taking the bytes before this
			// would give an incomplete armor block.
			armor.close();

			// The result is Base64 of the armored text, two layers deep; readPublicKey accepts
			// this because after Base64 decoding PGPUtil.getDecoderStream detects the armor.
			return Base64.getEncoder().encodeToString(os.toByteArray());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "KMS Agent KeyStore PGP:::Exception occurred while fetching data:::", e);
			throw new EARException("E016_2");
		}
	}

	/**
	 * This method returns a JSONObject of private and pass phrase Strings for the
	 * given keyId of type PGP_4096
	 * 
	 * @param long
	 * @return JSONObject
	 */
	protected static JSONObject getPGPPrivateKey(long keyid) throws Exception {

		// The JSON carries "privatekey" (Base64 secret key ring) and "passphrase", the two fields
		// read by decryptWithPrivateKey and signFile.
		return KMSAgentKeyManagement.getPGPKey(keyid, "PGP_4096");
	}

	/**
	 * This method encrypts the plain content with the recipient PublicKey
	 * 
	 * @param long,
	 *            InputStream, String, boolean
	 * @return ByteArrayOutputStream
	 * @throws Exception
	 **/
	public static ByteArrayOutputStream encryptWithPublicPGPKey(long keyId, InputStream inputstream,
			String publicKeySCB, boolean sign) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		try {

			// publicKeySCB is the recipient's Base64 key ring; readPublicKey returns null instead
			// of throwing when it finds no encryption key or cannot parse the ring.
			PGPPublicKey encKey = readPublicKey(publicKeySCB);

			BcPGPDataEncryptorBuilder encryptBuilder = new BcPGPDataEncryptorBuilder(
					PGPEncryptedData.CAST5);
			encryptBuilder.setSecureRandom(new SecureRandom());

			// Adds an integrity packet, which is what makes pbe.isIntegrityProtected and
			// pbe.verify meaningful in decryptWithPrivateKey.
			encryptBuilder.setWithIntegrityPacket(true);

			PGPEncryptedDataGenerator cPk = new PGPEncryptedDataGenerator(encryptBuilder);
			// The random session key is encrypted to encKey, so only the holder of the matching
			// private key can recover it.
			cPk.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(encKey));

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			OutputStream os = baos;

			// Opening with a buffer writes partial-length packets, so the total plaintext length
			// need not be known before streaming starts.
			OutputStream cout = cPk.open(os, new byte[AgentConstants.BUFFER_SIZE]);

			if (sign) {
				// keyId only matters on this branch: signFile fetches the stored key for it and
				// signs with that, not with the recipient key.
				signFile(cout, inputstream, keyId);
			} else {

				LOGGER.log(Level.INFO, "KMS Agent KeyStore PGP:::Encrypt Only and Sign:::{0}",
						new Object[] { sign });
				// The unsigned path writes ZLIB-compressed literal data with an empty file name
				// and the current time, the layout decryptWithPrivateKey unwraps when verify is
				// false.
				PGPCompressedDataGenerator cGen = new PGPCompressedDataGenerator(PGPCompressedData.ZLIB);
				BCPGOutputStream bOut = new BCPGOutputStream(cGen.open(cout));
				PGPLiteralDataGenerator lGen = new PGPLiteralDataGenerator();
				OutputStream lOut = lGen.open(bOut, PGPLiteralData.BINARY, "", new Date(), new byte[AgentConstants.BUFFER_SIZE]);

				byte[] buffer = new byte[AgentConstants.BUFFER_SIZE];

				int bytesRead = 0;
				while ((bytesRead = inputstream.read(buffer)) != -1) {
					lOut.write(buffer, 0, bytesRead);
					lOut.flush();
				}
				// Close order matters: the literal generator ends the literal packet, then the
				// compressor finishes the ZLIB stream, then closing cout below writes the
				// integrity packet and ends the encrypted packet; reversing them would cut the
				// inner layers short.
				inputstream.close();
				lGen.close();
				cGen.close();
			}
			cout.close();
			os.close();

			// The whole ciphertext is held in memory and returned as the ByteArrayOutputStream.
			return baos;

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "KMS Agent KeyStore PGP::::::Exception Occurred while encrypting the file:::::::::::::::", e);
			throw new EARException("E016_6");

		}
	}

	/**
	 * This method takes private key as input and returns a decrypted stream
	 * 
	 * @param long,
	 *            InputStream, String, boolean
	 * @return ByteArrayOutputStream
	 * @throws Exception
	 **/
	public static ByteArrayOutputStream decryptWithPrivateKey(long keyId, InputStream inputstream, String publicKeySCB,
			boolean verify) throws Exception {

		// Registers BouncyCastle as in getPGPKeyPair; repeated registration has no effect.
		Security.addProvider(new BouncyCastleProvider());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStream decryptstream = baos;

		try {
			// getDecoderStream accepts either ASCII-armored or binary input, so both forms decrypt
			// the same way.
			PGPObjectFactory pgpF = new PGPObjectFactory(PGPUtil.getDecoderStream(inputstream),
					new BcKeyFingerprintCalculator());
			// The first object may be a marker or other packet; if it is not the encrypted-data
			// list, the next object is taken, and a ClassCastException there ends in E016_4
			// through the catch below.
			Object o = pgpF.nextObject();

			PGPEncryptedDataList enc;
			if (o instanceof PGPEncryptedDataList) {
				enc = (PGPEncryptedDataList) o;
			} else {
				enc = (PGPEncryptedDataList) pgpF.nextObject();
			}

			Iterator it = enc.getEncryptedDataObjects();
			PGPPrivateKey sKey = null;
			PGPPublicKeyEncryptedData pbe = null;
			// Loads the stored secret key ring and passphrase for keyId; the message must have
			// been encrypted to this key for the loop below to match.
			JSONObject privateKeyObj = getPGPPrivateKey(keyId);

			PGPSecretKeyRingCollection pgpSec = new BcPGPSecretKeyRingCollection(
					Base64.getDecoder().decode(privateKeyObj.getString("privatekey")));

			// Tries each recipient packet in order until one's key id is found in the stored ring;
			// findSecretKey returns null for a non-matching id but throws if the passphrase fails
			// to unlock a matching key.
			while (sKey == null && it.hasNext()) {
				pbe = (PGPPublicKeyEncryptedData) it.next();

				sKey = findSecretKey(pgpSec, pbe.getKeyID(), privateKeyObj.getString("passphrase").toCharArray());
			}

			if (sKey == null) {
				LOGGER.log(Level.SEVERE, "KMS Agent KeyStore PGP:::::::Key is null::::::::::::::::::::");
				throw new EARException("E010_25");
			}

			// pbe is the packet that produced sKey, because the loop stops as soon as sKey is set.
			InputStream clear = pbe.getDataStream(new BcPublicKeyDataDecryptorFactory(sKey));

			PGPObjectFactory plainFact = new PGPObjectFactory(clear, new BcKeyFingerprintCalculator());

			// With verify set, the message must have the layout signFile writes: compressed data
			// holding a one-pass signature, literal data, then the signature.
			if (verify) {
				Object message = plainFact.nextObject();
				PGPObjectFactory pgpFact = plainFact;

				// Messages from signFile are compressed, so one compression layer is unwrapped and
				// the factory switches to the inner stream for all later reads.
				if (message instanceof PGPCompressedData) {
					PGPCompressedData cData = (PGPCompressedData) message;
					InputStream compressedStream = new BufferedInputStream(cData.getDataStream());
					pgpFact = new PGPObjectFactory(compressedStream, new BcKeyFingerprintCalculator());
					message = pgpFact.nextObject();
				}

				// Verify the Signature of the file
				if (!(message instanceof PGPOnePassSignatureList)) {
					LOGGER.log(Level.SEVERE,
							"KMS Agent KeyStore PGP:::::Might Be an UnSigned File! Please Check with the Sender::::::::::::::::");
					throw new EARException("E016_4");
				}

				// Only the first one-pass signature is checked.
				PGPOnePassSignature ops = ((PGPOnePassSignatureList) message).get(0);

				// Here publicKeySCB is the sender's Base64 key ring, searched by the signer key id
				// from the one-pass header.
				PGPPublicKeyRingCollection pgpRing = new BcPGPPublicKeyRingCollection(
						PGPUtil.getDecoderStream(new ByteArrayInputStream(Base64.getDecoder().decode(publicKeySCB))));

				PGPPublicKey key = pgpRing.getPublicKey(ops.getKeyID());
				// The verifier must be initialised before the update calls below feed it the
				// literal bytes.
				ops.init(new BcPGPContentVerifierBuilderProvider(), key);

				message = pgpFact.nextObject();
				// Each chunk goes both to the output and into the signature hash, so the hash
				// covers exactly the bytes returned.
				if (message instanceof PGPLiteralData) {

					PGPLiteralData ld = (PGPLiteralData) message;
					byte[] buffer = new byte[AgentConstants.BUFFER_SIZE];
					InputStream fIn = ld.getInputStream();

					int bytesRead = 0;

					while ((bytesRead = fIn.read(buffer)) != -1) {

						decryptstream.write(buffer, 0, bytesRead);
						ops.update(buffer, 0, bytesRead);

					}
					// Closing a ByteArrayOutputStream has no effect, so baos stays readable for
					// the return.
					decryptstream.close();

				}
				// The signature list follows the literal data, matching signFile, which encodes
				// the signature after closing the literal generator.
				message = pgpFact.nextObject();
				PGPSignatureList messageSignatureList = (PGPSignatureList) message;

				verifySign(ops, messageSignatureList);

				// The integrity check runs only after the data has been read in full; on failure
				// the exception means the decrypted bytes are never returned.
				if (pbe.isIntegrityProtected()) {
					if (!pbe.verify()) {
						LOGGER.log(Level.SEVERE,
								"KMS Agent KeyStore PGP:::::::::Message integrity check failed::::::::::::::::::");
						throw new EARException("E010_26");
					} else {
						LOGGER.log(Level.INFO,
								"KMS Agent KeyStore PGP::::::::Message integrity check passed::::::::::::::::::::");
					}
				} else {
					LOGGER.log(Level.INFO,
							"KMS Agent KeyStore PGP:::::::::::No message integrity check:::::::::::::::::::::::");
				}

			} else {
				// decrypted but not verified

				Object message = plainFact.nextObject();

				// Without verification one compression layer is unwrapped when present, matching
				// the unsigned layout written by encryptWithPublicPGPKey.
				if (message instanceof PGPCompressedData) {
					PGPCompressedData cData = (PGPCompressedData) message;
					PGPObjectFactory pgpFact = new PGPObjectFactory(cData.getDataStream(),
							new BcKeyFingerprintCalculator());

					message = pgpFact.nextObject();
				}

				// Only literal data is copied out; if the inner object is something else, such as
				// a one-pass signature list from a signed message, nothing is written and the
				// output stays empty.
				if (message instanceof PGPLiteralData) {
					PGPLiteralData ld = (PGPLiteralData) message;
					InputStream unc = ld.getInputStream();

					Streams.pipeAll(unc, decryptstream);
					decryptstream.close();
				}
				// Unprotected messages skip this check; protected ones must pass it after the data
				// has been piped.
				if (pbe.isIntegrityProtected() && !pbe.verify()) {
					LOGGER.log(Level.SEVERE,
							"KMS Agent KeyStore PGP:::::::::Message integrity check failed::::::::::::::::::");
					throw new EARException("E010_26");
				}

			}

			return baos;

		} catch (Exception e) {
			// Every failure above, including the EARExceptions with their own codes, is logged and
			// rethrown as E016_4.
			LOGGER.log(Level.SEVERE, "KMS Agent KeyStore PGP::::Exception occurred while decrypting the file::::::", e);
			throw new EARException("E016_4");
		}
	}

	/**
	 * This method takes publicKeySCB as input and returns a PGPPublicKey
	 * 
	 * @param String
	 * @return PGPPublicKey
	 */
	protected static PGPPublicKey readPublicKey(String publicKeySCB) {

		try {
			// Input is Base64 of either armored text, as produced by getPGPPublicKey, or binary
			// key packets; getDecoderStream handles both.
			byte[] decodedPublicKey = Base64.getDecoder().decode(publicKeySCB);

			PGPPublicKeyRingCollection pgpPub = new BcPGPPublicKeyRingCollection(
					PGPUtil.getDecoderStream(new ByteArrayInputStream(decodedPublicKey)));

			// Returns the first key marked for encryption across all rings in order; for the
			// RSA_GENERAL keys made here, that is the master key itself.
			Iterator keyRingIter = pgpPub.getKeyRings();
			while (keyRingIter.hasNext()) {
				PGPPublicKeyRing keyRing = (PGPPublicKeyRing) keyRingIter.next();
				Iterator keyIter = keyRing.getPublicKeys();

				while (keyIter.hasNext()) {
					PGPPublicKey key = (PGPPublicKey) keyIter.next();

					if (key.isEncryptionKey()) {
						return key;
					}
				}
			}
			// Reached when no key in any ring is usable for encryption.
			return null;

		} catch (Exception e) {
			// Parsing errors are logged and turned into null rather than thrown, so callers must
			// handle a null key.
			LOGGER.log(Level.SEVERE, "KMS Agent KeyStore PGP:::::Can't find encryption key in key ring::::::::::::::::::::::", e);
			return null;
		}

	}

	/**
	 * This method takes private key as input and returns a pgp SecretKey
	 * 
	 * @param String
	 * @return PGPSecretKey
	 * @throws Exception
	 */
	protected static PGPSecretKey readSecretKey(String privateKeyString) throws Exception {
		PGPSecretKey sKey = null;
		try {

			// The string is Base64 of the binary secret key encoding written by exportKeyPair or
			// updateKeyPair.
			PGPSecretKeyRingCollection pgpPriv = new BcPGPSecretKeyRingCollection(
					Base64.getDecoder().decode(privateKeyString));

			Iterator it = pgpPriv.getKeyRings();
			PGPSecretKeyRing pbr = null;
			// Takes the master secret key of the first secret ring and stops there.
			while (sKey == null && it.hasNext()) {
				Object readData = it.next();
				if (readData instanceof PGPSecretKeyRing) {
					pbr = (PGPSecretKeyRing) readData;
					sKey = pbr.getSecretKey();
				}
			}
			// Both a missing key and a parsing error yield null rather than an exception.
			if (sKey != null) {
				return sKey;
			} else {
				LOGGER.log(Level.SEVERE, "KMS Agent KeyStore PGP::::::::::Read SecretKey is null:::::::::::::::::::::::");
				return null;
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "KMS Agent KeyStore PGP:::::::::::Exception occurred while reading secretkey::::::::::", e);
			return null;
		}
	}

	/**
	 * This method returns a pgp PrivateKey from pgp SecretKey
	 * 
	 * @param PGPSecretKeyRingCollection,
	 *            keyId, passphrase
	 * @return PGPPrivateKey
	 * @throws PGPException
	 * @throws NoSuchProviderException
	 */
	@SuppressWarnings("deprecation")
	protected static PGPPrivateKey findSecretKey(PGPSecretKeyRingCollection pgpSec, long keyid, char[] passphrase)
			throws PGPException, NoSuchProviderException {
		// keyid is the 64-bit recipient id from the session key packet; null means the message was
		// not encrypted to any key in this ring.
		PGPSecretKey pgpSecKey = pgpSec.getSecretKey(keyid);
		if (pgpSecKey == null) {
			LOGGER.log(Level.SEVERE, "KMS Agent KeyStore PGP::::::::::Find SecretKey is null:::::::::::::::::::::::");
			return null;
		}

		// The digest provider lets the decryptor rebuild the passphrase-derived key described in
		// the secret key packet.
		BcPBESecretKeyDecryptorBuilder sceretkeyBuilder = new BcPBESecretKeyDecryptorBuilder(
				new BcPGPDigestCalculatorProvider());
		// A wrong passphrase makes extractPrivateKey throw PGPException rather than return null.
		return pgpSecKey.extractPrivateKey(sceretkeyBuilder.build(passphrase));
	}

	/**
	 * This method signs the file
	 * 
	 * @param OutputStream,
	 *            InputStream, keyId
	 * @return void
	 * @throws Exception
	 */
	protected static void signFile(OutputStream outstream, InputStream inputstream, long keyId) throws Exception {
		try {
			// Signing uses the stored key for keyId, unlocked with its stored passphrase.
			JSONObject privateKeyObj = getPGPPrivateKey(keyId);
			PGPSecretKey pgpSec = readSecretKey(privateKeyObj.getString("privatekey"));

			BcPBESecretKeyDecryptorBuilder sceretkeyBuilder = new BcPBESecretKeyDecryptorBuilder(
					new BcPGPDigestCalculatorProvider());
			PGPPrivateKey pgpPrivKey = pgpSec
					.extractPrivateKey(sceretkeyBuilder.build(privateKeyObj.getString("passphrase").toCharArray()));

			// Signs with the key's own algorithm and SHA-256, the same hash used for its
			// self-certification at generation.
			PGPSignatureGenerator sGen = new PGPSignatureGenerator(
					new BcPGPContentSignerBuilder(pgpSec.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256));
			// BINARY_DOCUMENT signs the bytes exactly as read, with no line-ending changes, so
			// decryptWithPrivateKey can hash the literal bytes unchanged.
			sGen.init(PGPSignature.BINARY_DOCUMENT, pgpPrivKey);

			// If the key has a user id, the first one, the keyOwner given at generation, is put in
			// a hashed signer user id subpacket.
			Iterator it = pgpSec.getPublicKey().getUserIDs();
			if (it.hasNext()) {
				PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();

				spGen.setSignerUserID(false, (String) it.next());
				sGen.setHashedSubpackets(spGen.generate());
			}
			// Compression wraps the one-pass header, literal data and final signature together,
			// which is why decryptWithPrivateKey unwraps compression before looking for the
			// signature list.
			PGPCompressedDataGenerator cGen = new PGPCompressedDataGenerator(
					PGPCompressedDataGenerator.ZLIB);

			BCPGOutputStream bOut = new BCPGOutputStream(cGen.open(outstream));
			// The one-pass header goes before the literal data so a reader can hash the content
			// while streaming; false marks it as not nested.
			sGen.generateOnePassVersion(false).encode(bOut);

			PGPLiteralDataGenerator lGen = new PGPLiteralDataGenerator();
			OutputStream lOut = lGen.open(bOut, PGPLiteralData.BINARY, "", new Date(), new byte[AgentConstants.BUFFER_SIZE]);

			byte[] buffer = new byte[AgentConstants.BUFFER_SIZE];
			int bytesRead = 0;

			while ((bytesRead = inputstream.read(buffer)) != -1) {
				lOut.write(buffer, 0, bytesRead);
				// Each chunk is both written as literal data and hashed, so the signature covers
				// exactly what the recipient receives.
				sGen.update(buffer, 0, bytesRead);
				lOut.flush();
			}
			// Order matters: the literal packet must be closed before the signature is encoded
			// after it, both inside the compressed stream, and closing outstream last finishes the
			// encrypted packet.
			inputstream.close();
			lGen.close();
			sGen.generate().encode(bOut);
			cGen.close();
			outstream.close();

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "KMS Agent KeyStore PGP::::Exception occurred while Signing the File::::::::::::::::", e);
			throw new EARException("E016_7");
		}
	}

	/**
	 * This method verifies the signature
	 * 
	 * @param PGPOnePassSignature,
	 *            PGPSignatureList
	 * @return void
	 * @throws Exception
	 */
	protected static void verifySign(PGPOnePassSignature ops, PGPSignatureList messageSignatureList)
			throws Exception {
		// A null one-pass signature is reported as its own error, E010_28, separate from a bad
		// signature.
		if (ops != null) {
			// Pairs the first trailing signature with the first one-pass header, matching the
			// single signature signFile writes.
			PGPSignature messageSignature = messageSignatureList.get(0);
			// verify compares the hash built by the earlier ops.update calls with this signature.
			if (!ops.verify(messageSignature)) {
				LOGGER.log(Level.SEVERE,
						  "KMS Agent KeyStore PGP::::Signature Not TRUSTWORTHY. Bad File:::::::::::::::::::");
				throw new EARException("E010_27");
			} else {
				LOGGER.log(Level.INFO, "KMS Agent KeyStore PGP::::Signature is VALID::::::::::::::::::");
			}
		} else {
			LOGGER.log(Level.SEVERE,
					  "KMS Agent KeyStore PGP::::Exception with Signature Verification - OnepassSignature is NULL:::::::::::::::::::");
			throw new EARException("E010_28");
		}
	}

	/**
	 * To generate and store key and IV to encrypt data using AES algorithm
	 * @return long - referenceno for key and IV
	 * @throws Exception 
	 */
	
	public static long generateAESKeyIv() throws Exception {
		
		// Key and IV are stored Base64 encoded under type "AES_256" with no passphrase;
		// getAESKeyIv returns them as "key" and "iv".
		byte[] keyBytes = RandomGenerator.getAESKey();
		
		byte[] ivBytes = RandomGenerator.getAESIV();
		
		// The returned id is the keyId that encryptWithAES and decryptWithAES take.
		return KMSAgentKeyManagement.storeKeyPair(Base64.getEncoder().encodeToString(keyBytes),
														Base64.getEncoder().encodeToString(ivBytes), "AES_256", null);
		
	}

	/**
	 * To fetch key and IV for the given key id
	 * @param long
	 * @return JSONObject
	 * @throws Exception
	 */
	
	public static JSONObject getAESKeyIv(long keyId) throws Exception {		
		try {
			// Storage failures are logged and rethrown as E016_10, which also surfaces from both
			// AES methods below.
			return KMSAgentKeyManagement.getAESKey(keyId);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "KMS Agent KeyStore AES:::Exception occurred while fetching data:::", e);
			throw new EARException("E016_10");
		}
	}
		
	/**
	 * To encrypt data with AES key
	 * @param long, byte[]
	 * @return String
	 * @throws Exception 
	 */
	
	public static String encryptWithAES(long keyId, byte[] plainTextBytes) throws Exception {

		JSONObject keyIv = getAESKeyIv(keyId);
		
		// Both AES methods rebuild the same key and stored IV, so the CTR keystream matches and
		// decryptWithAES inverts encryptWithAES.
		SecretKeySpec serverKey = new SecretKeySpec(Base64.getDecoder().decode(keyIv.getString("key")), "AES");
		
		IvParameterSpec serverIV = new IvParameterSpec(Base64.getDecoder().decode(keyIv.getString("iv")));
		
		// CTR with no padding keeps ciphertext the same length as plaintext; for example 5 bytes
		// encrypt to 5 bytes, which Base64 encodes to 8 characters.
		Cipher encryptCipher = Cipher.getInstance("AES/CTR/NoPadding");
		
		encryptCipher.init(Cipher.ENCRYPT_MODE, serverKey, serverIV);

		// Encrypts the whole array in one call; an empty array gives an empty Base64 string.
		byte[] encryptedBytes = encryptCipher.doFinal(plainTextBytes, 0, plainTextBytes.length);

		LOGGER.log(Level.INFO, "KMS Agent KeyStore PGP:::ResponseData encrypted with AES key::::::");
		
		return Base64.getEncoder().encodeToString(encryptedBytes);
	}
	
	/**
	 * To decrypt data with AES key
	 * @param long, String
	 * @return byte[]
	 * @throws Exception 
	 */
	
	public static byte[] decryptWithAES(long keyId, String cipherText) throws Exception {

		JSONObject keyIv = getAESKeyIv(keyId);
		
		SecretKeySpec serverKey = new SecretKeySpec(Base64.getDecoder().decode(keyIv.getString("key")), "AES");
		
		IvParameterSpec serverIV = new IvParameterSpec(Base64.getDecoder().decode(keyIv.getString("iv")));
		
		Cipher decryptCipher = Cipher.getInstance("AES/CTR/NoPadding");
		
		decryptCipher.init(Cipher.DECRYPT_MODE, serverKey, serverIV);

		// cipherText is Base64 decoded twice, once for the data and once for its length, and both
		// decodes give the same bytes.
		byte[] decryptedBytes = decryptCipher.doFinal(Base64.getDecoder().decode(cipherText), 0, Base64.getDecoder().decode(cipherText).length);

		LOGGER.log(Level.INFO, "KMS Agent KeyStore PGP:::InputData decrypted with AES key::::::");
		
		return decryptedBytes;
	}
	
}

/*
 * Generates secp256k1 or secp256r1 key pairs and stores them through KMSAgentKeyManagement as hex
 * strings: the private scalar, and the public point as x followed by y. Later it rebuilds JCA keys
 * from those strings to sign, decrypt, export the public key and issue a certificate. The curve is
 * kept only inside the algorithm label: EC_64 means secp256k1 and EC_64_<curve> names any other
 * curve. Every method that rebuilds a key recovers the curve from that label. Encryption and
 * verification take a Base64 X.509 public key instead, such as the one getECPublicKey returns. The
 * public operations log failures and rethrow them as EARException with an operation-specific code.
 */
package com.zoho.ear.agent.kmsagent.keystore;

import com.zoho.ear.agent.kmsagent.util.KMSAgentKeyManagement;
import com.zoho.ear.common.util.CertificateUtil;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.HexConverterUtil;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.IESParameterSpec;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Sign;
import org.web3j.utils.Numeric;

public class KMSAgentKeyStoreEC {

	private static final Logger LOGGER = Logger.getLogger(KMSAgentKeyStoreEC.class.getName());



	/**
	 * Stores an EC(Elliptic Curve) keypair and returns an ID that acts as a
	 * unique identifier
	 * 
	 * @return long keyid
	 * @throws Exception
	 */
	public static long generateECKeyPair() throws Exception {
		// A null spec selects the default curve, secp256k1, and stores the key under the bare
		// EC_64 label.
		return generateECKeyPair(null);
	}

	/**
	 * Stores an EC(Elliptic Curve) keypair based on the spec as input and returns
	 * an ID that acts as a unique identifier
	 * 
	 * @param spec Name of the standard curve to be used
	 * @return long ID for retrieval
	 * @throws Exception
	 */
	public static long generateECKeyPair(String spec) throws Exception {
		long keyId = -1;
		try {
			String algorithm = null;
			// Registering on every call does no harm after the first, because Security.addProvider
			// leaves an already installed provider in place and returns -1.
			Security.addProvider(new BouncyCastleProvider());
			// Only the two named curves are accepted, and null falls through to the default. The
			// catch below rethrows every exception as E016_1, including this one and the storage
			// failure further down.
			if (spec != null && !spec.equals("secp256k1") && !spec.equals("secp256r1")) {
				LOGGER.log(Level.SEVERE, "KMS Agent KeyStore EC:::UnSupported Curve Spec  :::");
				throw new EARException("E010_39");
			} else {
				// The label example: spec secp256r1 gives EC_64_secp256r1, and the loaders split
				// that label on underscores to recover secp256r1. A null spec gives EC_64, which
				// the loaders read back as secp256k1.
				algorithm = spec == null ? "EC_64" : "EC_64_" + spec;
				spec = spec == null ? "secp256k1" : spec;
			}
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("ECDSA", BouncyCastleProvider.PROVIDER_NAME);
			ECGenParameterSpec ecGenParameterSpec = new ECGenParameterSpec(spec);
			keyPairGenerator.initialize(ecGenParameterSpec, new SecureRandom());
			KeyPair keyPair = keyPairGenerator.generateKeyPair();
			// web3j's ECKeyPair.create takes the private scalar and the public point from the JCA
			// pair. It holds the point as one integer of x then y, without the 04 prefix byte.
			ECKeyPair ecKeyPair = ECKeyPair.create(keyPair);
			// toString(16) drops leading zeros, so a value whose top bytes are zero is stored with
			// fewer hex digits. Readers parse with radix 16 and pad wherever the byte length
			// matters.
			keyId = KMSAgentKeyManagement.storeKeyPair(ecKeyPair.getPrivateKey().toString(16), ecKeyPair.getPublicKey().toString(16), algorithm, null);
			// A returned ID of 0 is treated as a storage failure.
			if (keyId == 0) {
				LOGGER.log(Level.SEVERE, "KMS Agent KeyStore EC:::Failed to store EC KeyPair:::");
				throw new EARException("E010_19");
			}
			LOGGER.log(Level.INFO, "KMS Agent KeyStore EC:::EC Keypair generated and stored successfully:::");
			return keyId;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "KMS Agent KeyStore EC::::Exception occurred while generating EC keypair:::", e);
			throw new EARException("E016_1");
		}
	}

	/**
	 * Retrieves a EC(Elliptic Curve) publickey
	 * 
	 * @param long keyid, boolean is_web3_key
	 * @return String publickey
	 * @throws Exception
	 **/
	public static String getECPublicKey(long keyid, boolean is_web3_key) throws Exception {
		try {
			// The web3 path returns the stored hex string of x then y unchanged. The other path
			// converts it into a Base64 X.509 key on the curve recorded for this key.
			if (is_web3_key) {
				return KMSAgentKeyManagement.getKeyPair(keyid, "ENC_PUBLICKEY", "EC_64");
			} else {
				Security.addProvider(new BouncyCastleProvider());
				String publickey = KMSAgentKeyManagement.getKeyPair(keyid, "ENC_PUBLICKEY", "EC_64");
				String algorithm = KMSAgentKeyManagement.getAlgorithm(keyid).trim();
				String spec = null;
				// EC_64 is the default-curve label. Any other label yields its last
				// underscore-separated token, so EC_64_secp256r1 gives secp256r1.
				if (algorithm.equals("EC_64")) {
					spec = "secp256k1";
				} else {
					String[] splitSpec = algorithm.split("_");
					spec = splitSpec[splitSpec.length - 1];
				}
				BigInteger bigIntPublicKey = new BigInteger(publickey, 16);
				// Padding to 64 bytes restores the zero bytes that toString(16) dropped when the
				// key was stored. For example, 126 stored hex digits give 63 bytes, and one
				// leading zero byte is added so that x and y still split at byte 32.
				byte[] bytes = Numeric.toBytesPadded(bigIntPublicKey, 64);
				// Numeric.toBigInt reads each 32-byte half as an unsigned value, so a coordinate
				// whose high bit is set stays positive.
				java.math.BigInteger x = Numeric.toBigInt(Arrays.copyOfRange(bytes, 0, 32));
				java.math.BigInteger y = Numeric.toBigInt(Arrays.copyOfRange(bytes, 32, 64));
				ECPoint ecPoint = new ECPoint(x, y);
				ECGenParameterSpec ecSpec = new ECGenParameterSpec(spec);
				KeyFactory keyFactory = KeyFactory.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME);
				// AlgorithmParameters turns the curve name into the JCA ECParameterSpec that the
				// standard ECPublicKeySpec needs. The private-key paths use BouncyCastle's
				// named-curve spec instead.
				AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC", "BC");
				parameters.init(ecSpec);
				ECParameterSpec ecParameterSpec = parameters.getParameterSpec(ECParameterSpec.class);
				ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(ecPoint, ecParameterSpec);
				PublicKey publicKey = keyFactory.generatePublic(pubKeySpec);
				// X.509 encoding plus Base64 is the form that encryptWithECPublicKey and
				// verifyWithECPublicKey decode.
				return java.util.Base64.getEncoder().encodeToString(publicKey.getEncoded());
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "KMS Agent KeyStore EC:::Exception occurred while fetching data:::", e);
			throw new EARException("E016_2");
		}
	}

	/**
	 * Retrieves the EC(Elliptic Curve) privatekey
	 * 
	 * @param long keyid
	 * @return String privatekey
	 * @throws Exception
	 */
	protected static String getECPrivateKey(long keyid) throws Exception {
		// Returns the private scalar as the hex string written by generateECKeyPair, and callers
		// parse it with radix 16.
		return KMSAgentKeyManagement.getKeyPair(keyid, "ENC_PRIVATEKEY", "EC_64");
	}

	/**
	 * Signs the data with EC private key
	 * 
	 * @param long    keyid, String data
	 * @param boolean is_web3_key
	 * @return String signedData
	 * @throws Exception
	 **/
	public static String signWithECPrivateKey(long keyid, String data, boolean is_web3_key) throws Exception {
		String signedData = null;
		try {
			if (is_web3_key) {
				BigInteger bigIntPrivateKey = new BigInteger(getECPrivateKey(keyid), 16);
				ECKeyPair ecKeyPair = ECKeyPair.create(bigIntPrivateKey);
				// With needToHash false, web3j signs the Base64-decoded bytes directly as the
				// digest, so the caller must supply data that is already hashed.
				Sign.SignatureData sigData = Sign.signMessage(Base64.getDecoder().decode(data), ecKeyPair, false);
				// The result is 0x, then v in hex, then r, then s. For example, v of 27 becomes
				// 1b.
				signedData = "0x" + Integer.toHexString(sigData.getV()[0] & 0xFF) + HexConverterUtil.BASE16_ENCODE(sigData.getR()) + HexConverterUtil.BASE16_ENCODE(sigData.getS());
				LOGGER.log(Level.INFO, "KMS Agent KeyStore EC:::Data with EC privatekey signed successfully:::");
			} else {
				Security.addProvider(new BouncyCastleProvider());
				BigInteger bigIntPrivateKey = new BigInteger(getECPrivateKey(keyid), 16);
				String algorithm = KMSAgentKeyManagement.getAlgorithm(keyid).trim();
				String spec = null;
				if (algorithm.equals("EC_64")) {
					spec = "secp256k1";
				} else {
					String[] splitSpec = algorithm.split("_");
					spec = splitSpec[splitSpec.length - 1];
				}
				ECNamedCurveParameterSpec ecSpec = ECNamedCurveTable.getParameterSpec(spec);
				// The private key is rebuilt from the scalar and the BouncyCastle named-curve
				// parameters of the curve in its label.
				ECPrivateKeySpec privateKeySpec = new ECPrivateKeySpec(bigIntPrivateKey, ecSpec);
				KeyFactory keyFactory = KeyFactory.getInstance("ECDSA", BouncyCastleProvider.PROVIDER_NAME);
				PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);
				// SHA512withECDSA hashes the data itself, so callers pass the raw text.
				// verifyWithECPublicKey uses the same algorithm, and the two must stay in step.
				Signature ecdsaSign = Signature.getInstance("SHA512withECDSA", BouncyCastleProvider.PROVIDER_NAME);
				ecdsaSign.initSign(privateKey);
				// getBytes() uses the platform default charset, the same call
				// verifyWithECPublicKey makes on its side.
				ecdsaSign.update(data.getBytes());
				byte[] signature = ecdsaSign.sign();
				// The JCA ECDSA signature is DER-encoded and then Base64-encoded for transport.
				signedData = java.util.Base64.getEncoder().encodeToString(signature);
				LOGGER.log(Level.INFO, "KMS Agent KeyStore EC:::Data signed with EC privatekey successfully:::");
			}
			return signedData;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "KMS Agent KeyStore EC:::Exception occurred while signing data with EC privatekey:::", e);
			throw new EARException("E016_7");
		}
	}

	/**
	 * Encrypts the data with EC public key
	 * 
	 * @param String publickey, String data
	 * @return String encryptedData
	 * @throws Exception
	 **/
	public static String encryptWithECPublicKey(String publickey, String data) throws Exception {
		// Text is encoded as UTF-8, which matches the UTF-8 decoding in decryptWithECPrivateKey.
		return encryptWithECPublicKey(publickey, data.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Encrypts the data with EC public key
	 * 
	 * @param String publickey, byte[] data
	 * @return String encryptedData
	 * @throws Exception
	 */
	public static String encryptWithECPublicKey(String publickey, byte[] data) throws Exception {
		String encryptedData = null;
		try {
			Security.addProvider(new BouncyCastleProvider());
			// Expects the Base64 X.509 form produced by getECPublicKey when it is called with
			// is_web3_key false.
			byte[] publicKeyBytes = java.util.Base64.getDecoder().decode(publickey);
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME);
			PublicKey publicKey = keyFactory.generatePublic(keySpec);
			Cipher encryptCipher = Cipher.getInstance("ECIESwithSHA512", "BC");
			// ECIES uses a 256-bit MAC key and no derivation or encoding vectors.
			// decryptWithECPrivateKey builds the identical IESParameterSpec, and changing only one
			// side makes decryption fail.
			encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey, new IESParameterSpec(null, null, 256));
			byte[] encryptedBytes = encryptCipher.doFinal(data);
			encryptedData = java.util.Base64.getEncoder().encodeToString(encryptedBytes);
			LOGGER.log(Level.INFO, "KMS Agent KeyStore EC:::Data encrypted with EC publickey successfully:::");
			return encryptedData;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "KMS Agent KeyStore EC:::Exception occurred while encrypting data with EC publickey:::", e);
			throw new EARException("E016_6");
		}
	}

	/**
	 * Decrypts the data with the EC private key
	 * 
	 * @param long keyid, String data
	 * @return String decryptedData
	 * @throws Exception
	 **/
	public static String decryptWithECPrivateKey(long keyid, String data) throws Exception {
		String decryptedData = null;
		try {
			Security.addProvider(new BouncyCastleProvider());
			BigInteger bigIntPrivateKey = new BigInteger(getECPrivateKey(keyid), 16);
			String algorithm = KMSAgentKeyManagement.getAlgorithm(keyid).trim();
			String spec = null;
			if (algorithm.equals("EC_64")) {
				spec = "secp256k1";
			} else {
				String[] splitSpec = algorithm.split("_");
				spec = splitSpec[splitSpec.length - 1];
			}
			ECNamedCurveParameterSpec ecSpec = ECNamedCurveTable.getParameterSpec(spec);
			ECPrivateKeySpec privateKeySpec = new ECPrivateKeySpec(bigIntPrivateKey, ecSpec);
			KeyFactory keyFactory = KeyFactory.getInstance("ECDSA", BouncyCastleProvider.PROVIDER_NAME);
			PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);
			Cipher decryptCipher = Cipher.getInstance("ECIESwithSHA512", "BC");
			decryptCipher.init(Cipher.DECRYPT_MODE, privateKey, new IESParameterSpec(null, null, 256));
			// The input is the Base64 ciphertext produced by encryptWithECPublicKey, and the
			// plaintext is decoded as UTF-8.
			byte[] decryptedBytes = decryptCipher.doFinal(java.util.Base64.getDecoder().decode(data));
			decryptedData = new String(decryptedBytes, StandardCharsets.UTF_8);
			LOGGER.log(Level.INFO, "KMS Agent KeyStore EC:::Data decrypted with EC privatekey successfully:::");
			return decryptedData;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "KMS Agent KeyStore EC:::Exception occurred while decrypting data with EC privatekey:::", e);
			throw new EARException("E016_4");
		}
	}

	/**
	 * Verifies the sign with EC public key
	 * 
	 * @param String publickey, String data, String signature
	 * @return boolean verified
	 * @throws Exception
	 */
	public static boolean verifyWithECPublicKey(String publickey, String data, String signature) throws Exception {
		boolean verified = false;
		try {
			Security.addProvider(new BouncyCastleProvider());
			byte[] publicKeyBytes = java.util.Base64.getDecoder().decode(publickey);
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME);
			PublicKey publicKey = keyFactory.generatePublic(keySpec);
			Signature sign = Signature.getInstance("SHA512withECDSA", BouncyCastleProvider.PROVIDER_NAME);
			sign.initVerify(publicKey);
			sign.update(data.getBytes());
			// A well-formed but non-matching signature returns false. Malformed Base64, key or
			// signature input raises E016_11 instead.
			verified = sign.verify(java.util.Base64.getDecoder().decode(signature));
			return verified;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "KMS Agent KeyStore EC:::Exception occurred while verifying sign with EC publickey:::", e);
			throw new EARException("E016_11");
		}
	}

	/**
	 * Creates a certificate on the EC PublicKey held within a KeyPair to that of
	 * the given CA Entity
	 * 
	 * @param long   keyid, String commonName, String signAlgorithm
	 * @return String pubKeyCertificate
	 * @throws Exception
	 */
	public static String getECPublicKeyCertificate(long keyid, String commonName, String signAlgorithm) throws Exception {
		String pubKeyCertificate = null;
		try {
			// The public half comes through getECPublicKey's non-web3 path. That call also
			// registers BouncyCastle before the ECDSA factories below are requested.
			byte[] publicKeyBytes = java.util.Base64.getDecoder().decode(getECPublicKey(keyid, false));
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance("ECDSA", BouncyCastleProvider.PROVIDER_NAME);
			PublicKey publicKey = keyFactory.generatePublic(keySpec);
			// The private half of the same stored pair is rebuilt in the same way as in
			// signWithECPrivateKey, and both halves go to CertificateUtil.generateECCertificate.
			BigInteger bigIntPrivateKey = new BigInteger(getECPrivateKey(keyid), 16);
			String algorithm = KMSAgentKeyManagement.getAlgorithm(keyid).trim();
			String spec = null;
			if (algorithm.equals("EC_64")) {
				spec = "secp256k1";
			} else {
				String[] splitSpec = algorithm.split("_");
				spec = splitSpec[splitSpec.length - 1];
			}
			ECNamedCurveParameterSpec ecSpec = ECNamedCurveTable.getParameterSpec(spec);
			ECPrivateKeySpec privateKeySpec = new ECPrivateKeySpec(bigIntPrivateKey, ecSpec);
			KeyFactory kf = KeyFactory.getInstance("ECDSA", BouncyCastleProvider.PROVIDER_NAME);
			PrivateKey privateKey = kf.generatePrivate(privateKeySpec);
			// A null algorithm defaults to SHA512withECDSA, the same digest used by
			// signWithECPrivateKey.
			signAlgorithm = signAlgorithm == null ? "SHA512withECDSA" : signAlgorithm;
			pubKeyCertificate = java.util.Base64.getEncoder().encodeToString(CertificateUtil.generateECCertificate(commonName, publicKey, privateKey, signAlgorithm));
			return pubKeyCertificate;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "KMS Agent KeyStore EC :::: Exception occured while fetching EC PublicKey Certificate:::", e);
			throw new EARException("E016_3");
		}
	}
	
}

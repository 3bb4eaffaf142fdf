/*
 * Creates OpenPGP key rings made of a 2048-bit DSA primary key, flagged for signing and
 * certifying, and a 2048-bit ElGamal subkey, flagged for encryption. The secret ring is protected
 * with AES-256 under a random hex passphrase. Both rings are stored Base64-encoded under the
 * GPG_2048 label, together with that passphrase. getGPGPublicKey later wraps the stored public
 * ring in ASCII armor. encryptWithGPG loads the stored secret ring and passphrase, then encrypts a
 * stream to a recipient found in a caller-supplied public ring and signs it as the sender.
 * BouncyCastle is registered once in the static initializer, before any generator or builder here
 * requests it by name.
 */
package com.zoho.ear.agent.kmsagent.keystore;

import com.zoho.ear.agent.kmsagent.util.KMSAgentKeyManagement;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import name.neuhalfen.projects.crypto.bouncycastle.openpgp.BouncyGPG;
import name.neuhalfen.projects.crypto.bouncycastle.openpgp.keys.callbacks.KeyringConfigCallbacks;
import name.neuhalfen.projects.crypto.bouncycastle.openpgp.keys.keyrings.KeyringConfig;
import name.neuhalfen.projects.crypto.bouncycastle.openpgp.keys.keyrings.KeyringConfigs;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.Features;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import org.bouncycastle.util.io.Streams;
import org.json.JSONObject;

public class KMSAgentKeyStoreGPG {

	private static final Logger LOGGER = Logger.getLogger(KMSAgentKeyStoreGPG.class.getName());

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Key generation and ring building run outside the try, so their exceptions propagate
	 * unchanged. Only storage errors, and the zero-ID case, come back as E016_1.
	 */
	public static long generateGPGKeyPair(String identity) throws Exception {
		KeyPair dsaKeyPair = generateDsaKeyPair(2048);
		KeyPair elGamalKeyPair = generateElGamalKeyPair(2048);
		// The passphrase is the hex form of the random bytes from RandomGenerator.getAESIV. It is
		// stored next to the key so that encryptWithGPG can unlock the secret ring later.
		String passphrase = HexConverterUtil.BASE16_ENCODE(RandomGenerator.getAESIV());
		PGPKeyRingGenerator pgpKeyRingGen = createPGPKeyRingGenerator(dsaKeyPair, elGamalKeyPair, identity, passphrase.toCharArray());
		// The secret and public rings come from the same generator, so they describe the same
		// keys. Each ring is stored as its binary encoding in Base64.
		PGPSecretKeyRing pgpSecKeyRing = pgpKeyRingGen.generateSecretKeyRing();
		String privatekeyString = java.util.Base64.getEncoder()
				.encodeToString(pgpSecKeyRing.getEncoded());
		PGPPublicKeyRing pgpPubKeyRing = pgpKeyRingGen.generatePublicKeyRing();
		String publickeyString = java.util.Base64.getEncoder()
				.encodeToString(pgpPubKeyRing.getEncoded());
		try {
			long keyId = KMSAgentKeyManagement.storeKeyPair(privatekeyString, publickeyString, "GPG_2048", passphrase);
			if (keyId == 0) {
				LOGGER.log(Level.SEVERE, "KMS Agent KeyStore GPG:::Failed to store GPG KeyPair:::");
				throw new EARException("E010_19");
			}
			LOGGER.log(Level.INFO, "KMS Agent KeyStore GPG:::GPG KeyPair generated and stored successfully:::");
			return keyId;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "GPG:::::::::Exception while inserting key in DB::::::::", e);
			throw new EARException("E016_1");
		}
	}

	/**
	 * Both PGP key pairs take the current time as their creation time. The DSA key self-certifies
	 * the user ID and binds the ElGamal subkey, and it signs with SHA-512.
	 */
	private static PGPKeyRingGenerator createPGPKeyRingGenerator(KeyPair dsaKeyPair, KeyPair elGamalKeyPair, String identity, char[] passphrase) throws Exception {
		PGPKeyPair dsaPgpKeyPair = new JcaPGPKeyPair(PublicKeyAlgorithmTags.DSA, dsaKeyPair, new Date());
		PGPSignatureSubpacketVector signingKeySignature = signingKeySignature();
		PGPKeyPair elGamalPgpKeyPair = new JcaPGPKeyPair(PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT, elGamalKeyPair, new Date());
		PGPSignatureSubpacketVector encryptionKeySignature = encryptionKeySignature();
	    // SHA-1 here serves the OpenPGP checksum on the protected secret key; the self-signatures
	    // below use SHA-512.
	    PGPDigestCalculator shaCalc = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
		// The user ID is the text before the first @ followed by the full identity in angle
		// brackets. An identity without @ repeats the whole string before the brackets.
		PGPKeyRingGenerator keyRingGen = new PGPKeyRingGenerator(
	    	        PGPSignature.DEFAULT_CERTIFICATION, dsaPgpKeyPair, identity.split("@")[0] + " <"+identity+">", shaCalc,
	    	        signingKeySignature,
	    	        null,
	    	        new JcaPGPContentSignerBuilder(dsaPgpKeyPair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA512),
	    	        new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, shaCalc).setProvider(BouncyCastleProvider.PROVIDER_NAME).build(passphrase)
	    	);
		// The subkey carries encryption-only flags and no unhashed subpackets.
		keyRingGen.addSubKey(elGamalPgpKeyPair, encryptionKeySignature, null);
		return keyRingGen;
	}


	private static PGPSignatureSubpacketVector encryptionKeySignature() {
		PGPSignatureSubpacketGenerator encryptionKeySignatureGenerator = new PGPSignatureSubpacketGenerator();
		// The flags are marked non-critical and allow the subkey to encrypt both stored data and
		// communications.
		encryptionKeySignatureGenerator.setKeyFlags(false, KeyFlags.ENCRYPT_STORAGE | KeyFlags.ENCRYPT_COMMS);
		return encryptionKeySignatureGenerator.generate();
	}

	/**
	 * The hashed subpackets of the primary key allow signing and certifying. They advertise
	 * AES-256 and SHA-512 as preferences and announce support for modification detection.
	 */
	private static PGPSignatureSubpacketVector signingKeySignature() {
		PGPSignatureSubpacketGenerator signingKeySignatureGenerator = new PGPSignatureSubpacketGenerator();
		signingKeySignatureGenerator.setKeyFlags(false, KeyFlags.SIGN_DATA | KeyFlags.CERTIFY_OTHER);
		signingKeySignatureGenerator.setPreferredSymmetricAlgorithms(false, new int[]{
				SymmetricKeyAlgorithmTags.AES_256
		});
		signingKeySignatureGenerator.setPreferredHashAlgorithms(false, new int[]{
				HashAlgorithmTags.SHA512
		});
		signingKeySignatureGenerator.setFeature(false, Features.FEATURE_MODIFICATION_DETECTION);
		return signingKeySignatureGenerator.generate();
	}


	private static KeyPair generateDsaKeyPair(int keySize)
			throws NoSuchAlgorithmException, NoSuchProviderException {

		// Both generators use the provider registered in the static initializer and take the key
		// size in bits, 2048 here.
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("DSA", "BC");
		keyPairGenerator.initialize(keySize);
		KeyPair keyPair = keyPairGenerator.generateKeyPair();
		return keyPair;
	}

	private static KeyPair generateElGamalKeyPair(int keySize)
			throws Exception {

		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("ELGAMAL", "BC");
		keyPairGenerator.initialize(keySize);
		KeyPair keyPair = keyPairGenerator.generateKeyPair();
		return keyPair;

	}

	/**
	 * The stored binary public ring is wrapped in ASCII armor, and the armored text is then
	 * Base64-encoded.
	 */
	public static String getGPGPublicKey(long keyid)throws Exception {
		try {
			String publicKey = KMSAgentKeyManagement.getKeyPair(keyid, "ENC_PUBLICKEY", "GPG_2048");
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			OutputStream armor = new ArmoredOutputStream(os);
			armor.write(java.util.Base64.getDecoder().decode(publicKey));
			// close() writes the armor trailer, with its checksum and end line, so it must run
			// before os is read.
			armor.close();
			return java.util.Base64.getEncoder().encodeToString(os.toByteArray());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "KMS Agent KeyStore PGP:::Exception occurred while fetching data:::", e);
			throw new EARException("E016_2");
		}
	}

	protected static JSONObject getGPGPrivateKey(long keyid) throws Exception {
		// The returned JSON holds at least the privatekey and passphrase fields that
		// encryptWithGPG reads.
		return KMSAgentKeyManagement.getPGPKey(keyid, "GPG_2048");
	}

	public static byte[] encryptWithGPG(long keyId, String senderId, String recipientId, InputStream inputCompressedData, InputStream publicKeyInputStream) throws Exception {
		ByteArrayOutputStream encryptByteOutput = new ByteArrayOutputStream();
		// This lookup runs before the try, so its failures escape without the E016_6 wrapping.
		JSONObject gpgSecretKeyObject = getGPGPrivateKey(keyId);
		try {
			// The public ring comes from the caller and must contain the recipient. The secret
			// ring comes from storage and is read through PGPUtil.getDecoderStream, which accepts
			// binary or armored data. It is unlocked with the stored passphrase.
			KeyringConfig keyringConfigEncrypt = KeyringConfigs.withKeyRingsFromStreams(
					publicKeyInputStream,
					PGPUtil.getDecoderStream(new ByteArrayInputStream(java.util.Base64.getDecoder().decode(gpgSecretKeyObject.getString("privatekey")))),
					KeyringConfigCallbacks.withPassword(gpgSecretKeyObject.getString("passphrase"))
					);
			// The recipient and the signer are resolved in the configured rings, and binaryOutput
			// produces unarmored packets.
			try (final OutputStream encryptStream = BouncyGPG.encryptToStream()
					.withConfig(keyringConfigEncrypt)
					.withStrongAlgorithms()
					.toRecipient(recipientId)
					.andSignWith(senderId)
					.binaryOutput()
					.andWriteTo(encryptByteOutput)) {
				Streams.pipeAll(inputCompressedData, encryptStream);
			}
			// The output is complete only after try-with-resources has closed encryptStream and
			// flushed the final packets, so this read must stay after the block.
			return encryptByteOutput.toByteArray();
		} catch (Exception e) {
			// The sender and recipient IDs are logged so a failed lookup of either one can be
			// traced.
			LOGGER.log(Level.INFO, "GPG::::::::Sender Id:::{0}:::Recipient Id:::{1}", new Object[] { senderId, recipientId });
			LOGGER.log(Level.SEVERE, "GPG::::::::Exception while encrypt and sign", e);
			throw new EARException("E016_6");
		}
	}	

}

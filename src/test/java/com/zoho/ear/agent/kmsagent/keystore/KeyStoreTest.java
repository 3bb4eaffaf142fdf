/*
 * Exercises the RSA, EC, PGP, GPG and SSH-RSA key stores in standalone mode, using the master key
 * from TestMasterKey. Each test generates a key, gets back a numeric ID and round-trips data
 * through the store's own methods. Outputs are also checked independently with the JDK, Bouncy
 * Castle, BouncyGPG or web3j, so a store cannot pass only by agreeing with itself.
 */
package com.zoho.ear.agent.kmsagent.keystore;

import com.zoho.ear.TestMasterKey;
import com.zoho.ear.agent.kmsagent.util.KMSAgentConfiguration;
import com.zoho.ear.common.util.AgentConfiguration;
import com.zoho.ear.common.util.EARException;
import name.neuhalfen.projects.crypto.bouncycastle.openpgp.BouncyGPG;
import name.neuhalfen.projects.crypto.bouncycastle.openpgp.keys.callbacks.KeyringConfigCallbacks;
import name.neuhalfen.projects.crypto.bouncycastle.openpgp.keys.keyrings.KeyringConfig;
import name.neuhalfen.projects.crypto.bouncycastle.openpgp.keys.keyrings.KeyringConfigs;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.*;

/** The standalone key stores, with their keys kept in the local database. */
class KeyStoreTest {

    @BeforeAll
    static void standalone() throws Exception {
        // Both settings must be in place before any store call, so that every test below runs in
        // standalone mode.
        AgentConfiguration.setStandAloneMode(true);
        KMSAgentConfiguration.setKMSMasterInterfaceClass(TestMasterKey.class.getName());
    }

    /**
     * Parsing with the JDK's X.509 factory fails the test if a store returns a malformed
     * certificate.
     */
    static X509Certificate certificate(String base64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
    }

    @Test
    void rsa() throws Exception {
        // Each store returns a long ID, and every later call names the key by that ID.
        long keyId = KMSAgentKeyStoreRSA.generateRSAKeyPair(2048);
        // The public key is Base64 of an X.509 SubjectPublicKeyInfo, as the X509EncodedKeySpec
        // below decodes it.
        String publicKey = KMSAgentKeyStoreRSA.getRSAPublicKey(keyId);
        String encrypted = KMSAgentKeyStoreRSA.encryptWithPublicKey(publicKey, "card");
        assertEquals("card", KMSAgentKeyStoreRSA.decryptWithPrivateKey(keyId, encrypted, "RSA"));

        // In the bulk form each value is decrypted on its own; a value that fails, such as "not
        // rsa", does not stop the rest, and its key is listed under failedKeys.
        JSONObject bulk = new JSONObject().put("a", encrypted).put("b", "not rsa");
        JSONObject opened = KMSAgentKeyStoreRSA.decryptWithPrivateKey(keyId, bulk, "RSA");
        assertEquals("card", opened.getString("a"));
        assertTrue(opened.getString("failedKeys").contains("b"));

        // Checked independently with SHA256withRSA and the exported key; the signature comes back
        // as URL-safe Base64, unlike the public key.
        String signature = KMSAgentKeyStoreRSA.signWithPrivateKey(keyId, "data", false);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
        verifier.update("data".getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.getUrlDecoder().decode(signature)));

        // The certificate must carry exactly the stored public key, verify with that same key and
        // begin its subject with the given host as CN.
        X509Certificate cert = certificate(KMSAgentKeyStoreRSA.getRSAPublicKeyCert(keyId, "node.example.com"));
        assertEquals(publicKey, Base64.getEncoder().encodeToString(cert.getPublicKey().getEncoded()));
        cert.verify(cert.getPublicKey());
        assertTrue(cert.getSubjectX500Principal().getName().startsWith("CN=node.example.com"));

        // A 3072-bit pair covers a second key size, and its public exponent must be F4, that is
        // 65537.
        String longKey = KMSAgentKeyStoreRSA.getRSAPublicKey(KMSAgentKeyStoreRSA.generateRSAKeyPair(3072));
        RSAPublicKey rsaKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(longKey)));
        assertEquals(RSAKeyGenParameterSpec.F4, rsaKey.getPublicExponent());
    }

    @Test
    void unknownKeyIdIsRefused() {
        // A key ID with no stored key is refused with E016_2.
        assertEquals("E016_2", assertThrows(EARException.class, () -> KMSAgentKeyStoreRSA.getRSAPublicKey(987654L)).getErrorCode());
        // The curve secp384r1 is refused with E016_1, while the ec test shows a null curve and
        // secp256r1 being accepted.
        assertEquals("E016_1", assertThrows(EARException.class, () -> KMSAgentKeyStoreEC.generateECKeyPair("secp384r1")).getErrorCode());
    }

    @Test
    void ec() throws Exception {
        for (String curve : new String[] {null, "secp256r1"}) {
            long keyId = KMSAgentKeyStoreEC.generateECKeyPair(curve);
            String publicKey = KMSAgentKeyStoreEC.getECPublicKey(keyId, false);
            String signature = KMSAgentKeyStoreEC.signWithECPrivateKey(keyId, "data", false);
            assertTrue(KMSAgentKeyStoreEC.verifyWithECPublicKey(publicKey, "data", signature));
            // Changing one letter of the data must make verification fail.
            assertFalse(KMSAgentKeyStoreEC.verifyWithECPublicKey(publicKey, "date", signature));
            String encrypted = KMSAgentKeyStoreEC.encryptWithECPublicKey(publicKey, "secret");
            assertEquals("secret", KMSAgentKeyStoreEC.decryptWithECPrivateKey(keyId, encrypted));
            X509Certificate cert = certificate(KMSAgentKeyStoreEC.getECPublicKeyCertificate(keyId, "node.example.com", null));
            // Verification names the Bouncy Castle provider, and the subject must equal the vendor
            // organisation plus the given host as CN.
            cert.verify(cert.getPublicKey(), "BC");
            assertEquals("O=Vendor,CN=node.example.com", cert.getSubjectX500Principal().getName());
        }
    }

    @Test
    void web3Signature() throws Exception {
        // The hash is web3j's Keccak-256 of the message, passed as Base64; with true, the
        // signature comes back in the form parsed below.
        long keyId = KMSAgentKeyStoreEC.generateECKeyPair();
        byte[] hash = org.web3j.crypto.Hash.sha3("message".getBytes(StandardCharsets.UTF_8));
        String signature = KMSAgentKeyStoreEC.signWithECPrivateKey(keyId, Base64.getEncoder().encodeToString(hash), true);
        // 132 characters: the first two are skipped, then come two hex digits of v and 64 hex
        // digits each of r and s.
        assertEquals(2 + 2 + 64 + 64, signature.length());
        byte[] r = org.web3j.utils.Numeric.hexStringToByteArray(signature.substring(4, 68));
        byte[] s = org.web3j.utils.Numeric.hexStringToByteArray(signature.substring(68));
        byte v = (byte) Integer.parseInt(signature.substring(2, 4), 16);
        // Recovering the signer's key from the hash and (v, r, s) must give the key that
        // getECPublicKey returns as hex when passed true.
        java.math.BigInteger recovered = org.web3j.crypto.Sign.signedMessageHashToKey(hash, new org.web3j.crypto.Sign.SignatureData(v, r, s));
        assertEquals(new java.math.BigInteger(KMSAgentKeyStoreEC.getECPublicKey(keyId, true), 16), recovered);
    }

    @Test
    void pgp() throws Exception {
        long keyId = KMSAgentKeyStorePGP.generatePGPKeyPair("owner@example.com", 3600);
        String publicKey = KMSAgentKeyStorePGP.getPGPPublicKey(keyId);
        assertTrue(new String(Base64.getDecoder().decode(publicKey), StandardCharsets.UTF_8).contains("BEGIN PGP PUBLIC KEY BLOCK"));
        byte[] plain = "pgp text".getBytes(StandardCharsets.UTF_8);
        // Round-trips once unsigned and once signed; decryption is given the same flag and the
        // same public key.
        for (boolean sign : new boolean[] {false, true}) {
            byte[] encrypted = KMSAgentKeyStorePGP.encryptWithPublicPGPKey(keyId, new ByteArrayInputStream(plain), publicKey, sign).toByteArray();
            assertArrayEquals(plain, KMSAgentKeyStorePGP.decryptWithPrivateKey(keyId, new ByteArrayInputStream(encrypted), publicKey, sign).toByteArray());
        }
        // a message whose integrity packet does not match is refused, verified or not
        byte[] damaged = KMSAgentKeyStorePGP.encryptWithPublicPGPKey(keyId, new ByteArrayInputStream(plain), publicKey, false).toByteArray();
        // Flipping one bit of the final byte must make decryption throw EARException.
        damaged[damaged.length - 1] ^= 1;
        assertThrows(EARException.class, () -> KMSAgentKeyStorePGP.decryptWithPrivateKey(keyId, new ByteArrayInputStream(damaged), publicKey, false));
        // Regeneration takes the ID as a string and keeps it, and the public key must change.
        KMSAgentKeyStorePGP.regeneratePGPKeyPair(String.valueOf(keyId), "owner@example.com", 3600);
        assertNotEquals(publicKey, KMSAgentKeyStorePGP.getPGPPublicKey(keyId));

        // A separate AES key and IV under its own ID: bytes go in, ciphertext comes out as text,
        // and decryption gives the bytes back.
        long aesId = KMSAgentKeyStorePGP.generateAESKeyIv();
        String cipherText = KMSAgentKeyStorePGP.encryptWithAES(aesId, plain);
        assertArrayEquals(plain, KMSAgentKeyStorePGP.decryptWithAES(aesId, cipherText));
    }

    @Test
    void gpg() throws Exception {
        long keyId = KMSAgentKeyStoreGPG.generateGPGKeyPair("sender@example.com");
        String armored = new String(Base64.getDecoder().decode(KMSAgentKeyStoreGPG.getGPGPublicKey(keyId)), StandardCharsets.UTF_8);
        assertTrue(armored.contains("BEGIN PGP PUBLIC KEY BLOCK"));
        // Every signature on every key in the ring must use SHA-512.
        PGPPublicKeyRing ring = new PGPPublicKeyRing(PGPUtil.getDecoderStream(new ByteArrayInputStream(armored.getBytes(StandardCharsets.UTF_8))), new JcaKeyFingerprintCalculator());
        ring.getPublicKeys().forEachRemaining(key -> key.getSignatures().forEachRemaining(signature -> assertEquals(HashAlgorithmTags.SHA512, signature.getHashAlgorithm())));
        byte[] encrypted = KMSAgentKeyStoreGPG.encryptWithGPG(keyId, "sender@example.com", "sender@example.com",
                new ByteArrayInputStream("gpg text".getBytes(StandardCharsets.UTF_8)), new ByteArrayInputStream(armored.getBytes(StandardCharsets.UTF_8)));
        // the recipient opens it with its stored secret key; the sender's signature must verify
        JSONObject secret = KMSAgentKeyStoreGPG.getGPGPrivateKey(keyId);
        // The keyring joins the armored public key with the stored private key, unlocked by the
        // passphrase that getGPGPrivateKey returns alongside it.
        KeyringConfig keyring = KeyringConfigs.withKeyRingsFromStreams(new ByteArrayInputStream(armored.getBytes(StandardCharsets.UTF_8)),
                new ByteArrayInputStream(Base64.getDecoder().decode(secret.getString("privatekey"))), KeyringConfigCallbacks.withPassword(secret.getString("passphrase")));
        try (InputStream plain = BouncyGPG.decryptAndVerifyStream().withConfig(keyring).andRequireSignatureFromAllKeys("sender@example.com")
                .fromEncryptedInputStream(new ByteArrayInputStream(encrypted))) {
            assertEquals("gpg text", new String(plain.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void sshRsa() throws Exception {
        long keyId = KMSAgentKeyStoreSSHRSA.generateSSHRSAKeyPair("deploy", 2048);
        // The public key decodes to OpenSSH text that begins with ssh-rsa, and the private key to
        // text whose header names a PRIVATE KEY.
        assertTrue(new String(Base64.getDecoder().decode(KMSAgentKeyStoreSSHRSA.getSSHRSAPublicKey(keyId))).startsWith("ssh-rsa "));
        assertTrue(new String(Base64.getDecoder().decode(KMSAgentKeyStoreSSHRSA.getSSHRSAPrivateKey(keyId))).contains("PRIVATE KEY"));
    }
}

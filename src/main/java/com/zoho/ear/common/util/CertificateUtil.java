/*
 * Issues self-signed X.509 certificates for a node, with the node address as the common name and a
 * validity that starts now and lasts CERT_EXPIRY days. generateCertificate and getCertificate each
 * register the Bouncy Castle provider, compute the dates, a random serial and the name, then hand
 * off to generateV3Certificate, which signs with the given private key. The first returns DER
 * bytes and the second returns the certificate object. generateECCertificate builds its own name
 * and signer with Bouncy Castle's builder API and takes the signature algorithm from its caller.
 * Nothing is kept between calls.
 */
package com.zoho.ear.common.util;

import static com.zoho.ear.common.util.AgentConstants.CERT_EXPIRY;
import static com.zoho.ear.common.util.AgentConstants.CHENNAI;
import static com.zoho.ear.common.util.AgentConstants.IN;
import static com.zoho.ear.common.util.AgentConstants.PROVIDER;
import static com.zoho.ear.common.util.AgentConstants.SECURITY_EMAIL;
import static com.zoho.ear.common.util.AgentConstants.SIGNATURE_ALGORITHM;
import static com.zoho.ear.common.util.AgentConstants.TAMILNADU;
import static com.zoho.ear.common.util.AgentConstants.ZOHO;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.X509ExtensionUtils;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.x509.X509V3CertificateGenerator;

//@purpose: CertificateUtil to generate self signed certificates
public class CertificateUtil 
{
    /**
     * Returns the DER encoding of the certificate. The steps before signing are the same as in
     * getCertificate, so a change to the dates, name or serial must be made in both.
     * Security.addProvider leaves an already installed provider alone and returns -1, so repeating
     * it is harmless, but it must happen before generateV3Certificate signs using the provider
     * name BC.
     */
    public static byte[] generateCertificate(String nodeAddress, PublicKey publicKey, PrivateKey privateKey) throws Exception
    {
        Security.addProvider(new BouncyCastleProvider());
        
        Date startDate                          = new Date(System.currentTimeMillis());               
        // The cast to long comes before the multiplication: 1825 * 86,400,000 is 157,680,000,000,
        // far above the int maximum of 2,147,483,647, so int arithmetic would wrap and give a
        // wrong end date.
        Date endDate                            = new Date(System.currentTimeMillis() + (long)CERT_EXPIRY * 24 * 60 * 60 * 1000);
        
        Map<String, String> rdn = new HashMap<>();
        /* O     ---> Organization Name        */
        /* L     ---> Locality name            */
        /* ST    ---> State name               */
        /* C     ---> Country name             */
        /* CN    ---> Common Name              */
        /* EMAIL ---> Organization Email Id    */
        rdn.put("O", ZOHO);
        rdn.put("L", CHENNAI);
        rdn.put("ST", TAMILNADU);
        rdn.put("C", IN);
        rdn.put("EMAILADDRESS", SECURITY_EMAIL);
        
        // The name string is parsed in DN syntax, so a node address containing a comma, plus sign
        // or equals sign is read as extra attributes or rejected.
        X500Principal dnName                    = new X500Principal("CN="+nodeAddress, rdn);
        // A non-negative serial drawn uniformly from 0 to 2^68 - 1, so two certificates for the
        // same node are unlikely to share a serial.
        BigInteger SerialNum                    = new BigInteger(68, new SecureRandom());
        
        X509Certificate cert                    = generateV3Certificate(startDate, endDate, dnName, SerialNum, publicKey, privateKey);

        byte[] derCert                          = cert.getEncoded();

        return derCert;
    }
    
    /**
     * Builds the certificate in the same way as generateCertificate but returns the
     * X509Certificate object instead of its encoded bytes.
     */
    public static X509Certificate getCertificate(String nodeAddress, PublicKey publicKey, PrivateKey privateKey) throws Exception
    {
        Security.addProvider(new BouncyCastleProvider());
        
        Date startDate                          = new Date(System.currentTimeMillis());               
        Date endDate                            = new Date(System.currentTimeMillis() + (long)CERT_EXPIRY * 24 * 60 * 60 * 1000);
        
        Map<String, String> rdn = new HashMap<>();
        /* O     ---> Organization Name        */
        /* L     ---> Locality name            */
        /* ST    ---> State name               */
        /* C     ---> Country name             */
        /* CN    ---> Common Name              */
        /* EMAIL ---> Organization Email Id    */
        rdn.put("O", ZOHO);
        rdn.put("L", CHENNAI);
        rdn.put("ST", TAMILNADU);
        rdn.put("C", IN);
        rdn.put("EMAILADDRESS", SECURITY_EMAIL);
        
        X500Principal dnName                    = new X500Principal("CN="+nodeAddress, rdn);
        BigInteger SerialNum                    = new BigInteger(68, new SecureRandom());
        
        X509Certificate cert                    = generateV3Certificate(startDate, endDate, dnName, SerialNum, publicKey, privateKey);

        return cert;
    }
    
    /**
     * Issuer and subject are both dnName and the signature uses the given private key, which makes
     * the result self-signed. This method does not register Bouncy Castle itself, so a direct
     * caller must have added the provider, or generate cannot find BC. SIGNATURE_ALGORITHM is
     * RSA-based, so privateKey must be an RSA key.
     */
    public static X509Certificate generateV3Certificate(Date startDate, Date endDate, X500Principal dnName, BigInteger SerialNum, PublicKey publicKey, PrivateKey privateKey) throws Exception
    {
        SubjectPublicKeyInfo subjPubKeyInfo    = new SubjectPublicKeyInfo(ASN1Sequence.getInstance(publicKey.getEncoded()));
        X509V3CertificateGenerator certGen     = new X509V3CertificateGenerator();
                
        certGen.setSerialNumber(SerialNum);
        certGen.setIssuerDN(dnName);
        certGen.setNotBefore(startDate);
        certGen.setNotAfter(endDate);
        certGen.setSubjectDN(dnName);             
        certGen.setPublicKey(publicKey);
        certGen.setSignatureAlgorithm(SIGNATURE_ALGORITHM);
        
        // Both key identifiers are SHA-1 digests of the same subject public key info, so the
        // authority key identifier equals the subject one, as expected when a certificate signs
        // itself.
        DigestCalculator digCalc               = new BcDigestCalculatorProvider().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1));
        X509ExtensionUtils x509ExtensionUtils  = new X509ExtensionUtils(digCalc);
        certGen.addExtension(X509Extension.subjectKeyIdentifier, false, x509ExtensionUtils.createSubjectKeyIdentifier(subjPubKeyInfo));
        certGen.addExtension(X509Extension.authorityKeyIdentifier, false, x509ExtensionUtils.createAuthorityKeyIdentifier(subjPubKeyInfo));
        // Marks the certificate as a CA with no path length limit; this extension and the two
        // identifiers above are all added as non-critical.
        certGen.addExtension(X509Extension.basicConstraints, false, new BasicConstraints(true));

        X509Certificate cert                   = certGen.generate(privateKey, PROVIDER);
        
        return cert;
    }
    
    
    /**
     * keyType is used as the JCA signature algorithm name, for example SHA512withECDSA, and must
     * suit the private key's type. Unlike the RSA path, the name holds only CN and O, the serial
     * is the current time in milliseconds, no extensions are added, and the result is the
     * DER-encoded certificate.
     */
    public static byte[] generateECCertificate (String nodeAddress, PublicKey publicKey, PrivateKey privateKey, String keyType) throws Exception
    {
        X500Name issuer              = new X500Name("CN=" + nodeAddress +",O="+"Vendor");
        BigInteger certSerialNumber  = BigInteger.valueOf(System.currentTimeMillis());
        Date startDate               = new Date(System.currentTimeMillis());               // time from which certificate is valid
        Date endDate                 = new Date(System.currentTimeMillis() + (long)CERT_EXPIRY * 24 * 60 * 60 * 1000);
        X500Name subject             = new X500Name("CN=" + nodeAddress +",O="+"Vendor");

        X509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(issuer, certSerialNumber, startDate, endDate, subject, SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));
        ContentSigner signer = new JcaContentSignerBuilder(keyType).build(privateKey);
        byte[] certBytes = new JcaX509CertificateConverter().getCertificate(certBuilder.build(signer)).getEncoded();

        return certBytes;
    }
}

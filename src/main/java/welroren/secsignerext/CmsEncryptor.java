package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaAlgorithmParametersConverter;
import org.jetbrains.annotations.NotNull;

/**
 * Encrypts content for a set of recipient certificates into CMS enveloped data (the body of an
 * S/MIME application/pkcs7-mime part), the counterpart of {@link MailDecryptor}.
 */
public final class CmsEncryptor {

    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    /** Key transport value that wraps the content key for RSA recipients with RSAES-OAEP. */
    public static final int KEY_TRANSPORT_OAEP = 5;

    private CmsEncryptor() {
    }

    /**
     * @param content the MIME entity to encrypt
     * @param recipientCertificates the DER certificates of the recipients, none null
     * @param cipherOid OID of the content cipher
     * @param keyTransport {@link #KEY_TRANSPORT_OAEP} for RSAES-OAEP, any other value for PKCS#1 v1.5;
     *        EC recipients always get the key by ECDH
     * @return the DER encoded ContentInfo with the enveloped data
     */
    @NotNull
    public static byte[] encrypt(@NotNull byte[] content, @NotNull byte[][] recipientCertificates, @NotNull String cipherOid,
            int keyTransport) throws ServiceException {
        try {
            CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (byte[] der : recipientCertificates) {
                X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
                if (cert.getPublicKey() instanceof ECPublicKey) {
                    KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
                    kpg.initialize(((ECPublicKey) cert.getPublicKey()).getParams());
                    KeyPair ephemeral = kpg.generateKeyPair();
                    generator.addRecipientInfoGenerator(new JceKeyAgreeRecipientInfoGenerator(CMSAlgorithm.ECDH_SHA256KDF,
                            ephemeral.getPrivate(), ephemeral.getPublic(), CMSAlgorithm.AES256_WRAP).addRecipient(cert).setProvider(PROVIDER));
                } else if (keyTransport == KEY_TRANSPORT_OAEP) {
                    AlgorithmIdentifier oaep = new JcaAlgorithmParametersConverter().getAlgorithmIdentifier(
                            org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.id_RSAES_OAEP,
                            new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
                    generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert, oaep).setProvider(PROVIDER));
                } else {
                    generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider(PROVIDER));
                }
            }
            return generator.generate(new CMSProcessableByteArray(content),
                    new JceCMSContentEncryptorBuilder(new ASN1ObjectIdentifier(cipherOid)).setProvider(PROVIDER).build())
                    .getEncoded();
        } catch (GeneralSecurityException | CMSException | java.io.IOException | IllegalArgumentException e) {
            throw new ServiceException("Cannot encrypt the mail for its recipients: " + e.getMessage(), e);
        }
    }
}

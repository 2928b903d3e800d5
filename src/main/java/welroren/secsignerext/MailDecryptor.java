package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.Recipient;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyAgreeEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jetbrains.annotations.NotNull;

/**
 * Decrypts the body of an S/MIME enveloped mail (application/pkcs7-mime) with the private key of
 * the first of its recipients that the message is encrypted for.
 */
public class MailDecryptor {

    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    private final Certificate2[] recipientCertificates;
    private final Map<Certificate2, Key> privateKeys;

    /**
     * @param recipientCertificates the certificates of the possible recipients
     * @param privateKeys the private key of each certificate
     * @param passwords the key password of each certificate; the keys come unlocked, so CMS needs none
     */
    public MailDecryptor(@NotNull Certificate2[] recipientCertificates, @NotNull Map<Certificate2, Key> privateKeys,
            @NotNull Map<Certificate2, char[]> passwords) {
        this.recipientCertificates = recipientCertificates;
        this.privateKeys = privateKeys;
    }

    /**
     * @return the first private key in a PKCS#12 file
     * @throws XmlCryptoException if the file cannot be opened with the password or holds no key
     */
    @NotNull
    public static Key loadPrivateKey(byte[] pkcs12, char[] password) throws IOException, XmlCryptoException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(pkcs12), password);
            for (String alias : Collections.list(ks.aliases())) {
                if (ks.isKeyEntry(alias)) {
                    return ks.getKey(alias, password);
                }
            }
        } catch (GeneralSecurityException e) {
            throw new XmlCryptoException("Cannot open the PKCS#12 key: " + e.getMessage(), e);
        }
        throw new XmlCryptoException("The PKCS#12 file holds no key");
    }

    /**
     * @param body the body of the encrypted part, DER or base64 transfer encoded
     * @return the decrypted MIME entity
     * @throws XmlCryptoException if the data is no enveloped data or none of the recipients can open it
     */
    public byte[] decrypt(byte[] body) throws IOException, XmlCryptoException {
        byte[] der;
        try {
            der = body.length > 0 && body[0] == 0x30 ? body
                    : Base64.getMimeDecoder().decode(new String(body, StandardCharsets.US_ASCII).trim());
        } catch (IllegalArgumentException e) {
            throw new XmlCryptoException("Cannot decrypt mail: " + e.getMessage(), e);
        }
        try {
            CMSEnvelopedData enveloped = new CMSEnvelopedData(der);
            for (Certificate2 cert : recipientCertificates) {
                X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
                PrivateKey key = (PrivateKey) privateKeys.get(cert);
                boolean keyAgree = "EC".equals(key.getAlgorithm()) || "ECDH".equals(key.getAlgorithm());
                RecipientId id = keyAgree ? new JceKeyAgreeRecipientId(x509) : new JceKeyTransRecipientId(x509);
                RecipientInformation info = enveloped.getRecipientInfos().get(id);
                if (info != null) {
                    Recipient recipient = keyAgree ? new JceKeyAgreeEnvelopedRecipient(key).setProvider(PROVIDER)
                            : new JceKeyTransEnvelopedRecipient(key).setProvider(PROVIDER);
                    return info.getContent(recipient);
                }
            }
        } catch (CMSException | GeneralSecurityException e) {
            throw new XmlCryptoException("Cannot decrypt mail: " + e.getMessage(), e);
        }
        throw new XmlCryptoException("Cannot decrypt mail: it is not encrypted for any of the recipients");
    }
}

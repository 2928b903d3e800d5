package welroren.secsignerext;

import java.text.ParseException;

import org.jetbrains.annotations.Nullable;

/**
 * One signer of a CMS SignedData as the checks need it: the digest algorithm, the signer
 * certificate and the signature value.
 */
public class CmsSignerInfo {

    private final ObjectIdentifier digestOid;
    @Nullable
    private final Certificate2 certificate;
    @Nullable
    private byte[] signatureValue;

    public CmsSignerInfo(ObjectIdentifier digestOid, @Nullable Certificate2 certificate, @Nullable byte[] signatureValue) {
        this.digestOid = digestOid;
        this.certificate = certificate;
        this.signatureValue = signatureValue;
    }

    /** @return a new digest of the signer's algorithm */
    public Digest getDigest() throws ParseException {
        return DigestRegistry.getInstance(digestOid);
    }

    public ObjectIdentifier getDigestOid() {
        return digestOid;
    }

    @Nullable
    public Certificate2 getCertificate() {
        return certificate;
    }

    @Nullable
    public byte[] getSignatureValue() {
        return signatureValue;
    }

    public void setSignatureValue(@Nullable byte[] signatureValue) {
        this.signatureValue = signatureValue;
    }
}

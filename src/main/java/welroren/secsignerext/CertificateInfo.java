package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

/**
 * A certificate of a signature's chain with the OCSP response the signature carries for it.
 */
public class CertificateInfo {

    private final Certificate2 certificate;
    @Nullable
    private final byte[] ocspResponse;

    public CertificateInfo(Certificate2 certificate, @Nullable byte[] ocspResponse) {
        this.certificate = certificate;
        this.ocspResponse = ocspResponse;
    }

    public Certificate2 getCertificate() {
        return certificate;
    }

    @Nullable
    public byte[] getOcspResponse() {
        return ocspResponse;
    }
}

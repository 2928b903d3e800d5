package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The signers read from a signature by {@link SignerInfoReader}, each with its certificate,
 * signing time and signature value, and for a signed PDF the PDF they were read from.
 */
public class TimestampedSignerInfo implements SignerInfoSource {

    private final List<Certificate2> certificates = new ArrayList<>();
    private final List<Date> signingTimes = new ArrayList<>();
    private final List<byte[]> signatureValues = new ArrayList<>();
    private final int signatureType;
    @Nullable
    private final PdfDocument pdfDocument;

    TimestampedSignerInfo(int signatureType, @Nullable PdfDocument pdfDocument) {
        this.signatureType = signatureType;
        this.pdfDocument = pdfDocument;
    }

    void add(Certificate2 certificate, @Nullable Date signingTime, byte[] signatureValue) {
        certificates.add(certificate);
        signingTimes.add(signingTime);
        signatureValues.add(signatureValue);
    }

    @Override
    public Certificate2 getCertificate(int index) {
        return certificates.get(index);
    }

    @Override
    public Date getSigningTime(int index) {
        return signingTimes.get(index);
    }

    @Override
    public byte[] getSignatureBytes(int index) {
        return signatureValues.get(index);
    }

    /** @return {@link SignerInfoReader#PDF} or {@link SignerInfoReader#CMS} */
    @Override
    public Integer getSignatureType() {
        return signatureType;
    }

    /** @return the signed PDF, or null for a CMS signature */
    @Nullable
    public PdfDocument getPdfDocument() {
        return pdfDocument;
    }
}

package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the signers of a signature with the project's own PDF and CMS code: of a signed PDF one
 * per signed signature field, of a CMS SignedData each of its signers.
 */
public final class SignerInfoReader {

    /** The signature type of a signed PDF. */
    public static final int PDF = 1;
    /** The signature type of a CMS SignedData. */
    public static final int CMS = 2;

    private SignerInfoReader() {
    }

    /**
     * A PDF signature without a signing-time attribute gets the time of its /M entry.
     */
    @NotNull
    public static TimestampedSignerInfo read(@NotNull byte[] signature) throws ParseException, IOException, PdfFormatException {
        if (!StringUtils.isPdf(signature)) {
            SignedData signedData = new SignedData(new ByteArrayInputStream(signature));
            TimestampedSignerInfo info = new TimestampedSignerInfo(CMS, null);
            for (int i = 0; i < signedData.getSignerCount(); i++) {
                info.add(signedData.getSignerCertificate(i), signedData.getSigningTime(i), signedData.getSignatureValue(i));
            }
            return info;
        }
        PdfDocument pdf = new PdfDocument(signature);
        TimestampedSignerInfo info = new TimestampedSignerInfo(PDF, pdf);
        for (FormField field : pdf.getFormFields()) {
            PdfDictionary sig = PdfDocument.isSignatureType(field.getDictionary()) ? field.getDictionary().getTyped(PdfName.VALUE, PdfDictionary.class) : null;
            if (sig == null || !sig.hasKey(PdfName.CONTENTS)) {
                continue;
            }
            byte[] cms = ((PdfStringObject2) sig.getObject(PdfName.CONTENTS)).getBytes2();
            SignedData signedData = new SignedData(new ByteArrayInputStream(cms));
            Date signingTime = signedData.getSigningTime(0);
            if (signingTime == null) {
                PdfStringObject2 date = sig.getTyped(new PdfName("M"), PdfStringObject2.class);
                signingTime = date == null ? null : PdfDateParser.parseDate(date.getString());
            }
            info.add(signedData.getSignerCertificate(0), signingTime, signedData.getSignatureValue(0));
        }
        return info;
    }
}

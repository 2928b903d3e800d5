package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The format a signature is created and delivered in: embedded in the PDF (PAdES), as a separate
 * or enveloping CMS file (CAdES), as XML (XAdES) or JSON (JAdES). AUTO lets the document decide.
 * Each format has a signature format code (DocumentSig.signatureFormatType): 0 detached CMS,
 * 2 XML, 3 PDF, 4 enveloping CMS, 5 detached JSON; AUTO takes 3 for a PDF, 2 for an XML
 * document and 0 for anything else.
 */
public enum NotificationSettings {
    AUTO(-1),
    PADES(3),
    CADES_DETACHED(0),
    ENVELOPE_CADES(4),
    XADES(2),
    JADES(5);

    private final int formatType;

    NotificationSettings(int formatType) {
        this.formatType = formatType;
    }

    /** @return whether a PDF is signed with an embedded signature: PADES and AUTO */
    public boolean isPdf() {
        return this == PADES || this == AUTO;
    }

    /** @return whether an XML document is signed with an enveloped signature: XADES and AUTO */
    public boolean isXml() {
        return this == XADES || this == AUTO;
    }

    /** @return the signature format code for the document (see the class comment) */
    public int detectSignatureFormatType(@Nullable byte[] document) {
        if (this != AUTO) {
            return formatType;
        }
        if (StringUtils.isPdf(document)) {
            return PADES.formatType;
        }
        return StringUtils.looksLikeXml(document, null) ? XADES.formatType : CADES_DETACHED.formatType;
    }

    /**
     * @param signatureType the "signaturetype" request value: a constant's name, case and "-" or
     *        "_" not counting, e.g. "pades" or "cades-detached"
     * @return the format, AUTO for a blank or unknown value
     */
    @NotNull
    public static NotificationSettings fromSignatureType(@Nullable String signatureType) {
        if (signatureType != null) {
            for (NotificationSettings settings : values()) {
                if (settings.name().replace("_", "").equalsIgnoreCase(signatureType.replace("-", "").replace("_", ""))) {
                    return settings;
                }
            }
        }
        return AUTO;
    }

    /** @return PDF delivery for a "signaturetype" naming PADES, else AUTO */
    @NotNull
    public static DeliverySettings toDeliverySettings(@Nullable String signatureType) {
        return fromSignatureType(signatureType) == PADES ? DeliverySettings.PDF : DeliverySettings.AUTO;
    }

    /** @return the setting, or AUTO if none is given */
    @NotNull
    public static NotificationSettings orDefault(@Nullable NotificationSettings settings) {
        return settings != null ? settings : AUTO;
    }
}

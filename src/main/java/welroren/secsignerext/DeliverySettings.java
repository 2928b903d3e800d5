package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The file type a signed document is delivered as: AUTO keeps the type the signature format gives,
 * PDF delivers a PDF file.
 */
public enum DeliverySettings {
    AUTO(""),
    PDF(".pdf");

    private final String extension;

    DeliverySettings(String extension) {
        this.extension = extension;
    }

    /** @return the file name extension with its dot, empty for AUTO */
    @NotNull
    public String getExtension() {
        return extension;
    }

    /**
     * @param formatType the signature format code (see NotificationSettings)
     * @return the extension of the signed file: this setting's own, or for AUTO the one of the
     *         format: ".p7s" detached CMS, ".xml", ".pdf", ".p7m" enveloping CMS, ".json"
     */
    @NotNull
    public String extensionFor(int formatType) {
        if (this != AUTO) {
            return extension;
        }
        switch (formatType) {
            case 2:
                return ".xml";
            case 3:
                return ".pdf";
            case 4:
                return ".p7m";
            case 5:
                return ".json";
            default:
                return ".p7s";
        }
    }

    /** @return the setting, or AUTO if none is given */
    @NotNull
    public static DeliverySettings orDefault(@Nullable DeliverySettings settings) {
        return settings != null ? settings : AUTO;
    }
}

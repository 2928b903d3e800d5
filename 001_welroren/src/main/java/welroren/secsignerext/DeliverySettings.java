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

    /** @return the setting, or AUTO if none is given */
    @NotNull
    public static DeliverySettings orDefault(@Nullable DeliverySettings settings) {
        return settings != null ? settings : AUTO;
    }
}

package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The format a signature is created and delivered in: embedded in the PDF (PAdES), as a separate
 * or enveloping CMS file (CAdES), as XML (XAdES) or JSON (JAdES). AUTO lets the document decide.
 */
public enum NotificationSettings {
    AUTO,
    PADES,
    CADES_DETACHED,
    ENVELOPE_CADES,
    XADES,
    JADES;

    /** @return the setting, or AUTO if none is given */
    @NotNull
    public static NotificationSettings orDefault(@Nullable NotificationSettings settings) {
        return settings != null ? settings : AUTO;
    }
}

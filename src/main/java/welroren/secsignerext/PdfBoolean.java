/*
 * Models the two PDF boolean objects as shared singletons: the private constructor means only TRUE
 * and FALSE exist, valueOf picks one, and writing emits the ASCII keyword from toString.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * The PDF boolean objects true and false.
 */
public final class PdfBoolean extends PdfObject {

    public static final PdfBoolean TRUE = new PdfBoolean(true);
    public static final PdfBoolean FALSE = new PdfBoolean(false);

    private final boolean value;

    private PdfBoolean(boolean value) {
        this.value = value;
    }

    public static PdfBoolean valueOf(boolean value) {
        return value ? TRUE : FALSE;
    }

    public boolean booleanValue() {
        return value;
    }

    @Override
    public void writeTo(@NotNull ByteArrayOutputStream ba, EncryptionHandler encryptionHandler) {
        // The encryption handler is not used, because PDF encryption applies only to strings and
        // streams, so "true" or "false" is written unchanged.
        ba.writeBytes(toString().getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public PdfBoolean copy() {
        return this;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}

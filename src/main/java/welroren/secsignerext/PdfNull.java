/*
 * Represents the PDF null object as one shared instance, which writes the ASCII keyword null
 * without using the encryption handler and returns itself as its copy.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * The PDF null object.
 */
public final class PdfNull extends PdfObject {

    public static final PdfNull INSTANCE = new PdfNull();

    /**
     * The private constructor means the class's own code alone can create instances, and it
     * creates only INSTANCE.
     */
    private PdfNull() {
    }

    @Override
    public void writeTo(@NotNull ByteArrayOutputStream ba, EncryptionHandler encryptionHandler) {
        ba.writeBytes("null".getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public PdfNull copy() {
        return this;
    }

    @Override
    public String toString() {
        return "null";
    }
}

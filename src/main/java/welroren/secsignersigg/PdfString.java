/*
 * A PDF string object that may be marked for encryption. The factories choose the byte encoding
 * and the mark, and writeTo encrypts marked strings with the object's number and generation when a
 * crypto context is given, then writes them in literal or hex form. Copies keep bytes, type and
 * mark; equality compares bytes only.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PdfString extends PdfBaseString {

    private final boolean encrypt;

    PdfString(final byte[] bytes, @NotNull final Type type, final boolean encrypt) {
        super(bytes, type);
        this.encrypt = encrypt;
    }

    /**
     * Raw bytes are left unmarked, so they are never encrypted on write.
     */
    public static PdfString ofBytes(final byte[] bytes, final Type type) {
        return new PdfString(bytes, type, false);
    }

    /**
     * Text is encoded with the TEXT encoding, always written as a literal and marked for
     * encryption.
     */
    public static PdfString ofText(final String text) {
        final byte[] bytes = StringEncoding.TEXT.encode(text);
        return new PdfString(bytes, Type.LITERAL, true);
    }

    public static PdfString ofAscii(final String text, final Type type) {
        final byte[] bytes = StringEncoding.ASCII.encode(text);
        return new PdfString(bytes, type, true);
    }

    public static PdfString ofEncrypted(final byte[] bytes, final Type type) {
        return new PdfString(bytes, type, true);
    }

    @Override
    public void writeTo(@NotNull final ByteArrayOutputStream byteBuffer, @Nullable final CryptoContext context) throws PdfEncryptionException {
        byte[] buffer;
        try {
            // Encryption needs both a context and the mark; otherwise the stored bytes are written
            // as they are.
            buffer = ((context == null || !this.encrypt) ? this.getBytes() : context.encryptBytes(this.getBytes(), this.getObjectNumber(), this.getGeneration(), true));
        } catch (ParseException | CryptoException e) {
            // Parse and crypto failures are rethrown as PdfEncryptionException with the cause
            // attached.
            throw new PdfEncryptionException("Cannot encrypt value of string '" + this.getObjectNumber(), e);
        }
        this.getType().write(buffer, byteBuffer);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PdfString)) {
            return false;
        }
        return Arrays.equals(this.getBytes(), ((PdfBaseString) o).getBytes());
    }

    @Override
    public PdfObject copy() {
        return new PdfString(this.getBytes(), this.getType(), this.encrypt);
    }

    @Override
    public String toString() {
        // Always decodes with the TEXT encoding, even for strings made by ofAscii or ofBytes.
        return StringEncoding.TEXT.decode(this.getBytes());
    }
}

/*
 * Represents a string inside a content stream: writeTo emits its bytes in literal or hex form
 * without using the crypto context, toString renders it for display, copy is refused and equality
 * compares bytes only.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class ContentStreamString extends PdfBaseString {
    public ContentStreamString(final byte[] bytes, @NotNull final Type type) {
        super(bytes, type);
    }

    @Override
    public void writeTo(@NotNull final ByteArrayOutputStream byteBuffer, final CryptoContext context) throws IOException {
        // The context is ignored, so these bytes are never encrypted on output.
        this.getType().write(this.getBytes(), byteBuffer);
    }

    @Override
    public String toString() {
        if (this.getType() == Type.LITERAL) {
            final String string = new String(this.getBytes(), new PdfCharset());
            if (isPrintable(string)) {
                return Type.LITERAL.startDelimiter + string + Type.LITERAL.endDelimiter;
            }
            // Literal bytes that decode to a control, format or unassigned character are shown as
            // hex inside braces within the literal delimiters, keeping the display readable.
            return Type.LITERAL.startDelimiter + "{" + HexEncoder.encode(this.getBytes()) + '}' + Type.LITERAL.endDelimiter;
        }
        return Type.HEX.startDelimiter + HexEncoder.encode(this.getBytes()) + Type.HEX.endDelimiter;
    }

    @Override
    public PdfObject copy() {
        // Any code that copies object trees must not reach a content-stream string, or it gets
        // this exception.
        throw new IllegalStateException("ContentStreamString should never be copied!");
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ContentStreamString)) {
            return false;
        }
        // The string type is not compared, so a literal and a hex string with the same bytes are
        // equal.
        return Arrays.equals(this.getBytes(), ((PdfBaseString) o).getBytes());
    }

    private static boolean isPrintable(final String str) {
        if (str == null) {
            return false;
        }
        // An empty string counts as printable, so an empty literal renders as just its delimiters.
        if (str.isEmpty()) {
            return true;
        }
        for (int i = 0; i < str.length(); ++i) {
            final int type = Character.getType(str.charAt(i));
            // Character types 15, 16 and 0 are CONTROL, FORMAT and UNASSIGNED in
            // java.lang.Character.
            if (type == 15 || type == 16 || type == 0) {
                return false;
            }
        }
        return true;
    }
}

/*
 * Holds the raw bytes of a PDF string together with the form used to write them. Subclasses such
 * as PdfStringObject decide which bytes reach the output (possibly encrypted), then call the
 * form's write. LITERAL wraps the bytes in parentheses and backslash-escapes the bytes that would
 * break that syntax. HEX writes the HexUtil text of the bytes between angle brackets.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

public abstract class PdfString extends PdfObject {

    private final byte[] data;
    @NotNull
    private final StringForm form;


    PdfString(byte[] data, @NotNull StringForm form) {
        this.data = data;
        this.form = form;
    }

    public byte[] getData() {
        return data;
    }

    @NotNull
    public StringForm getForm() {
        return form;
    }


    /**
     * Each constant supplies its own delimiters through the constructor and its own write body, so
     * adding a form means adding both.
     */
    public enum StringForm {
        LITERAL('(', ')') {
            @Override
            final void write(byte[] bytes, @NotNull ByteArrayOutputStream out) {
                out.write(open);
                for (byte b : bytes) {
                    escapeByte(b, out);
                }
                out.write(close);
            }

            private final void escapeByte(byte b, @NotNull ByteArrayOutputStream out) {
                // Bytes 8, 9, 10, 12 and 13 become a backslash plus a letter, e.g. byte 10 becomes
                // "\n". Parentheses and the backslash get a backslash prefix so an inner ")"
                // cannot close the string early, e.g. a(b is written as (a\(b). All other bytes,
                // negative ones included, are written unchanged, since write(int) keeps only the
                // low eight bits.
                switch (b) {
                    case 8:
                        out.write('\\');
                        out.write('b');
                        return;
                    case 9:
                        out.write('\\');
                        out.write('t');
                        return;
                    case 10:
                        out.write('\\');
                        out.write('n');
                        return;
                    case 12:
                        out.write('\\');
                        out.write('f');
                        return;
                    case 13:
                        out.write('\\');
                        out.write('r');
                        return;
                    case '(':
                    case ')':
                    case '\\':
                        out.write('\\');
                        out.write(b);
                        return;
                    default:
                        out.write(b);
                }
            }
        },
        HEX('<', '>') {
            @Override
            final void write(byte[] bytes, @NotNull ByteArrayOutputStream out) {
                // The hex text is written between the delimiters with no escaping.
                byte[] hex = HexUtil.toHex(bytes).getBytes(StandardCharsets.UTF_8);
                out.write(open);
                out.write(hex, 0, hex.length);
                out.write(close);
            }
        };

        final char open;
        final char close;

        StringForm(char open, char close) {
            this.open = open;
            this.close = close;
        }

        abstract void write(byte[] bytes, @NotNull ByteArrayOutputStream out);
    }
}

package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * This class is a PDF String i.e. a sequence of characters enclosed within
 * parentheses. The string can be in different {@link StringEncoding}s.
 */
public class PdfLiteralString extends PdfStringObject2
{
    protected byte[] bytes;
    @NotNull private StringEncoding encoding;
    private String text;
    private EncryptionHandler encryption;

    /**
     * Parses a literal string whose opening parenthesis has already been read.
     *
     * @param inputstream The stream to parse.
     * @param handler     The handler used to decrypt the data or null if no decryption is needed.
     * @throws ParseException If there is an issue reading the data.
     */
    public PdfLiteralString(InputStream inputstream, EncryptionHandler handler, boolean doXrefScan)
            throws ParseException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Starts at 1 because the opening parenthesis is already consumed. An unescaped '(' raises
        // the count and ')' lowers it. The string ends at 0.
        int nesting = 1;
        int c;
        boolean escape = false;


        while (true) {
            try {
                c = inputstream.read();
            } catch (IOException e) {
                Logger.error(e);
                throw new ParseException("Could not read character in literal string: " + e.getMessage(), 0);
            }

            if (c < 0)
            {
                throw new ParseException("Found EOF in literal string", 0);
            }

            if (!escape) {
                if (c == '(') {
                    nesting++;
                } else if (c == ')') {
                    // In an xref scan the first unescaped ')' ends the string regardless of
                    // nesting.
                    if (doXrefScan) {
                        break;
                    }
                    nesting--;
                }
            }
            if (nesting == 0) {
                break;
            }
            if (escape) {
                if (c == 'r') {
                    buffer.write('\r');
                } else if (c == 'n') {
                    buffer.write('\n');
                } else if (c == 'f') {
                    buffer.write('\f');
                } else if (c == 't') {
                    buffer.write('\t');
                } else if (c == 'b') {
                    buffer.write('\b');
                } else if (c >= '0' && c <= '7') {
                    try {
                        // Reads up to two more digits for an octal escape of at most three digits.
                        StringBuilder octal = new StringBuilder(3);
                        octal.append((char) c);
                        int digits = 0;
                        while (digits < 2) {
                            c = inputstream.read(); // read next
                            if (c >= '0' && c <= '7') {
                                octal.append((char) c);
                                digits++;
                                continue;
                            }
                            int value = Integer.parseInt(octal.toString(), 8);
                            // For example, \400 = 256 becomes 0.
                            if (value > 255) {
                                value -= 256; // wrap values above 255
                            }
                            buffer.write((byte) value);
                            octal = null;
                            // The character that ended the octal digits is kept, unless it is a
                            // backslash or the parenthesis that closes the string.
                            if (c != '\\' && (c != ')' || (nesting > 1 && !doXrefScan))) {
                                buffer.write(c);
                            }
                            break;
                        }
                        if (octal != null) {
                            int value = Integer.parseInt(octal.toString(), 8);
                            if (value > 255) {
                                value -= 256; // wrap values above 255
                            }
                            buffer.write((byte) value);
                        }

                        // the character after the octal digits still counts for the nesting
                        if (c == '(') {
                            nesting++;
                        } else if (c == ')') {
                            if (doXrefScan) {
                                break;
                            }
                            nesting--;
                        }
                        if (nesting == 0) {
                            break;
                        }
                        if (c == '\\') {
                            // a backslash after the octal digits starts a new escape
                            escape = false;
                        }
                    } catch (IOException e) {
                        Logger.error(e);
                        throw new ParseException(
                                "Could not read character for octal string in literal string", 0);
                    }
                } else {
                    // Any other escaped character stands for itself, so \\ gives a backslash and
                    // \( gives '('.
                    buffer.write(c);
                }
            } else if (c != '\\') {
                // a backslash starts an escape sequence and is not written
                buffer.write(c);
            }
            // A backslash that is itself escaped does not start a new escape.
            escape = (c == '\\' && !escape);
        }

        bytes = buffer.toByteArray();
        encryption = handler;
        // Parsed strings decode as TEXT, and raw byte strings decode as BYTE.
        encoding = StringEncoding.TEXT;
    }

    /**
     * Construct a PDF string from raw bytes. The text is decoded on demand.
     *
     * @param bytes the string's byte content.
     */
    public PdfLiteralString(byte[] bytes) {
        this.bytes = bytes;
        encoding = StringEncoding.BYTE;
    }


    /**
     * Get the string value as a convenient String.
     *
     * @return The string as converted to a java String, or an empty string if it cannot be decrypted.
     */
    @Override
    @NotNull
    public String getString() {
        if (text != null) {
            return text;
        }

        // The result is cached. A decryption failure caches "", so later calls return "" without
        // retrying.
        try {
            text = encoding.decode(getBytes2());
            return text;
        } catch (PdfFormatException e) {
            Logger.error(e);
            text = "";
            return "";
        }
    }

    /**
     * Get the bytes which make up this string, decrypted if an encryption handler is set.
     */
    @Override
    public byte[] getBytes2() throws PdfFormatException {
        // Decrypts on each call, and the decrypted bytes are not cached.
        if (encryption == null) {
            return bytes;
        }
        try {
            return encryption.decrypt(bytes, getObjectNumber(), getGenerationNumber(), true);
        } catch (Exception e) {
            throw new PdfFormatException("Cannot decrypt value of LiteralString", e);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }

        PdfLiteralString that = (PdfLiteralString) o;


        // Raw bytes are compared first. With encryption set, equal decoded text also counts as
        // equal.
        boolean result = Arrays.equals(this.bytes, that.bytes);
        if (!result && (this.encryption != null || that.encryption != null)
                && that.getString().equals(this.getString())) {
            // with encryption, different bytes may still carry the same text
            result = true;
        }
        return result;
    }

    /**
     * Write the element to an output stream.
     *
     * @param output  The output stream to write to.
     * @param handler The current security handler
     * @throws IOException If an IO error occurs while writing the string.
     */
    @Override
    public void writeTo(@NotNull ByteArrayOutputStream output, EncryptionHandler handler) throws IOException {
        output.write(PdfKeywords.openParenToken);
        try {
            // The bytes are decrypted with this string's own handler and then encrypted with the
            // output handler. The result is escaped for the parentheses form.
            byte[] outBytes = getBytes2();
            if (handler == null) {
                output.write(EncryptionHandler.escape(outBytes));
            } else {
              try {
                  byte[] encryptedBytes = handler.encrypt(outBytes, getObjectNumber(), getGenerationNumber(), true);
                  output.write(EncryptionHandler.escape(encryptedBytes));
              } catch (ParseException | PdfFormatException e) {
                  throw new SignerIOException("Cannot encrypt value of literal string " + "'" + getObjectNumber(), e);
              }
            }
        }
        catch (PdfFormatException e){
            throw new SignerIOException("Error during encoding of literal string!", e);
        }
        output.write(PdfKeywords.closeParenToken);
    }

    @Override
    public String toString() {
        return '(' + getString() + ')';
    }

    @Override
    public PdfLiteralString copy() {
        byte[] copyBytes = new byte[bytes.length];
        System.arraycopy(bytes, 0, copyBytes, 0, copyBytes.length);
        // The copy shares the encryption handler and cached text, so it decodes the same way as
        // the original.
        PdfLiteralString clone = new PdfLiteralString(copyBytes);
        clone.objectNumber = this.objectNumber;
        clone.generationNumber = this.generationNumber;
        clone.encryption = this.encryption;
        clone.encoding = this.encoding;
        clone.text = this.text;
        return clone;
    }
}

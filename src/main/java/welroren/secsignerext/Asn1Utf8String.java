/*
 * Holds a UTF-8 string under universal tag 12 and keeps the Java string, so encoding and display
 * use that string.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An ASN.1 UTF8String; a text value like {@link Asn1Ia5Text}, which the mobile messages read it as.
 */
public class Asn1Utf8String extends Asn1Ia5Text {

    private final String text;

    public Asn1Utf8String(String text) {
        // The superclass receives the same UTF-8 bytes and tag 12, while encode below derives the
        // bytes again from text.
        super(text.getBytes(StandardCharsets.UTF_8), (byte) 12);
        this.text = text;
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        writeTlv(out, 0, 12, text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String toDisplayString(String indent, boolean first) {
        return (first ? indent : "") + text;
    }

    @Override
    public boolean isTextual() {
        return true;
    }

    @Override
    public String toString() {
        return text;
    }
}

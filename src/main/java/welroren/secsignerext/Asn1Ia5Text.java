package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An ASN.1 character string of the one-byte kinds: IA5String (the default), PrintableString,
 * VisibleString, NumericString or TeletexString, kept with its tag.
 */
public class Asn1Ia5Text extends ASN1Object {

    private final byte[] text;

    private final byte tag;

    public Asn1Ia5Text(String text) {
        this(text.getBytes(StandardCharsets.ISO_8859_1), (byte) 0x16);
    }

    /**
     * @param text the characters, one byte each
     * @param tag the universal tag (0x16 IA5String, 0x13 PrintableString, ...)
     */
    public Asn1Ia5Text(byte[] text, byte tag) {
        this.text = text.clone();
        this.tag = tag;
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        writeTlv(out, 0, tag, text);
    }

    @Override
    public String toDisplayString(String indent, boolean first) {
        return (first ? indent : "") + this;
    }

    @Override
    public boolean isTextual() {
        return true;
    }

    @Override
    public String toString() {
        return new String(text, StandardCharsets.ISO_8859_1);
    }
}

/*
 * The single shared ASN.1 NULL value, whose encoding is always tag 5 with length 0 and no content.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The ASN.1 NULL value.
 */
public final class ASN1Null extends ASN1Object {

    public static final ASN1Null INSTANCE = new ASN1Null();

    private ASN1Null() {
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        // Writes the two bytes directly instead of going through writeTlv, because NULL never has
        // content.
        out.write(new byte[] {5, 0});
    }

    @Override
    public String toDisplayString(String indent, boolean first) {
        return (first ? indent : "") + "NULL";
    }
}

/*
 * Models the ASN.1 BOOLEAN through two shared instances, so callers get values from valueOf and
 * cannot construct new ones. encode writes universal tag 1 with a single content octet.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An ASN.1 BOOLEAN.
 */
public final class ASN1Boolean extends ASN1Object {

    private static final ASN1Boolean TRUE = new ASN1Boolean(true);

    private static final ASN1Boolean FALSE = new ASN1Boolean(false);

    private final boolean value;

    private ASN1Boolean(boolean value) {
        this.value = value;
    }

    public static ASN1Boolean valueOf(boolean value) {
        return value ? TRUE : FALSE;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        // DER encodes TRUE as 0xff and FALSE as 0x00, so the results are 01 01 ff and 01 01 00.
        writeTlv(out, 0, 1, new byte[] {(byte) (value ? 0xff : 0)});
    }

    @Override
    public String toDisplayString(String indent, boolean first) {
        return (first ? indent : "") + value;
    }
}

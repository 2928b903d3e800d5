/*
 * Wraps a BigInteger as an ASN.1 INTEGER and writes it under universal tag 2.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * An ASN.1 INTEGER.
 */
public class ASN1Integer extends ASN1Object {

    private final BigInteger value;

    public ASN1Integer(BigInteger value) {
        this.value = value;
    }

    public BigInteger getValue() {
        return value;
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        // toByteArray gives the minimal two's-complement bytes that DER requires. For example, 128
        // becomes 00 80, so the encoding is 02 02 00 80.
        writeTlv(out, 0, 2, value.toByteArray());
    }

    @Override
    public String toDisplayString(String indent, boolean first) {
        return (first ? indent : "") + value;
    }
}

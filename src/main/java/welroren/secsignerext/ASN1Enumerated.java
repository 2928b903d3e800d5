package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * An ASN.1 ENUMERATED value; an INTEGER with its own tag, so it can be read as an {@link ASN1Integer}.
 */
public class ASN1Enumerated extends ASN1Integer {

    private final BigInteger value;

    public ASN1Enumerated(BigInteger value) {
        super(value);
        this.value = value;
    }

    public ASN1Enumerated(long value) {
        this(BigInteger.valueOf(value));
    }

    public BigInteger getValue() {
        return value;
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        writeTlv(out, 0, 10, value.toByteArray());
    }

    @Override
    public String toDisplayString(String indent, boolean first) {
        return (first ? indent : "") + value;
    }
}

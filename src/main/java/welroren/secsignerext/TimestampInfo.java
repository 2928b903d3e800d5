/*
 * Wraps a decoded ASN.1 SEQUENCE of two or three INTEGERs: seconds, microseconds and an optional
 * signature. Encoding and both lengths are delegated to the wrapped sequence, so the output
 * matches the input. The parsed numbers are used only for display.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

public class TimestampInfo extends ASN1Object implements ASN1Encodable {

    private ASN1Sequence sequence;

    private BigInteger seconds;

    private BigInteger microseconds;

    private BigInteger signature;

    public TimestampInfo(final ASN1Sequence sequence) {
        super();

        this.sequence = sequence;
        this.seconds = ((ASN1Integer) sequence.get(0)).getValue();
        this.microseconds = ((ASN1Integer) sequence.get(1)).getValue();

        // A third element is optional; if it is absent, the signature stays null and is not
        // printed.
        if (sequence.size() > 2) {
            this.signature = ((ASN1Integer) sequence.get(2)).getValue();
        }
    }

    @Override
    public void encode(final OutputStream s) throws IOException {
        // Writes the stored sequence unchanged, so edits to the parsed fields could never reach
        // the encoding.
        sequence.encode(s);
    }

    @Override
    public long getContentLength() {
        return sequence.getContentLength();
    }

    @Override
    public long getEncodedLength() {
        return sequence.getEncodedLength();
    }

    @Override
    public String toDisplayString(final String indent, boolean needIndentation) {
        final StringBuilder result = new StringBuilder();

        final String indent2 = indent + "    ";

        if (needIndentation) {
            result.append(indent);
        }
        result.append('{').append('\n');
        // Values are printed in base 10, so seconds 1 and microseconds 500 show as "seconds = 1"
        // and "microseconds = 500".
        result.append(indent2).append("seconds = ").append(this.seconds.toString(10)).append('\n');
        result.append(indent2).append("microseconds = ").append(this.microseconds.toString(10)).append('\n');

        if (null != this.signature) {
            result.append(indent2).append("sign = ").append(this.signature.toString(10)).append('\n');
        }
        result.append(indent).append('}');

        return result.toString();
    }
}

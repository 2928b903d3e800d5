/*
 * Holds the bytes of an OCTET STRING. It copies the array on the way in and on every way out, so
 * later changes by a caller do not reach the stored octets. encode writes them under universal tag
 * 4.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HexFormat;

/**
 * An ASN.1 OCTET STRING.
 */
public class ASN1OctetString extends ASN1Object {

    private final byte[] octets;

    public ASN1OctetString(byte[] octets) {
        this.octets = octets.clone();
    }

    public byte[] getOctets() throws IOException {
        return octets.clone();
    }

    /**
     * Returns the octets directly instead of encoding the value and then stripping the header, as
     * the base method would.
     */
    @Override
    public byte[] getContentBytes() {
        return octets.clone();
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        writeTlv(out, 0, 4, octets);
    }

    @Override
    public String toDisplayString(String indent, boolean first) {
        return (first ? indent : "") + HexFormat.of().formatHex(octets);
    }
}

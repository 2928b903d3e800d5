package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HexFormat;

/**
 * An ASN.1 BIT STRING. Bit 0 is the most significant bit of the first byte.
 */
public class ASN1BitString extends ASN1Object {

    private final byte unusedBits;

    private final byte[] bits;

    /**
     * @param unusedBits the number of unused bits in the last byte
     * @param bits the bits
     */
    public ASN1BitString(byte unusedBits, byte[] bits) {
        this.unusedBits = unusedBits;
        this.bits = bits.clone();
    }

    /**
     * @param content the content octets: the number of unused bits, then the bits
     */
    public ASN1BitString(byte[] content) {
        this.unusedBits = content[0];
        this.bits = java.util.Arrays.copyOfRange(content, 1, content.length);
    }

    public byte getUnusedBits() {
        return unusedBits;
    }

    /** Returns the bits without the unused-bits octet. */
    public byte[] getBytes() {
        return bits.clone();
    }

    public boolean isBitSet(int bit) {
        int index = bit / 8;
        return index < bits.length && (bits[index] & (0x80 >> (bit % 8))) != 0;
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        byte[] content = new byte[bits.length + 1];
        content[0] = unusedBits;
        System.arraycopy(bits, 0, content, 1, bits.length);
        writeTlv(out, 0, 3, content);
    }

    @Override
    public String toDisplayString(String indent, boolean first) {
        return (first ? indent : "") + unusedBits + ":" + HexFormat.of().formatHex(bits);
    }
}

/*
 * Builds a SEQUENCE or SET as an ordered, mutable list of child values. encode takes each child's
 * full DER encoding, sorts the encodings for a SET, joins them, and wraps the result in one
 * constructed TLV. toDisplayString walks the children recursively and indents each level by two
 * more spaces.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An ASN.1 SEQUENCE or SET of values.
 */
public class ASN1Sequence extends ASN1Object {

    private final boolean sequence;

    /**
     * Children stay in insertion order. add, insert and set change the list in place, and a bad
     * index raises the ArrayList's IndexOutOfBoundsException.
     */
    private final List<ASN1Object> items = new ArrayList<>();

    /**
     * @param sequence true for a SEQUENCE, false for a SET
     */
    public ASN1Sequence(boolean sequence) {
        this.sequence = sequence;
    }

    /** Returns true for a SEQUENCE, false for a SET. */
    public boolean isSequence() {
        return sequence;
    }

    public void add(ASN1Object item) {
        items.add(item);
    }

    public void insert(ASN1Object item, int index) {
        items.add(index, item);
    }

    public void set(ASN1Object item, int index) {
        items.set(index, item);
    }

    public ASN1Object get(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        byte[][] parts = new byte[items.size()][];
        for (int i = 0; i < parts.length; i++) {
            // Each child is encoded completely first, because the parent's length octets need the
            // total content length before anything is written.
            parts[i] = items.get(i).getEncoded();
        }
        if (!sequence) {
            // DER orders the elements of a SET by their encodings
            Arrays.sort(parts, Arrays::compareUnsigned);
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.write(part);
        }
        // Identifier bits 0x20 mark the value as constructed, so tag 0x10 gives 0x30 for a
        // SEQUENCE and 0x11 gives 0x31 for a SET.
        writeTlv(out, 0x20, sequence ? 0x10 : 0x11, content.toByteArray());
    }

    @Override
    public String toDisplayString(String indent, boolean first) throws ParseException {
        StringBuilder sb = new StringBuilder(first ? indent : "").append(sequence ? "SEQUENCE {\n" : "SET {\n");
        for (ASN1Object item : items) {
            // Each child starts on its own line with the deeper indent. The closing brace returns
            // to this level's indent.
            sb.append(item.toDisplayString(indent + "  ", true)).append('\n');
        }
        return sb.append(indent).append('}').toString();
    }
}

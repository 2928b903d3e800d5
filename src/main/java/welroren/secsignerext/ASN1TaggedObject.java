package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * A context-specific tagged ASN.1 value, explicitly or implicitly tagged. A value built here is
 * encoded when the tagged object is, so a SEQUENCE may be filled after it has been tagged.
 */
public class ASN1TaggedObject extends ASN1Object {

    private final int tagNo;

    /** Whether a decoded value is constructed; a built value tells it from its own encoding. */
    private final boolean constructed;

    /** The content octets of a decoded value; null when built here. */
    private final byte[] content;

    /** The tagged value when built here; null when decoded. */
    private final ASN1Object object;

    private final boolean explicit;

    /**
     * @param object the tagged value
     * @param tagNo the context tag number
     * @param implicit true to replace the value's identifier by the tag, false to wrap the value's
     *                 encoding (explicit tagging)
     */
    public ASN1TaggedObject(ASN1Object object, int tagNo, boolean implicit) {
        this.object = object;
        this.tagNo = tagNo;
        this.explicit = !implicit;
        this.constructed = explicit;
        this.content = null;
    }

    ASN1TaggedObject(int tagNo, boolean constructed, byte[] content) {
        this.tagNo = tagNo;
        this.constructed = constructed;
        this.content = content;
        this.object = null;
        this.explicit = constructed;
    }

    public int getTagNo() {
        return tagNo;
    }

    /** Whether the encoding is constructed: explicit tagging, or an implicitly tagged constructed value. */
    private boolean isConstructed() {
        if (object == null || explicit) {
            return constructed;
        }
        return (object.getEncoded()[0] & 0x20) != 0;
    }

    /** Returns the explicitly tagged value. */
    public ASN1Object getObject() throws ParseException {
        if (object != null && explicit) {
            return object;
        }
        return AsnReader.read(getContentBytes());
    }

    /**
     * Returns the implicitly tagged value read as the given universal type.
     *
     * @param universalTag the universal tag number of the value (4 OCTET STRING, 16 SEQUENCE, ...)
     */
    public ASN1Object getObject(int universalTag) throws ParseException {
        if (object != null && !explicit) {
            return object;
        }
        return AsnReader.create(universalTag, isConstructed(), getContentBytes());
    }

    @Override
    public byte[] getContentBytes() {
        if (object == null) {
            return content.clone();
        }
        return explicit ? object.getEncoded() : object.getContentBytes();
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        writeTlv(out, isConstructed() ? 0xa0 : 0x80, tagNo, getContentBytes());
    }

    @Override
    public String toDisplayString(String indent, boolean first) throws ParseException {
        String head = (first ? indent : "") + "[" + tagNo + "] ";
        if (isConstructed()) {
            try {
                return head + getObject().toDisplayString(indent + "  ", false);
            } catch (ParseException e) {
                // content is not one explicit value
            }
        }
        return head + java.util.HexFormat.of().formatHex(getContentBytes());
    }
}

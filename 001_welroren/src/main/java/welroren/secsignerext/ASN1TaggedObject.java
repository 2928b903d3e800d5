package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * A context-specific tagged ASN.1 value, explicitly or implicitly tagged.
 */
public class ASN1TaggedObject extends ASN1Object {

    private final int tagNo;

    private final boolean constructed;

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
        byte[] der = object.getEncoded();
        if (explicit) {
            constructed = true;
            content = der;
        } else {
            constructed = (der[0] & 0x20) != 0;
            content = object.getContentBytes();
        }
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

    /** Returns the explicitly tagged value. */
    public ASN1Object getObject() throws ParseException {
        if (object != null && explicit) {
            return object;
        }
        return AsnReader.read(content);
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
        return AsnReader.create(universalTag, constructed, content);
    }

    @Override
    public byte[] getContentBytes() {
        return content.clone();
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        writeTlv(out, constructed ? 0xa0 : 0x80, tagNo, content);
    }

    @Override
    public String toDisplayString(String indent, boolean first) throws ParseException {
        String head = (first ? indent : "") + "[" + tagNo + "] ";
        if (constructed) {
            try {
                return head + getObject().toDisplayString(indent + "  ", false);
            } catch (ParseException e) {
                // content is not one explicit value
            }
        }
        return head + java.util.HexFormat.of().formatHex(content);
    }
}

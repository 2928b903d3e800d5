/*
 * Parses a DER sequence holding an optional tagged admission authority, an optional tagged naming
 * authority and an untagged sequence of profession entries, and keeps each parsed part in its own
 * field. The source sequence is kept as well, and every encoding method forwards to it, so the
 * parsed fields never feed back into the encoded bytes. toDisplayString renders the fields as an
 * indented brace block.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class Admissions2 extends ASN1Object implements ASN1Encodable
{
    /**
     * The underlying ASN1 sequence from which the object was created. Used when
     * exporting it again using {@link #writeTo(OutputStream)}.
     */
    private ASN1Sequence sequence;

    /**
     * The authority which has assessed and recorded the role and profession, if present.
     */
    private GeneralName admissionAuthority;

    /**
     * Used for naming professions.
     */
    private NamingAuthorityExtension namingAuthority;

    private Admissions[] professionInfos;

    /**
     * All parsing happens here. Tags 0 and 1 may appear in any order, and any other tag ends with
     * a ParseException at offset 0.
     */
    public Admissions2(ASN1Sequence sequence) throws ParseException {
        this.sequence = sequence;
        
        for (int i = 0; i < sequence.size(); i++) {
            ASN1Object item = sequence.get(i);

            if (item instanceof ASN1TaggedObject) {
                ASN1TaggedObject tagged = (ASN1TaggedObject) item;
                ASN1Object taggedObject = tagged.getObject();

                // When the tagged content comes back as an object identifier, it is fetched again
                // through getObject(16) before the tag is dispatched.
                if (taggedObject instanceof ObjectIdentifier) {
                    taggedObject = tagged.getObject(16);
                }

                int tagNo = tagged.getTagNo();

                switch (tagNo) {
                case 0:
                    // The cast requires the tag 0 content to be a tagged object itself; anything
                    // else raises a ClassCastException.
                    admissionAuthority = new GeneralName((ASN1TaggedObject) taggedObject);
                    break;

                case 1:
                    namingAuthority = new NamingAuthorityExtension((ASN1Sequence) taggedObject);
                    break;

                default:
                    throw new ParseException("Admissions unknown tag: " + tagNo, 0);
                }

            } else {
                // the professions part, tagged as SEQUENCE
                List<Admissions> professionList = new ArrayList<Admissions>();
                // Each untagged item replaces professionInfos, so with several such items only the
                // last one is kept, and with none the field stays null.
                ASN1Sequence professionSequence = (ASN1Sequence) item;

                for (int j = 0; j < professionSequence.size(); j++) {
                    professionList.add(new Admissions(
                            (ASN1Sequence) professionSequence.get(j)));
                }

                professionInfos = professionList.toArray(new Admissions[0]);
            }
        }
    }

    /**
     * Get the list of entries in this object.
     * 
     * @return the entries
     */
    public Admissions[] getProfessionInfos() {
        return professionInfos;
    }

    @Override
    public byte[] getEncoded() {
        return sequence.getEncoded();
    }

    @Override
    public void encode(OutputStream stream) throws IOException {
        sequence.encode(stream);
    }

    @Override
    public long getEncodedLength() {
        return sequence.getEncodedLength();
    }

    @Override
    public long getContentLength() {
        return sequence.getContentLength();
    }

    @Override
    public String toDisplayString(String indent, boolean doIndentFirst) throws ParseException
    {
        String level1Indent = indent + "    ";
        String level2Indent = indent + "        ";

        StringBuilder buffer = new StringBuilder();
        if (doIndentFirst) { buffer.append(indent); }
        buffer.append("{\n");

        if (null != admissionAuthority) {
            buffer.append(level1Indent + "admissionAuthority = \n");
            buffer.append(admissionAuthority.toDisplayString(level1Indent, true) + "\n");
        }

        if (null != namingAuthority) {
            buffer.append(level1Indent + "namingAuthority = \n");
            buffer.append(namingAuthority.toDisplayString(level1Indent, true) + "\n");
        }

        // With two or more entries, they are wrapped in an extra pair of braces at level2Indent,
        // eight blanks past indent. With exactly one, it sits at level1Indent without braces.
        boolean extraLevel = (professionInfos.length > 1); // use extra space when more than one
        buffer.append(level1Indent + "professionInfos = \n");

        if (extraLevel) { buffer.append(level1Indent + "{\n"); }

        for (Admissions adm: professionInfos) {
            buffer.append(adm.toDisplayString((extraLevel ? level2Indent : level1Indent), true) + "\n");
        }

        if (extraLevel) { buffer.append(level1Indent + "}\n"); }

        // The closing brace has no trailing newline, so the caller decides what follows it.
        buffer.append(indent + '}');

        return (buffer.toString());
    }
}

package welroren.secsignerext;

import java.text.ParseException;

/**
 * A certificate request extension naming a list of names under a label and value:
 * SEQUENCE { label UTF8String OPTIONAL, value UTF8String OPTIONAL, SEQUENCE OF name }. A name is
 * written as UTF8String unless its ready DER encoding is given; a null label or value is left out.
 */
public class NameListExtension extends CertificateExtension {

    /**
     * @param names the names of the list, or null for none
     * @param nameEncodings DER encodings to use instead of the names (by index), or null
     * @param nameLabel the label of the list, or null
     * @param nameValue the value the label names, or null
     */
    public NameListExtension(String[] names, byte[][] nameEncodings, String nameLabel, String nameValue) {
        this.oid = ObjectIdentifier.of(ObjectIdentifier.NAME_ATTRIBUTES);
        ASN1Sequence list = new ASN1Sequence(true);
        try {
            for (int i = 0; names != null && i < names.length; i++) {
                list.add(nameEncodings != null && nameEncodings[i] != null
                        ? AsnReader.read(nameEncodings[i]) : new Asn1Utf8String(names[i]));
            }
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid name encoding: " + e.getMessage(), e);
        }
        ASN1Sequence seq = new ASN1Sequence(true);
        if (nameLabel != null) {
            seq.add(new Asn1Utf8String(nameLabel));
        }
        if (nameValue != null) {
            seq.add(new Asn1Utf8String(nameValue));
        }
        seq.add(list);
        this.value = seq;
    }

    @Override
    public String toDisplayString(String indent, boolean first) throws ParseException {
        return value.toDisplayString(indent, first);
    }
}

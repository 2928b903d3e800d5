package welroren.secsignerext;

import java.text.ParseException;

/**
 * A certificate request extension naming a list of names under a label and value:
 * SEQUENCE { label UTF8String, value UTF8String, SEQUENCE OF name }. A name is written as UTF8String
 * unless its ready DER encoding is given.
 */
public class NameListExtension extends CertificateExtension {

    /**
     * @param names the names of the list
     * @param nameEncodings DER encodings to use instead of the names (by index), or null
     * @param nameLabel the label of the list
     * @param nameValue the value the label names
     */
    public NameListExtension(String[] names, byte[][] nameEncodings, String nameLabel, String nameValue) {
        this.oid = ObjectIdentifier.of(ObjectIdentifier.NAME_ATTRIBUTES);
        ASN1Sequence list = new ASN1Sequence(true);
        try {
            for (int i = 0; i < names.length; i++) {
                list.add(nameEncodings != null && nameEncodings[i] != null
                        ? AsnReader.read(nameEncodings[i]) : new Asn1Utf8String(names[i]));
            }
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid name encoding: " + e.getMessage(), e);
        }
        ASN1Sequence seq = new ASN1Sequence(true);
        seq.add(new Asn1Utf8String(nameLabel));
        seq.add(new Asn1Utf8String(nameValue));
        seq.add(list);
        this.value = seq;
    }

    @Override
    public String toDisplayString(String indent, boolean first) throws ParseException {
        return value.toDisplayString(indent, first);
    }
}

/*
 * Carries one version string as a UTF-8 string, read from and written to the same position after
 * the VersionedMessage parent's required fields.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1Sequence;
import welroren.secsignerext.Asn1Utf8String;

/**
 * Version number message.
 *
 */
public class VersionNumber extends VersionedMessage {

    /*
     * VersionNumber ::= SEQUENCE {
     * versionNumber UTF8String
     * ...
     * }
     */

    /** Version number */
    private String versionNumber;

    public VersionNumber(int type, int version) {
        super(type, version);
    }

    @Override
    public int parseFields(ASN1Sequence seq) throws ParseException {
        int next = super.parseFields(seq);
        int i = next;

        // versionNumber
        ASN1Object object = seq.get(i++);
        // Any element type other than a UTF-8 string aborts parsing with a ParseException at
        // offset 0.
        if (object instanceof Asn1Utf8String) {
            versionNumber = object.toString();
        } else {
            throw new ParseException("Parameter 'versionNumber' is not of type ASNUTF8String", 0);
        }

        // The returned index tells the caller where the elements after the version string begin.
        return i;
    }

    @Override
    public void writeFields(ASN1Sequence seq) throws ParseException {
        super.writeFields(seq);
        seq.add(new Asn1Utf8String(versionNumber));
    }

}

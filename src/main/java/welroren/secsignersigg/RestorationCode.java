/*
 * Carries a restoration code as one UTF-8 string, read after the parent's required fields and
 * written back in that same position.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1Sequence;
import welroren.secsignerext.Asn1Utf8String;

/**
 * Message carrying a restoration code.
 *
 */
public class RestorationCode extends ExtendedMessage {

    /*
     * RestorationCode ::= SEQUENCE {
     * restorationCode UTF8String,
     * ...
     * }
     */

    /* Restoration Code */
    private String restorationCode;

    public RestorationCode(int type, String restorationCode) {
        super(type);
        // The type argument reaches the parent constructor but is then replaced by 43.
        setType(43);
        this.restorationCode = restorationCode;
    }

    @Override
    public int parseFields(ASN1Sequence seq) throws ParseException {
        int next = super.parseFields(seq);
        int i = next;
        ASN1Object object = seq.get(i++);

        // Any element type other than a UTF-8 string aborts parsing, and the code field keeps its
        // prior value.
        if (object instanceof Asn1Utf8String) {
            restorationCode = object.toString();
        } else {
            throw new ParseException("Parameter 'restorationCode' is not of type ASNUTF8String", 0);
        }

        return i;
    }

    @Override
    public void writeFields(ASN1Sequence seq) throws ParseException {
        super.writeFields(seq);

        seq.add(new Asn1Utf8String(restorationCode));
    }

}

/*
 * Wraps a single language code as one UTF-8 string, read from and written to the same position
 * after the SimpleMessage parent's required fields.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1Sequence;
import welroren.secsignerext.Asn1Utf8String;

/**
 * Message carrying a locale language code.
 *
 */
public class LocaleLanguage extends SimpleMessage {

    /*
     * LocaleLanguage ::= SEQUENCE {
     * localeLanguageCode UTF8String
     * ...
     * }
     */

    /** Language code */
    protected String localeLanguageCode;

    public LocaleLanguage(int type, int version) {
        super(type, version);
    }

    @Override
    public int parseFields(ASN1Sequence seq) throws ParseException {
        int next = super.parseFields(seq);
        int i = next;

        // localeLanguageCode
        ASN1Object object = seq.get(i++);
        // Only a UTF-8 string is accepted, and its text is taken through toString. Any other type
        // aborts parsing.
        if (object instanceof Asn1Utf8String) {
            localeLanguageCode = object.toString();
        } else {
            throw new ParseException("Parameter 'localeLanguageCode' is not of type ASNUTF8String", 0);
        }

        // The returned index tells the caller where the elements after the language code begin.
        return i;
    }

    @Override
    public void writeFields(ASN1Sequence seq) throws ParseException {
        super.writeFields(seq);
        seq.add(new Asn1Utf8String(localeLanguageCode));
    }

}

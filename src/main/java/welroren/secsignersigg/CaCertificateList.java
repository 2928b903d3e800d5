/*
 * Carries a list of CA certificates as raw byte arrays in a message body. parseFields reads them
 * from one nested sequence of octet strings placed after the parent's required fields. writeFields
 * appends such a sequence in that same position, so parsing and writing stay symmetric.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1OctetString;
import welroren.secsignerext.ASN1Sequence;

/**
 * List of CA certificates.
 *
 */
public class CaCertificateList extends ExtendedMessage {

    /*
     * CACertificateList ::= SEQUENCE {
     * caList SEQUENCE OF OCTET STRING,
     * ...
     * }
     */

    /** caList [required] */
    private byte[][] caList;

    public CaCertificateList(int type, byte[][] caList) {
        super(type);
        // The type handed to the parent constructor is then replaced by 57.
        setType(57);
        this.caList = caList;
    }

    @Override
    public int parseFields(ASN1Sequence seq) throws ParseException {
        int next = super.parseFields(seq);
        int i = next;

        try {
            // caList [required]
            ASN1Object object = seq.get(i++);
            if (object instanceof ASN1Sequence) {
                ASN1Sequence caCertSeq = (ASN1Sequence) object;
                caList = new byte[caCertSeq.size()][];
                for (int j = 0; j < caList.length; j++) {
                    caList[j] = ((ASN1OctetString) caCertSeq.get(j)).getOctets();
                }
            } else {
                throw new ParseException("Parameter 'caList' is not of type ASNSequenceOrSet", 0);
            }
        } catch (Exception e) {
            // Any failure inside is rethrown as one ParseException at offset 0, including an
            // element that fails the cast to an octet string and the type error above.
            throw new ParseException("Could not decode required parameter: " + e.getMessage(), 0);
        }

        return i;
    }

    @Override
    public void writeFields(ASN1Sequence seq) throws ParseException {
        super.writeFields(seq);

        ASN1Sequence caCertSeq = new ASN1Sequence(true);
        for (byte[] caCertificate : caList) {
            caCertSeq.add(new ASN1OctetString(caCertificate));
        }
        seq.add(caCertSeq);
    }

}

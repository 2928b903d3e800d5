/*
 * Encodes and decodes a response body holding an integer result code and, optionally, an encrypted
 * share as raw bytes. Parsing reads the code, then treats the next element, if one exists, as the
 * share. Writing emits the code and adds the share only when it is non-null, so a null share
 * round-trips as absent.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import welroren.secsignerext.ASN1Integer;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1OctetString;
import welroren.secsignerext.ASN1Sequence;

/**
 * Response carrying a result code and possibly an encrypted share.
 *
 */
public class EncryptedShareResponse extends ProtocolMessage {

    /*
     * EncryptedShareResponse ::= SEQUENCE {
     * resultCode INTEGER,
     * encryptedShare OCTET STRING OPTIONAL,
     * ...
     * }
     */

    /** Result code of the operation [required] */
    private int resultCode;

    /** Encrypted share [optional] */
    private byte[] encryptedShare;

    public EncryptedShareResponse(int resultCode, byte[] encryptedShare) {
        // Type 1001 and version 1 are fixed here rather than passed in.
        super(1001, 1);
        this.resultCode = resultCode;
        this.encryptedShare = encryptedShare;
    }

    @Override
    public int parseFields(ASN1Sequence seq) throws ParseException {
        int next = super.parseFields(seq);
        int i = next;

        // resultCode [required]
        ASN1Object object = seq.get(i++);
        if (object instanceof ASN1Integer) {
            // intValue keeps only the low 32 bits, so a code outside int range wraps.
            resultCode = ((ASN1Integer) object).getValue().intValue();
            // Any element after the code is taken as the share. An element of another type,
            // including a tagged optional field, fails below instead of reaching parseOptionals.
            if (i < seq.size()) {
                // encryptedShare [optional]
                object = seq.get(i++);
                if (object instanceof ASN1OctetString) {
                    try {
                        encryptedShare = ((ASN1OctetString) object).getOctets();
                    } catch (IOException e) {
                        throw new ParseException("Could not decode parameter 'encryptedShare' due to: " + e.getMessage(), 0);
                    }
                } else {
                    throw new ParseException("Parameter 'encryptedShare' is not of type ASNOctetString", 0);
                }
            }
        } else {
            throw new ParseException("Parameter 'resultCode' is not of type ASNInteger", 0);
        }

        return i;
    }

    @Override
    public void writeFields(ASN1Sequence seq) throws ParseException {
        super.writeFields(seq);
        seq.add(new ASN1Integer(BigInteger.valueOf(resultCode)));

        if (encryptedShare != null) {
            seq.add(new ASN1OctetString(encryptedShare));
        }
    }

}

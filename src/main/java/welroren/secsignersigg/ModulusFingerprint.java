/*
 * Carries one modulus fingerprint as raw bytes, read as the first element after the parent's
 * required fields and written back in that same place.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1OctetString;
import welroren.secsignerext.ASN1Sequence;

/**
 * Message carrying a modulus fingerprint.
 *
 */
public class ModulusFingerprint extends ProtocolMessage {

    /*
     * ModFingerprint ::= SEQUENCE {
     * modFingerprint OCTET STRING
     * ...
     * }
     */

    /** Fingerprint of the modulus [required] */
    private byte[] modulusFingerprint;

    public ModulusFingerprint(int type, int version) {
        super(type, version);
    }

    @Override
    public int parseFields(ASN1Sequence seq) throws ParseException {
        int next = super.parseFields(seq);
        int i = next;

        // modulusFingerprint [required]
        ASN1Object object = seq.get(i++);
        // Any other element type is rejected, leaving the field unset.
        if (object instanceof ASN1OctetString) {
            try {
                // A decoding failure of the octet string surfaces as IOException and is turned
                // into a ParseException at offset 0.
                modulusFingerprint = ((ASN1OctetString) object).getOctets();
            } catch (IOException e) {
                throw new ParseException("Could not get the modulus fingerprint from the message: " + e.getMessage(), 0);
            }
        } else {
            throw new ParseException("Parameter 'modFingerprint' is not of type ASNOctetString", 0);
        }

        return i;
    }

    @Override
    public void writeFields(ASN1Sequence seq) throws ParseException {
        super.writeFields(seq);
        seq.add(new ASN1OctetString(modulusFingerprint));
    }

    /**
     * Returns the stored array itself, so changes made by a caller alter what writeFields later
     * encodes.
     */
    public byte[] getModulusFingerprint() {
        return modulusFingerprint;
    }
}

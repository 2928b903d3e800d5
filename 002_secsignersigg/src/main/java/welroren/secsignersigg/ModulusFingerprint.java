package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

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
    public int parseFields(Asn1Sequence seq) throws ParseException {
        // The parent's required fields come first. The fingerprint is read at the index the parent
        // returns, so this class never assumes a fixed position.
        int next = super.parseFields(seq);
        int i = next;

        // modulusFingerprint [required]
        Asn1Object object = seq.get(i++);
        if (object instanceof Asn1OctetString) {
            try {
                // A decoding IOException is rethrown as ParseException, so callers handle one
                // failure type.
                modulusFingerprint = ((Asn1OctetString) object).getValue();
            } catch (IOException e) {
                throw new ParseException("Could not get the modulus fingerprint from the message: " + e.getMessage(), 0);
            }
        } else {
            throw new ParseException("Parameter 'modFingerprint' is not of type ASNOctetString", 0);
        }

        // One past the fingerprint. Anything after it is treated as tagged optionals.
        return i;
    }

    @Override
    public void writeFields(Asn1Sequence seq) throws ParseException {
        super.writeFields(seq);
        seq.add(new Asn1OctetString(modulusFingerprint));
    }

    public byte[] getModulusFingerprint() {
        return modulusFingerprint;
    }
}

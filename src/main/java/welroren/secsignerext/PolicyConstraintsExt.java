package welroren.secsignerext;

import java.text.ParseException;

/**
 * Represents an extension holding a sequence of policy entries, each made of an OID and optional qualifiers.
 * <p>
 * The flag is set if one of the entries carries the any-policy OID.
 *
 */
public class PolicyConstraintsExt extends CertificateExtension {

    // Backup of the Encoded sequence
    private ASN1Sequence encodedSequence;
    private boolean flag;

    /**
     * Each element must be a SEQUENCE starting with an OID. An optional second element must be a
     * SEQUENCE of SEQUENCEs, otherwise a ClassCastException results.
     */
    public PolicyConstraintsExt(ObjectIdentifier oid, boolean critical, ASN1Object seq_encodedValue) {
        super();
        this.oid = oid;
        this.critical = critical;
        this.value = seq_encodedValue;
        encodedSequence = (ASN1Sequence) value;

        for (int i = 0; i < encodedSequence.size(); i++) {
            ASN1Sequence totaltmp = (ASN1Sequence) encodedSequence.get(i);
            ObjectIdentifier someOid = (ObjectIdentifier) totaltmp.get(0);
            // Or-ed, so one any-policy entry anywhere sets the flag and later entries cannot clear
            // it.
            flag |= someOid.matches(ObjectIdentifier.ANY_POLICY);
            if (totaltmp.size() > 1) {
                ASN1Sequence totaltmp2 = (ASN1Sequence) totaltmp.get(1);

                for (int j = 0; j < totaltmp2.size(); j++) {
                    ASN1Sequence totaltmp3 = (ASN1Sequence) totaltmp2.get(j);
                    totaltmp3.get(0);
                }
            }
        }
    }

    public boolean isFlagSet() {
        return this.flag;
    }


    @Override
    public String toDisplayString(final String indent, boolean needIndentation) throws ParseException {
        // Prints the raw sequence, not the flag.
        return encodedSequence.toDisplayString(indent, needIndentation);
    }
}

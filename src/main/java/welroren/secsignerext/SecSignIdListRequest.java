/*
 * Base response listing SecSignIDs with optional labels, fixed at major version 64. Each ID
 * becomes an inner sequence of one or two texts, and the parser recovers the label by checking
 * whether an entry has two elements.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class SecSignIdListRequest extends BaseResponse {

    private String[] secSignIds;
    private String[] secSignIdLabels;

    public SecSignIdListRequest(int secSignIdErrorCode, String[] secSignIds, String[] secSignIdLabels) {
        super(secSignIdErrorCode);
        setMajorVersion(64);
        this.secSignIds = secSignIds;
        this.secSignIdLabels = secSignIdLabels;
    }

    @Override public void writeRequiredParams(ASN1Sequence sequence) throws ParseException {
        super.writeRequiredParams(sequence);
        ASN1Sequence secSignIdsSeq = new ASN1Sequence(true);
        // A null or empty ID array still produces an empty outer sequence, so the element count
        // stays fixed. When IDs exist, secSignIdLabels is indexed alongside them and needs at
        // least as many entries.
        if (null != secSignIds && secSignIds.length > 0) {
            for (int i = 0; i < secSignIds.length ; i++) {
                ASN1Sequence secSignIdSeq = new ASN1Sequence(true);
                Asn1Ia5Text asnSecSignId = new Asn1Ia5Text(secSignIds[i]);
                secSignIdSeq.add(asnSecSignId);
                if (secSignIdLabels[i] != null) {
                    asnSecSignId = new Asn1Ia5Text(secSignIdLabels[i]);
                    secSignIdSeq.add(asnSecSignId);
                }
                secSignIdsSeq.add(secSignIdSeq);
            }
        }
        sequence.add(secSignIdsSeq);
    }

    @Override public int parseRequiredParams(ASN1Sequence sequence) throws ParseException {
        int i = super.parseRequiredParams(sequence);
        ASN1Object asn1Parameter = sequence.get(i++);
        if (!(asn1Parameter instanceof ASN1Sequence))
            throw new ParseException("Parameter 'secSignIdsSeq' is not of type ASNSequenceOrSet", 0);
        secSignIds = new String[((ASN1Sequence)asn1Parameter).size()];
        secSignIdLabels = new String[((ASN1Sequence)asn1Parameter).size()];
        // Example: entries [a] and [b, L] give secSignIds {a, b} and secSignIdLabels {null, L}; a
        // null label on the writing side comes back as null.
        for (int j = 0; j < ((ASN1Sequence)asn1Parameter).size(); j++) {
            ASN1Sequence secSignIdsSeq = (ASN1Sequence)((ASN1Sequence)asn1Parameter).get(j);
            secSignIds[j] = secSignIdsSeq.get(0).toString();
            if (secSignIdsSeq.size() == 2)
                secSignIdLabels[j] = secSignIdsSeq.get(1).toString();
        }
        return i;
    }
}

/*
 * Optional list of claim strings after the VersionedMessage fields. Parsing fills it only when an
 * element remains, and writing emits it only when the list is set, so an absent list stays absent
 * through a round trip.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class ClaimsList extends VersionedMessage {

	private List<String> claims;

	public ClaimsList(int cid, int sid) {
		super(cid, sid);
	}

	@Override
	public int parseRequiredParams(ASN1Sequence seq) throws ParseException {
		int pos = super.parseRequiredParams(seq);
		//claims are optional
		if(pos < seq.size()){
			ASN1Object claimListObj = seq.get(pos++);
			if(claimListObj instanceof ASN1Sequence){
				ASN1Sequence claimListSeq = (ASN1Sequence)claimListObj;
				this.claims = new ArrayList<String>(claimListSeq.size());
				for (int i=0; i < claimListSeq.size(); ++i) {
					// Each element is stored through toString with no type check, while writing
					// always produces IA5 text.
					this.claims.add(claimListSeq.get(i).toString());
				}
			}
			else
				throw new ParseException("Parameter 'claims' is not of type ASNSequenceOrSet", 0); 
		}
		return pos;
	}

	@Override
	public void writeRequiredParams(ASN1Sequence seq) throws ParseException {
		super.writeRequiredParams(seq);
		// An empty but non-null list still writes an empty nested sequence, and that parses back
		// as an empty list, not as null.
		if(null != this.claims){
			ASN1Sequence claimListSeq = new ASN1Sequence(true);
			for (String claim : this.claims) {
				claimListSeq.add(new Asn1Ia5Text(claim));
			}
			seq.add(claimListSeq);
		}
	}
	
	public List<String> getClaims() {
		return claims;
	}

}

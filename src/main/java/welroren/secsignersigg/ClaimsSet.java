package welroren.secsignersigg;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1Sequence;
import welroren.secsignerext.Asn1Utf8String;

/**
 * A ClaimsSet object includes a list of claims.
 * 
 */

public class ClaimsSet extends CommandMessage {
	private List<String> claims;

	/**
	 * Creates a new ClaimsSet.
	 * 
	 * @param commandId The command ID.
	 * @param version The message version.
	 */
	public ClaimsSet(int commandId, int version) {
		super(commandId, version);
	}

	@Override
	public int parseFields(ASN1Sequence sequence) throws ParseException {
		int i = super.parseFields(sequence);

		// The claims sequence is optional. When the message ends here, claims stays null rather
		// than becoming an empty list.
		if (i < sequence.size()) {
			ASN1Object obj = sequence.get(i++);
			if (obj instanceof ASN1Sequence) {
				ASN1Sequence sequence1 = (ASN1Sequence) obj;
				this.claims = new ArrayList<String>(sequence1.size());
				for (int k = 0; k < sequence1.size(); k++) {
					// Elements are not type-checked. Each one is taken via toString, whatever its
					// ASN.1 type.
					this.claims.add(sequence1.get(k).toString());
				}
			} else {
				throw new ParseException("Parameter 'claims' is not of type ASNSequenceOrSet", 0);
			}
		}
		return i;
	}

	@Override
	public void writeFields(ASN1Sequence toSequence) throws ParseException {
		super.writeFields(toSequence);
		// A null list is left out entirely and reads back as null. An empty list is written as an
		// empty sequence.
		if (null != this.claims) {
			ASN1Sequence claimsSequence = new ASN1Sequence(true);
			for (String claim : claims) {
				claimsSequence.add(new Asn1Utf8String(claim));
			}

			toSequence.add(claimsSequence);
		}
	}

	/**
	 * Returns the Claims.
	 * 
	 * @return A list of claims, can return null for no claims
	 */
	public List<String> getClaims() {
		return claims;
	}

}

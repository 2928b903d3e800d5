package welroren.secsignersigg;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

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
	public int parseFields(Asn1Sequence sequence) throws ParseException {
		int i = super.parseFields(sequence);

		// The claims sequence is optional. When the message ends here, claims stays null rather
		// than becoming an empty list.
		if (i < sequence.size()) {
			Asn1Object obj = sequence.get(i++);
			if (obj instanceof Asn1Sequence) {
				Asn1Sequence sequence1 = (Asn1Sequence) obj;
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
	public void writeFields(Asn1Sequence toSequence) throws ParseException {
		super.writeFields(toSequence);
		// A null list is left out entirely and reads back as null. An empty list is written as an
		// empty sequence.
		if (null != this.claims) {
			Asn1Sequence claimsSequence = new Asn1Sequence(true);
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

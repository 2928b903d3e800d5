package welroren.secsignersigg;

import java.text.ParseException;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1Sequence;

/**
 * A UserDataRequest contains user data.
 */

public class UserDataRequest extends StatusMessage {
	private UserData userData;

	/**
	 * Creates a new UserDataRequest.
	 * 
	 * @param userDataMask The user data mask.
	 */
	public UserDataRequest(int userDataMask) {
		// Only the mask varies; the other two parent arguments are fixed.
		super(20, 1, userDataMask);
	}

	@Override
	public int parseFields(ASN1Sequence sequence) throws ParseException {
		int i = super.parseFields(sequence);
		ASN1Object obj = sequence.get(i++);
		if (obj instanceof ASN1Sequence)
			userData = new UserData((ASN1Sequence) obj);
		else {
			throw new ParseException("Parameter 'userData' is not of type ASNSequenceOrSet", 0);
		}
		return i;
	}

	@Override
	public void writeFields(ASN1Sequence toSequence) throws ParseException {
		super.writeFields(toSequence);
		// userData must be set, by setUserData or parseFields, before writing. A null value fails
		// here with NullPointerException.
		toSequence.add(userData.toAsn1());
	}

	/**
	 * @param userData The userData to set.
	 */
	public void setUserData(UserData userData) {
		this.userData = userData;
	}
}

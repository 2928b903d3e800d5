/*
 * Carries personal user data as a single required sequence after the versioned message fields,
 * decoded into and encoded from PersonalUserData. No optional parameters are added.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class UserDataRequest extends VersionedMessage {
	/**
	 * Null until parseRequiredParams sets it; writeRequiredParams calls toAsn on it, so it must be
	 * parsed first.
	 */
	private PersonalUserData userData;

	public UserDataRequest(int majorVersion, int minorVersion) {
		super(majorVersion, minorVersion);
	}

	@Override
	public int parseRequiredParams(ASN1Sequence rawParameters)
			throws ParseException {
		int index = super.parseRequiredParams(rawParameters);
		ASN1Object asn1Object = rawParameters.get(index++);
		if (asn1Object instanceof ASN1Sequence) {
			// The nested sequence is handed to PersonalUserData to decode.
			this.userData = new PersonalUserData(((ASN1Sequence) asn1Object));
		} else {
			throw new ParseException(
					"Parameter 'userData' is not of type ASNSequenceOrSet",0);
		}
		return index;
	}

	@Override
	public void writeRequiredParams(ASN1Sequence parameters)
			throws ParseException {
		super.writeRequiredParams(parameters);
		parameters.add(this.userData.toAsn());
	}

	// Getters

	/**
	 * @return the userData
	 */
	public PersonalUserData getUserData() {
		return userData;
	}

}

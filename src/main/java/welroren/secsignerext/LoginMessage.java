/*
 * Carries a login after the client info fields: a required user id text, plus an optional password
 * under tag 10026. Writing mirrors parsing: the user id follows the version number, and the
 * password is added only when present. getUserId returns the id lowercased while the stored and
 * written value keeps its original case.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class LoginMessage extends ClientInfoMessage {
	private String userId;
	private String password;

	public LoginMessage(int major, int minor) {
		super(major, minor);
	}

	@Override
	public int parseRequiredParams(ASN1Sequence rawParameters)
			throws ParseException {
		int index = super.parseRequiredParams(rawParameters);
		// Read at the index just past the client info version number.
		ASN1Object asn1Object = rawParameters.get(index++);
		if (asn1Object instanceof Asn1Ia5Text) {
			this.userId = ((Asn1Ia5Text) asn1Object).toString();
		} else {
			throw new ParseException(
					"Parameter 'userID' is not of type ASNUTF8String",0);
		}
		return index;
	}

	@Override
	public void parseOptionalParam(ASN1TaggedObject tagged)
			throws ParseException {
		switch (tagged.getTagNo()) {
		case 10026: // SecSign Password
			// When the tagged content is null, this is only logged and password stays null.
			Asn1Ia5Text asnPassword = (Asn1Ia5Text) tagged
					.getObject(12);
			if (asnPassword != null) {
				this.password = asnPassword.toString();
			} else {
				Logger.info("Could not parse parameter tagged as 'password'.");
			}
			break;

		default:
			// Other tags go to ClientInfoMessage.
			super.parseOptionalParam(tagged);
			break;
		}
	}

	@Override
	public void writeRequiredParams(ASN1Sequence parameters)
			throws ParseException {
		super.writeRequiredParams(parameters);
		parameters.add(new Asn1Ia5Text(userId));
	}

	@Override
	public void writeOptionalParams(ASN1Sequence parameters) {
		super.writeOptionalParams(parameters);
		// The password is written only when non-null, so a reader without tag 10026 leaves it
		// null.
		if (password != null) {
			parameters.add(new ASN1TaggedObject(new Asn1Ia5Text(password),
					10026, true));
		}

	}

	// Getters

	/**
	 * @return the userId in lower case
	 */
	public String getUserId() {
		// No-argument toLowerCase uses the default locale; for example "Alice" is returned as
		// "alice".
		return (this.userId == null) ? null : this.userId.toLowerCase();
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

}

/*
 * Carries a restoration request after the client info fields: a required restoration code and
 * SecSign id, in that order, plus an optional password under tag 10026. Writing mirrors parsing,
 * adding the password only when it is set. Other optional tags are handled by ClientInfoMessage.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class RestorationMessage extends ClientInfoMessage {
	private String restorationCode;
	private String secSignId;
	private String password;

	public RestorationMessage(int major, int minor) {
		super(major, minor);
	}

	@Override
	public int parseRequiredParams(ASN1Sequence rawParameters)
			throws ParseException {
		int index = super.parseRequiredParams(rawParameters);
		// restorationCode
		ASN1Object asn1Object = rawParameters.get(index++);
		if (asn1Object instanceof Asn1Ia5Text) {
			this.restorationCode = ((Asn1Ia5Text) asn1Object)
					.toString();
			// secSignId
			asn1Object = rawParameters.get(index++);
			if (asn1Object instanceof Asn1Ia5Text) {
				this.secSignId = ((Asn1Ia5Text) asn1Object)
						.toString();
			} else {
				throw new ParseException(
						"Parameter 'secSignId' is not of type ASNUTF8String", 0);
			}
		} else {
			throw new ParseException(
					"Parameter 'restorationCode' is not of type ASNUTF8String",
					0);
		}
		return index;
	}

	@Override
	public void parseOptionalParam(ASN1TaggedObject tagged)
			throws ParseException {
		switch (tagged.getTagNo()) {
		// When the tagged content is null, this is only logged and password stays null.
		case 10026: // SecSign Password
			Asn1Ia5Text asnPassword = (Asn1Ia5Text) tagged
					.getObject(12);
			if (asnPassword != null) {
				this.password = asnPassword.toString();
			} else {
				Logger.info("Could not parse parameter tagged as 'password'.");
			}
			break;
		default:
			super.parseOptionalParam(tagged);
			break;
		}
	}

	@Override
	public void writeRequiredParams(ASN1Sequence parameters)
			throws ParseException {
		super.writeRequiredParams(parameters);
		// Restoration code then SecSign id, matching the parse order.
		parameters.add(new Asn1Ia5Text(this.restorationCode));
		parameters.add(new Asn1Ia5Text(this.secSignId));

	}

	@Override
	public void writeOptionalParams(ASN1Sequence parameters) {
		super.writeOptionalParams(parameters);
		// The password is written only when non-null.
		if (password != null) {
			parameters.add(new ASN1TaggedObject(new Asn1Ia5Text(password),
					10026, true));
		}
	}

	// Getters

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return the restorationCode
	 */
	public String getRestorationCode() {
		return restorationCode;
	}

	/**
	 * @return the secSignId
	 */
	public String getSecSignId() {
		return secSignId;
	}

}

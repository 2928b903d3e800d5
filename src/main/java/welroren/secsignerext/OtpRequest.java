/*
 * A BaseResponse subclass that, after the result code, requires a user id and a second email
 * address, and carries two boolean flags under tags 122 and 124. The constructor sets the major
 * version to 47. Unlike most optional fields in these messages, both flags are always written, so
 * a reader's values are overwritten even when they are false.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class OtpRequest extends BaseResponse {
	private String userId;
	private String emailAddress2;
	private boolean skipRestoreOtp;
	private boolean sentBySms;

	public OtpRequest(int resultCode, String userId, String emailAddress2) {
		super(resultCode);
		// super(resultCode) gives version 0.1; this raises the major version to 47 while the minor
		// stays 1.
		this.setMajorVersion(47);
		this.userId = userId;
		this.emailAddress2 = emailAddress2;
	}

	@Override
	public void writeRequiredParams(ASN1Sequence parameters)
			throws ParseException {
		super.writeRequiredParams(parameters);
		// User id then second email, the order parseRequiredParams reads them in.
		parameters.add(new Asn1Ia5Text(this.userId));
		parameters.add(new Asn1Ia5Text(this.emailAddress2));
	}

	@Override
	public int parseRequiredParams(ASN1Sequence parameters) throws ParseException {
		int index = super.parseRequiredParams(parameters);
		// Both elements are read before either type is checked, so index moves two places past the
		// result code.
		ASN1Object userIdObj = parameters.get(index++);
		ASN1Object email2Obj = parameters.get(index++);
		// Both must be text objects; if either is not, neither field is changed.
		if (!(userIdObj instanceof Asn1Ia5Text) || !(email2Obj instanceof Asn1Ia5Text)) {
			throw new ParseException("Parameters 'userId' and 'emailAddress2' must be of type ASNUTF8String", 0);
		}
		this.userId = userIdObj.toString();
		this.emailAddress2 = email2Obj.toString();
		return index;
	}

	@Override
	public void parseOptionalParam(ASN1TaggedObject tagged)
			throws ParseException {
		switch (tagged.getTagNo()) {
		case 122:
			// When the tagged content is null, this is only logged and the flag keeps its value.
			ASN1Boolean asnSkipRestoreOtp = (ASN1Boolean) tagged.getObject(1);
			if (asnSkipRestoreOtp != null) {
				this.skipRestoreOtp = asnSkipRestoreOtp.getValue();
			} else {
				Logger
						.info("Could parameter tagged as 'asnSkipRestoreOTP' is null.");
			}
			break;
		case 124:
			ASN1Boolean asnSentBySms = (ASN1Boolean) tagged.getObject(1);
			if (asnSentBySms != null) {
				this.sentBySms = asnSentBySms.getValue();
			} else {
				Logger
						.info("Could parameter tagged as 'asnSentBySms' is null.");
			}
			break;

		default:
			// Other tags go to BaseResponse.
			super.parseOptionalParam(tagged);
			break;
		}

	}

	@Override
	public void writeOptionalParams(ASN1Sequence parameters) {
		super.writeOptionalParams(parameters);
		// Both flags are written even when false.
		parameters.add(new ASN1TaggedObject(ASN1Boolean.valueOf(skipRestoreOtp),
				122, true));
		parameters.add(new ASN1TaggedObject(ASN1Boolean.valueOf(sentBySms),
				124, true));

	}

	// setter
	/**
	 * @param skipRestoreOtp
	 *            the skipRestoreOtp to set
	 */
	public void setSkipRestoreOtp(boolean skipRestoreOtp) {
		this.skipRestoreOtp = skipRestoreOtp;
	}

	/**
	 * @param sentBySms
	 *            the sentBySms to set
	 */
	public void setSentBySms(boolean sentBySms) {
		this.sentBySms = sentBySms;
	}

}

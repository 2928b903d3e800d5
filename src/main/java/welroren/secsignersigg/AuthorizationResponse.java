package welroren.secsignersigg;

import java.text.ParseException;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1Sequence;
import welroren.secsignerext.Asn1Utf8String;

/**
 * This is the response to an authorization request.
 * 
 */

public class AuthorizationResponse extends StatusMessage {
	/**
	 * Optional authorizationCode parameter.
	 */
	private String authorizationCode;
	/**
	 * Optional redirectUrl parameter.
	 */
	private String redirectUrl;

	/**
	 * Creates a new AuthorizationResponse.
	 * 
	 * @param status The status of the message.
	 */
	public AuthorizationResponse(int status) {
		super(status);
		// Replaces the type assigned by the superclass constructor.
		setType(73);
	}

	@Override
	public int parseFields(ASN1Sequence sequence) throws ParseException {
		int i = super.parseFields(sequence);
		// Both trailing strings are optional but positional, so redirectUrl can only be present
		// when authorizationCode comes before it.
		if (i < sequence.size()) {
			ASN1Object obj = sequence.get(i++);
			if (obj instanceof Asn1Utf8String)
				authorizationCode = ((Asn1Utf8String) obj).toString();
			else
				throw new ParseException("Parameter 'authorizationCode' is not of type ASNUTF8String", 0);
		}
		if (i < sequence.size()) {
			ASN1Object obj = sequence.get(i++);
			if (obj instanceof Asn1Utf8String)
				redirectUrl = ((Asn1Utf8String) obj).toString();
			else
				throw new ParseException("Parameter 'redirectUrl' is not of type ASNUTF8String", 0);
		}
		return i;
	}

	@Override
	public void writeFields(ASN1Sequence toSequence) throws ParseException {
		// Writes the strings that are set, code first, so the positional reading in parseFields finds
		// them in that order.
		super.writeFields(toSequence);

		if (authorizationCode != null) {
			toSequence.add(new Asn1Utf8String(authorizationCode));
			if (redirectUrl != null)
				toSequence.add(new Asn1Utf8String(redirectUrl));
		}
	}

	/**
	 * Sets the authorizationCode.
	 * 
	 * @param authorizationCode
	 */
	public void setAuthorizationCode(String authorizationCode) {
		this.authorizationCode = authorizationCode;
	}

	/**
	 * Sets the redirectUrl.
	 * 
	 * @param redirectUrl
	 */
	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}
}

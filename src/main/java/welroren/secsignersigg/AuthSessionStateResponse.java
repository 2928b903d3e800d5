package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;
import welroren.secsignerext.ASN1Integer;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1Sequence;
import welroren.secsignerext.Asn1Utf8String;

/**
 * An AuthSessionStateResponse includes the current authentication state of a
 * authentication session and the SecSign ID user name.
 * 
 */

public class AuthSessionStateResponse extends ServerApiMessage {
	private int authSessionState;
	private String secSignIdUserName;

	/**
	 * Creates a new AuthSessionStateResponse with no secSignIdUserName and state equal to zero
	 */
	public AuthSessionStateResponse() {
		// Fixed type and version. The state stays zero and the user name null until they are set
		// or parsed.
		super(5003, 1);
	}

	@Override
	public int parseFields(ASN1Sequence sequence) throws ParseException {
		int i = super.parseFields(sequence);
		// Both the state and the user name are required when parsing, in that order.
		ASN1Object obj = sequence.get(i++);
		if (obj instanceof ASN1Integer) {
			// intValue keeps only the low 32 bits, so an oversized state wraps silently.
			authSessionState = ((ASN1Integer) obj).getValue().intValue();
		} else {
			throw new ParseException("Parameter 'authSessionState' is not of type ASNInteger", 0);
		}

		obj = sequence.get(i++);
		if (obj instanceof Asn1Utf8String) {
			secSignIdUserName = ((Asn1Utf8String) obj).toString();
		} else {
			throw new ParseException("Parameter 'secSignIdUserName' is not of type ASNUTF8String", 0);
		}
		return i;
	}

	@Override
	public void writeFields(ASN1Sequence toSequence) throws ParseException {
		super.writeFields(toSequence);
		toSequence.add(new ASN1Integer(BigInteger.valueOf(authSessionState)));
		if (null == secSignIdUserName) {
			throw new ParseException("Parameter 'secSignIdUserName' is missing", 0);
		}
		toSequence.add(new Asn1Utf8String(secSignIdUserName));
	}

	/**
	 * Sets the authentication state
	 * 
	 * @param authSessionState
	 */
	public void setAuthSessionState(int authSessionState) {
		this.authSessionState = authSessionState;
	}

	/**
	 * Sets the SecSignIdUserName
	 * 
	 * @param secSignIdUserName
	 */
	public void setSecSignIdUserName(String secSignIdUserName) {
		this.secSignIdUserName = secSignIdUserName;
	}
}

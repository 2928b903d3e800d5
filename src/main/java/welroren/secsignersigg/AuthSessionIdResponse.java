package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;
import welroren.secsignerext.ASN1Integer;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1Sequence;

/**
 * An AuthSessionIdResponse contains a session ID of an authentication session.
 * 
 */

public class AuthSessionIdResponse extends ServerApiMessage {
	private long authSessionId;

	/**
	 * Creates a new AuthSessionIdResponse.
	 * 
	 * @param type Type of protocol message.
	 * @param version Protocol message version.
	 */
	public AuthSessionIdResponse(int type, int version) {
		super(type, version);
	}

	@Override
	public int parseFields(ASN1Sequence sequence) throws ParseException {
		int i = super.parseFields(sequence);

		// The session ID is the only field after the parent's fields and must be an ASN.1 integer.
		ASN1Object obj = sequence.get(i++);
		if (obj instanceof ASN1Integer) {
			// longValue keeps only the low 64 bits, so a value of 2^64 + 7 becomes 7.
			authSessionId = ((ASN1Integer) obj).getValue().longValue();
		} else {
			throw new ParseException("Parameter 'authSessionID' is not of type ASNUTF8String", 0);
		}

		return i;
	}

	@Override
	public void writeFields(ASN1Sequence toSequence) throws ParseException {
		super.writeFields(toSequence);
		toSequence.add(new ASN1Integer(BigInteger.valueOf(authSessionId)));
	}

	/**
	 * Returns the authentication session ID.
	 * 
	 * @return The authentication session ID
	 */
	public long getAuthSessionId() {
		return this.authSessionId;
	}
}

/*
 * Request that carries a session number, a user id, a device index and an auth token, in that
 * order, after the ClientInfoMessage fields. Parsing reads the four elements one after another,
 * checks each type and stops with a ParseException at the first mismatch. Writing appends them in
 * the same order. The values are set only by parsing, and the getters expose them afterward.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

public class SessionUserDeviceAuthToken extends ClientInfoMessage {

	private long sessionId;
	private String userId;
	private long deviceIndex;
	private byte[] authToken;

	public SessionUserDeviceAuthToken(int cid, int sid) {
		super(cid, sid);
	}

	@Override
	public int parseRequiredParams(ASN1Sequence seq) throws ParseException {
		int pos = super.parseRequiredParams(seq);
		ASN1Object objectSessionId = seq.get(pos++);
		if (objectSessionId instanceof ASN1Integer) {
			// longValue keeps only the low 64 bits of a larger decoded integer, and the device
			// index below is read the same way.
			this.sessionId = ((ASN1Integer) objectSessionId).getValue().longValue();
		} else
			throw new ParseException("Parameter 'sessionId' is not of type ASNInteger", 0);
		ASN1Object objectUserId = seq.get(pos++);
		if (objectUserId instanceof Asn1Ia5Text) {
			this.userId = objectUserId.toString();
		} else
			throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);
		ASN1Object objectDeviceIndex = seq.get(pos++);
		if (objectDeviceIndex instanceof ASN1Integer) {
			this.deviceIndex = ((ASN1Integer) objectDeviceIndex).getValue().longValue();
		} else
			throw new ParseException("Parameter 'deviceIndex' is not of type ASNInteger", 0);
		ASN1Object objectAuthToken = seq.get(pos++);
		if (objectAuthToken instanceof ASN1OctetString) {
			try {
				this.authToken = ((ASN1OctetString) objectAuthToken).getOctets();
			} catch (IOException e) {
				// The IOException's own message is dropped here, and only the parameter name is
				// reported.
				throw new ParseException("Cannot parse parameter 'authToken'", 0);
			}
		} else
			throw new ParseException("Parameter 'authToken' is not of type ASNOctetString", 0);
		return pos;
	}

	@Override
	public void writeRequiredParams(ASN1Sequence seq) throws ParseException {
		super.writeRequiredParams(seq);
		// The order must stay session, user, device, token to match parseRequiredParams. Swapping
		// two of them makes the type checks fail when the message is read.
		seq.add(new ASN1Integer(BigInteger.valueOf(this.sessionId)));
		seq.add(new Asn1Ia5Text(this.userId));
		seq.add(new ASN1Integer(BigInteger.valueOf(this.deviceIndex)));
		seq.add(new ASN1OctetString(this.authToken));

	}

	public long getSessionId() {
		return sessionId;
	}

	public String getUserId() {
		return userId;
	}

	public long getDeviceIndex() {
		return deviceIndex;
	}

	/**
	 * Returns the stored array itself, so a caller's changes alter this message's token.
	 */
	public byte[] getAuthToken() {
		return authToken;
	}

}

package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * An UserAuthTokenRequest represents a request for an authentication token for an user.
 * 
 */

public class UserAuthTokenRequest extends ServerApiMessage {
	private String userId;
	private long deviceIndex;
	private byte[] authToken;

	/**
	 * Creates a new UserAuthTokenRequest.
	 * 
	 * @param type Type of protocol message.
	 * @param version Protocol message version.
	 */
	public UserAuthTokenRequest(int type, int version) {
		super(type, version);
	}

	@Override
	public int parseFields(Asn1Sequence sequence) throws ParseException {
		// Fields are read by position right after the parent's fields. The returned index points
		// past the last one read, so subclasses continue from it.
		int i = super.parseFields(sequence);
		Asn1Object obj = sequence.get(i++);
		if (obj instanceof Asn1Utf8String)
			userId = ((Asn1Utf8String) obj).toString();
		else
			throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);
		obj = sequence.get(i++);
		// BigInteger.longValue keeps only the low 64 bits, so an oversized value on the wire wraps
		// silently instead of failing.
		if (obj instanceof Asn1Integer)
			deviceIndex = ((Asn1Integer) obj).getValue().longValue();
		else
			throw new ParseException("Parameter 'deviceIndex' is not of type ASNInteger", 0);
		obj = sequence.get(i++);
		if (obj instanceof Asn1OctetString)
			try {
				authToken = ((Asn1OctetString) obj).getOctets();
			} catch (IOException e) {
				throw new ParseException("Cannot parse parameter 'authToken'", 0);
			}
		else
			throw new ParseException("Parameter 'authToken' is not of type ASNOctetString", 0);
		return i;
	}

	@Override
	public void writeFields(Asn1Sequence toSequence) throws ParseException {
		// Must write the same three fields in the same order that parseFields reads them.
		super.writeFields(toSequence);
		toSequence.add(new Asn1Utf8String(userId));
		toSequence.add(new Asn1Integer(BigInteger.valueOf(deviceIndex)));
		toSequence.add(new Asn1OctetString(authToken));
	}

	/**
	 * Returns the UserId.
	 * 
	 * @return an String containing the UserId
	 */
	public String getUserId() {
		return this.userId;
	}

	/**
	 * Returns the DeviceIndex.
	 * 
	 * @return a long with the DeviceIndex
	 */
	public long getDeviceIndex() {
		return this.deviceIndex;
	}

	/**
	 * Returns the AuthToken.
	 * 
	 * @return a byte array with the AuthToken
	 */
	public byte[] getAuthToken() {
		// Returns the stored array itself, not a copy, so changes made by the caller affect this
		// message.
		return this.authToken;
	}
}

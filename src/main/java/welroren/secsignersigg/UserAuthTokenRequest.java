package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import welroren.secsignerext.ASN1Integer;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1OctetString;
import welroren.secsignerext.ASN1Sequence;
import welroren.secsignerext.Asn1Utf8String;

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
	public int parseFields(ASN1Sequence sequence) throws ParseException {
		// Fields are read by position right after the parent's fields. The returned index points
		// past the last one read, so subclasses continue from it.
		int i = super.parseFields(sequence);
		ASN1Object obj = sequence.get(i++);
		if (obj instanceof Asn1Utf8String)
			userId = ((Asn1Utf8String) obj).toString();
		else
			throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);
		obj = sequence.get(i++);
		// BigInteger.longValue keeps only the low 64 bits, so an oversized value on the wire wraps
		// silently instead of failing.
		if (obj instanceof ASN1Integer)
			deviceIndex = ((ASN1Integer) obj).getValue().longValue();
		else
			throw new ParseException("Parameter 'deviceIndex' is not of type ASNInteger", 0);
		obj = sequence.get(i++);
		if (obj instanceof ASN1OctetString)
			try {
				authToken = ((ASN1OctetString) obj).getOctets();
			} catch (IOException e) {
				throw new ParseException("Cannot parse parameter 'authToken'", 0);
			}
		else
			throw new ParseException("Parameter 'authToken' is not of type ASNOctetString", 0);
		return i;
	}

	@Override
	public void writeFields(ASN1Sequence toSequence) throws ParseException {
		// Must write the same three fields in the same order that parseFields reads them.
		super.writeFields(toSequence);
		toSequence.add(new Asn1Utf8String(userId));
		toSequence.add(new ASN1Integer(BigInteger.valueOf(deviceIndex)));
		toSequence.add(new ASN1OctetString(authToken));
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

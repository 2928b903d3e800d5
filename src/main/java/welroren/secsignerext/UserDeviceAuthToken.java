/*
 * Request that carries a user id, a device index and an auth token after the ClientInfoMessage
 * fields. Parsing checks each element's type in turn and fails at the first mismatch. Writing
 * appends the three values in the same order, and the getters return what parsing stored.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

public class UserDeviceAuthToken extends ClientInfoMessage {

	private String userId;
	private long deviceIndex;
	private byte[] authToken;

	public UserDeviceAuthToken(int cid, int sid) {
		super(cid, sid);
	}

	@Override
	public int parseRequiredParams(ASN1Sequence seq) throws ParseException {
		int pos = super.parseRequiredParams(seq);
		ASN1Object objectUserId = seq.get(pos++);
		if(objectUserId instanceof Asn1Ia5Text){
			this.userId = objectUserId.toString();
		}
		else
			throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);	
		ASN1Object objectDeviceIndex = seq.get(pos++);
		if(objectDeviceIndex instanceof ASN1Integer){
			// Decoded with longValue, so a larger integer keeps only its low 64 bits.
			this.deviceIndex = ((ASN1Integer)objectDeviceIndex).getValue().longValue();
		}
		else
			throw new ParseException("Parameter 'deviceIndex' is not of type ASNInteger", 0);	
		ASN1Object objectAuthToken = seq.get(pos++);
		if(objectAuthToken instanceof ASN1OctetString){
			try {
				this.authToken = ((ASN1OctetString)objectAuthToken).getOctets();
			} catch (IOException e) {
				// Only the parameter name is reported, and the IOException's message is not
				// carried over.
				throw new ParseException("Cannot parse parameter 'authToken'", 0);
			}
		}else
			throw new ParseException("Parameter 'authToken' is not of type ASNOctetString", 0);
		return pos;
	}

	@Override
	public void writeRequiredParams(ASN1Sequence seq) throws ParseException {
		super.writeRequiredParams(seq);
		// Must keep the text, integer, octet string order that parseRequiredParams expects, or
		// reading the message back fails its type checks.
		seq.add(new Asn1Ia5Text(this.userId));
		seq.add(new ASN1Integer(BigInteger.valueOf(this.deviceIndex)));
		seq.add(new ASN1OctetString(this.authToken));

	}

	public String getUserId() {
		return userId;
	}

	public long getDeviceIndex() {
		return deviceIndex;
	}

	/**
	 * Returns the array itself, not a copy, so a caller's changes alter the stored token.
	 */
	public byte[] getAuthToken() {
		return authToken;
	}

}

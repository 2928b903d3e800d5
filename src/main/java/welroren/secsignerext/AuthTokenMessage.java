/*
 * Decodes and re-encodes an auth token message. After the fields the parent reads, the body holds
 * a session ID, a user ID, a device index and the token bytes, in that fixed order, plus an
 * optional OS version under tag 108. VersionedMessage.parseMessage calls parseRequiredParams
 * starting at the index the parent returns, then hands each later tagged entry to
 * parseOptionalParam. Encoding runs writeRequiredParams and then writeOptionalParams, appending
 * the same fields in the same order.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * ASN.1 definition: <br/>
 * <pre>{@code <br/>
 * AuthTokenMessage ::= CONSTRUCTOR {
 * 	 INHERIT ClientInfoMessage, 
 * 	 REQUIRED SessionID INTEGER, 
 * 	 REQUIRED UserID UTF8String, 
 * 	 REQUIRED DeviceIndex INTEGER, 
 * 	 REQUIRED AuthToken OCTET STRING 
 * }
 * }</pre>
 */
public class AuthTokenMessage extends ClientInfoMessage {
	
	private long sessionId;
	/**
	 * Set only by parseOptionalParam from tag 108. It stays null when that tag is absent, and
	 * writeOptionalParams then emits nothing for it.
	 */
	private String osVersion;
	
	private String userId;
	private long deviceIndex;
	private byte[] authToken;
	
	public AuthTokenMessage(int majorVersion, int minorVersion) {
		super(majorVersion, minorVersion);
	}
	
	@Override
	public int parseRequiredParams(ASN1Sequence seq) throws ParseException {
		// The parent reads its own leading entries and returns the index where this message's four
		// fields begin.
		int firstIndex = super.parseRequiredParams(seq);
		
		ASN1Object sess = seq.get(firstIndex++);
		if (sess instanceof ASN1Integer) {
			ASN1Integer sessId = (ASN1Integer) sess;
			// BigInteger.longValue keeps only the low 64 bits, so an INTEGER wider than a long is
			// reduced to those bits and not rejected.
			this.sessionId = sessId.getValue().longValue();
		} else {
			throw new ParseException("Parameter 'sessionId' is not of type ASNInteger", 0);
		}
		
		ASN1Object userIdObj = seq.get(firstIndex++);
		if (userIdObj instanceof Asn1Ia5Text) {
			Asn1Ia5Text userIdU = (Asn1Ia5Text) userIdObj;
			this.userId = userIdU.toString();
		} else {
			throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);
		}
		
		ASN1Object deviceIndexObj = seq.get(firstIndex++);
		if (deviceIndexObj instanceof ASN1Integer) {
			ASN1Integer idxPlain = (ASN1Integer) deviceIndexObj;
			this.deviceIndex = idxPlain.getValue().longValue();
		} else {
			throw new ParseException("Parameter 'deviceIndex' is not of type ASNInteger", 0);
		}
		
		ASN1Object authTokenObj = seq.get(firstIndex++);
		if (authTokenObj instanceof ASN1OctetString) {
			ASN1OctetString authTokenContainer = (ASN1OctetString) authTokenObj;
			try {
				this.authToken = authTokenContainer.getOctets();
			} catch (IOException e) {
				throw new ParseException("Cannot parse parameter 'authToken'", 0);
			}
		} else {
			throw new ParseException("Parameter 'authToken' is not of type ASNOctetString", 0);
		}
		
		// The index now points past the four fields. parseMessage runs optional parsing only when
		// entries remain beyond it.
		return firstIndex;
	}
	
	@Override
	public void parseOptionalParam(ASN1TaggedObject optionalObject) throws ParseException {
		int tagNo = optionalObject.getTagNo();
		
		// Any other tag is passed to the parent, which decides whether an unknown tag is ignored
		// or rejected.
		if (tagNo == 108) {
			Asn1Ia5Text osContainer = (Asn1Ia5Text) optionalObject.getObject(12);
			if (osContainer != null) {
				this.osVersion = osContainer.toString();
			} else {
				// Null content is only logged, and osVersion keeps its previous value, which is
				// null on a fresh instance.
				Logger.info("Could parameter tagged as 'asnOsVersion' is null.");
			}
		} else {
			super.parseOptionalParam(optionalObject);
		}
	}
	
	@Override
	public void writeRequiredParams(ASN1Sequence seq) throws ParseException {
		super.writeRequiredParams(seq);
		
		// Appended after the parent's entries in the order parseRequiredParams reads them.
		seq.add(new ASN1Integer(BigInteger.valueOf(this.sessionId)));
		seq.add(new Asn1Ia5Text(this.userId));
		seq.add(new ASN1Integer(BigInteger.valueOf(this.deviceIndex)));
		seq.add(new ASN1OctetString(this.authToken));
	}
	
	@Override
	public void writeOptionalParams(ASN1Sequence seq) {
		super.writeOptionalParams(seq);
		
		if (this.osVersion != null) {
			ASN1TaggedObject encOs = new ASN1TaggedObject(new Asn1Ia5Text(this.osVersion), 108, true);
			seq.add(encOs);
		}
	}
	
	/**
	 * @return the session ID.
	 */
	public long getSessionId() {
		return this.sessionId;
	}
	
	/**
	 * @return the OS version.
	 */
	public String getOsVersion() {
		return this.osVersion;
	}
	
	/**
	 * @return the user ID.
	 */
	public String getUserId() {
		return this.userId;
	}
	
	/**
	 * @return the device index.
	 */
	public long getDeviceIndex() {
		return this.deviceIndex;
	}
	
	/**
	 * @return the Auth Token.
	 */
	public byte[] getAuthToken() {
		return this.authToken;
	}

}

/*
 * Holds a session number as the single required INTEGER after the VersionedMessage fields, plus an
 * optional OS version text under tag 108. parseMessage reads the session ID at index 0 and passes
 * each remaining tagged entry to parseOptionalParam. There, tag 108 is taken, and any other tag
 * goes to VersionedMessage's critical-tag check. Writing mirrors this: the session ID first, then
 * tag 108 only when the OS version is non-null.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Message carrying a session ID and an optional OS version.
 * ASN description:<br/>
 * <pre>{@code
 *   SessionOSVersionMessage ::= CONSTRUCTOR {
 *     INHERIT VersionedMessage,
 *     REQUIRED
 *     	sessionID  INTEGER ,
 *     OPTIONAL
 *     	[108] asnOSVersion  UTF8String ,
 *     BODY
 *       nil }
 * }</pre>
 * 
 * @see VersionedMessage
 */
public class SessionOsVersionMessage extends VersionedMessage {

	private long sessionId;
	private String osVersion;

	public SessionOsVersionMessage(int majorVersion, int minorVersion) {
		super(majorVersion, minorVersion);
	}

	@Override
	public int parseRequiredParams(ASN1Sequence seq) throws ParseException {
		// VersionedMessage returns 0 here, so the session ID is entry 0 and the returned index is
		// 1.
		int firstIndex = super.parseRequiredParams(seq);

		ASN1Object sess = seq.get(firstIndex++);
		if (sess instanceof ASN1Integer) {
			ASN1Integer sessId = (ASN1Integer) sess;
			// longValue keeps only the low 64 bits of the decoded INTEGER.
			this.sessionId = sessId.getValue().longValue();
		} else {
			throw new ParseException("Parameter 'sessionId' is not of type ASNInteger", 0);
		}

		return firstIndex;
	}

	@Override
	public void parseOptionalParam(ASN1TaggedObject optionalObject) throws ParseException {
		int tagNo = optionalObject.getTagNo();

		if (tagNo == 108) {
			Asn1Ia5Text osContainer = (Asn1Ia5Text) optionalObject.getObject(12);
			if (osContainer != null) {
				this.osVersion = osContainer.toString();
			} else {
				// Null content is only logged, and osVersion keeps its earlier value.
				Logger.info("Could parameter tagged as 'asnOsVersion' is null.");
			}
		} else {
			// For example, tag 10108 makes VersionedMessage throw, while tag 109 is ignored.
			super.parseOptionalParam(optionalObject);
		}
	}

	@Override
	public void writeRequiredParams(ASN1Sequence seq) throws ParseException {
		super.writeRequiredParams(seq);

		seq.add(new ASN1Integer(BigInteger.valueOf(this.sessionId)));
	}

	@Override
	public void writeOptionalParams(ASN1Sequence seq) {
		super.writeOptionalParams(seq);

		// A null OS version writes no tag, so a message parsed without tag 108 encodes back
		// without it.
		if (this.osVersion != null) {
			ASN1TaggedObject encOs = new ASN1TaggedObject(new Asn1Ia5Text(this.osVersion), 108, true);
			seq.add(encOs);
		}
	}

	/**
	 * @return the session ID.
	 */
	public long getSessionId() {
		return sessionId;
	}

	/**
	 * @return the OS version.
	 */
	public String getOsVersion() {
		return osVersion;
	}

}

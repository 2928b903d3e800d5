package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;

/**
 * This class represents a message that contains a challenge. The additional optional field 
 * 'challengeResponseSessionId' (tag 119) may contain a session ID to send back the challenge response with.<br/>
 *
 * <b>ASN definition</b>:<br/>
 * <pre>{@code
 * ChallengeMessage ::= CONSTRUCTOR {
 * 	INHERIT ClientInfoMessage,
 * 	REQUIRED
 * 		challenge   OCTET STRING ,
 * 	OPTIONAL
 * 		[119] challengeResponseSessionId  OCTET STRING ,
 * 	BODY
 * 		nil }
 * }</pre>
 * 
 * See also:<br/>
 * {@link ClientInfoMessage}<br/>
 * {@link SignedChallengeMessage}
 */
public class ChallengeMessage extends ClientInfoMessage {
	
	private byte[] challenge;
	private byte[] sessionId;
	
	/**
	 * Builds an outgoing challenge with fixed version 1.1. A null sessionId means tag 119 is left
	 * out when writing.
	 */
	public ChallengeMessage(byte[] sessionId, byte[] challenge) {
		this(1, 1);
		this.sessionId = sessionId;
		this.challenge = challenge;
	}
	
	public ChallengeMessage(int majorVersion, int minorVersion) {
		super(majorVersion, minorVersion);
	}
	
	/**
	 * The challenge is the single required entry after ClientInfoMessage's entries.
	 */
	@Override
	public int parseRequiredParams(ASN1Sequence seq) throws ParseException {
		int firstIndex = super.parseRequiredParams(seq);
		ASN1Object signatureObj = seq.get(firstIndex++);
		
		if (signatureObj instanceof ASN1OctetString) {
			ASN1OctetString seqSign = (ASN1OctetString) signatureObj;
			try {
				this.challenge = seqSign.getOctets();
			} catch (IOException e) {
				throw new ParseException("Could not encode the challenge: " + e.getMessage(), 0);
			}
		} else {
			throw new ParseException("Parameter 'challenge' is not of type ASNOctetString", 0);
		}
		
		return firstIndex;
	}
	
	@Override
	public void parseOptionalParam(ASN1TaggedObject optionalObject) throws ParseException {
		int tagNo = optionalObject.getTagNo();
		
		// Tag 119 holds the session ID to answer the challenge with. Other tags are passed to the
		// parent class.
		if (tagNo == 119) {
			
			ASN1OctetString container = (ASN1OctetString) optionalObject.getObject(4);
			try {
				// A decode failure of this optional entry fails the whole parse; it is not
				// skipped.
				this.sessionId = container.getOctets();
			} catch (IOException e) {
				Logger.error(e);
				throw new ParseException("Could not decode the challenge-response-session-ID.", 0);
			}
		} else {
			super.parseOptionalParam(optionalObject);
		}
	}
	
	@Override
	public void writeRequiredParams(ASN1Sequence seq) throws ParseException {
		super.writeRequiredParams(seq);
		
		seq.add(new ASN1OctetString(this.challenge));
	}
	
	@Override
	public void writeOptionalParams(ASN1Sequence seq) {
		super.writeOptionalParams(seq);
		
		// Tag 119 is written only when a session ID is set.
		if (this.sessionId != null) {
			seq.add(new ASN1TaggedObject(new ASN1OctetString(this.sessionId), 119, true));
		}
	}

}

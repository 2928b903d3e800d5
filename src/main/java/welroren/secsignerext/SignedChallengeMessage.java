package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;

/**
 * This class represents a signed challenge. The additional optional field 
 * 'challengeResponseSessionId' (tag 119) may contain the session ID of the original challenge.<br/>
 *
 * <b>ASN definition</b>:<br/>
 * <pre>{@code
 * SignedChallengeMessage ::= CONSTRUCTOR {
 * 	INHERIT ClientInfoMessage,
 * 	REQUIRED
 * 		signedChallenge   OCTET STRING ,
 * 	OPTIONAL
 * 		[119] challengeResponseSessionId  OCTET STRING ,
 * 	BODY
 * 		nil }
 * }</pre>
 * 
 * See also:<br/>
 * {@link ClientInfoMessage}<br/>
 * {@link ChallengeMessage}
 */
public class SignedChallengeMessage extends ClientInfoMessage {
	
	private byte[] signedChallenge;
	private byte[] sessionId;
	
	/**
	 * Versions are passed through unchanged.
	 */
	public SignedChallengeMessage(int majorVersion, int minorVersion) {
		super(majorVersion, minorVersion);
	}
	
	/**
	 * The signed challenge is the single required entry after ClientInfoMessage's entries. A type
	 * mismatch aborts the parse.
	 */
	@Override
	public int parseRequiredParams(ASN1Sequence seq) throws ParseException {
		int firstIndex = super.parseRequiredParams(seq);
		ASN1Object signatureObj = seq.get(firstIndex++);
		
		if (signatureObj instanceof ASN1OctetString) {
			ASN1OctetString seqSign = (ASN1OctetString) signatureObj;
			try {
				this.signedChallenge = seqSign.getOctets();
			} catch (IOException e) {
				throw new ParseException("Could not encode the signed challenge: " + e.getMessage(), 0);
			}
		} else {
			throw new ParseException("Parameter 'signedChallenge' is not of type ASNInteger", 0);
		}
		
		return firstIndex;
	}
	
	@Override
	public void parseOptionalParam(ASN1TaggedObject optionalObject) throws ParseException {
		int tagNo = optionalObject.getTagNo();
		
		// Tag 119 is the same tag ChallengeMessage uses, so a response can carry its original
		// challenge's session ID. Other tags go to the parent class.
		if (tagNo == 119) {
			
			ASN1OctetString container = (ASN1OctetString) optionalObject.getObject(4);
			try {
				// A decode failure here is logged and aborts the whole parse.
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
		
		seq.add(new ASN1OctetString(this.signedChallenge));
	}
	
	@Override
	public void writeOptionalParams(ASN1Sequence seq) {
		super.writeOptionalParams(seq);
		
		// Tag 119 is written only when a session ID is present.
		if (this.sessionId != null) {
			seq.add(new ASN1TaggedObject(new ASN1OctetString(this.sessionId), 119, true));
		}
	}
	
	/**
	 * @return the signed challenge.
	 */
	public byte[] getSignedChallenge() {
		// Returns the stored array itself, so any change by the caller also changes this message.
		return this.signedChallenge;
	}
	
	/**
	 * @return the session ID.
	 */
	public byte[] getSessionId() {
		// Returns the stored array itself, or null when tag 119 was absent.
		return this.sessionId;
	}

}

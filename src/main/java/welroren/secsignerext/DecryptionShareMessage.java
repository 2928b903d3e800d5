/*
 * Parses and writes a message whose body is two octet strings: a modulus fingerprint followed by a
 * decryption share. It declares no optional tags. Every tagged entry after the two strings
 * therefore goes to VersionedMessage.parseOptionalParam, which rejects tags of 10000 or more and
 * ignores the rest.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;

/**
 * A decryption share message contains the modulus fingerprint and the decrypted share (ASN.1).<br/>
 * <pre>{@code
 * DecryptionShareMessage ::= CONSTRUCTOR {
 * 	INHERIT VersionedMessage,
 * 	REQUIRED
 * 		modulusFingerprint  OCTET STRING ,
 * 		decryptionShare OCTET STRING,
 * 	OPTIONAL
 * 	BODY
 * 		nil }
 * }</pre>
 */
public class DecryptionShareMessage extends VersionedMessage {
	
	/**
	 * No constructor is declared, so the implicit one leaves both version numbers at 0 until
	 * setMajorVersion changes the major one.
	 */
	private byte[] modFingerprint;
	private byte[] decryptedShare;
	
	@Override
	public int parseRequiredParams(ASN1Sequence seq) throws ParseException {
		// VersionedMessage.parseRequiredParams returns 0, so the fingerprint is read from index 0
		// and the share from index 1.
		int firstIndex = super.parseRequiredParams(seq);
		
		ASN1Object mod_ = seq.get(firstIndex++);
		if (mod_ instanceof ASN1OctetString) {
			ASN1OctetString mod = (ASN1OctetString) mod_;
			try {
				this.modFingerprint = mod.getOctets();
			} catch (IOException e) {
				throw new ParseException("Could not get the modulus fingerprint from the message: " + e.getMessage(), 0);
			}
		} else {
			throw new ParseException("Parameter 'modFingerprint' is not of type ASNOctetString", 0);
		}
		
		ASN1Object share_ = seq.get(firstIndex++);
		if (share_ instanceof ASN1OctetString) {
			ASN1OctetString share = (ASN1OctetString) share_;
			try {
				this.decryptedShare = share.getOctets();
			} catch (IOException e) {
				throw new ParseException("Could not get the decrypted share from the message: " + e.getMessage(), 0);
			}
		} else {
			throw new ParseException("Parameter 'decryptedShare' is not of type ASNOctetString", 0);
		}
		
		return firstIndex;
	}
	
	@Override
	public void writeRequiredParams(ASN1Sequence seq) throws ParseException {
		super.writeRequiredParams(seq);
		
		seq.add(new ASN1OctetString(this.modFingerprint));
		seq.add(new ASN1OctetString(this.decryptedShare));
	}
	
	public byte[] getModFingerprint() {
		return modFingerprint;
	}
	
	public byte[] getDecryptedShare() {
		return decryptedShare;
	}

}

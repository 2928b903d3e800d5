/*
 * Carries a modulus fingerprint and a decrypted share as two octet strings in a protocol message.
 * parseFields reads them in that order after the superclass fields and returns the index past
 * them. writeFields appends them in the same order. Only the implicit no-argument constructor
 * exists, so type and version come from ProtocolMessage's no-argument constructor.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1OctetString;
import welroren.secsignerext.ASN1Sequence;

/**
 * An ShareDecryptionResult represents the result of the partial decryptions created by shares.
 * 
 */

public class ShareDecryptionResult extends ProtocolMessage {
	private byte[] modFingerprint;
	private byte[] decryptedShare;

	@Override
	public int parseFields(ASN1Sequence sequence) throws ParseException {
		int i = super.parseFields(sequence);

		ASN1Object obj = sequence.get(i++);
		if (obj instanceof ASN1OctetString) {
			// Only IOException is converted here, into a ParseException whose message names the
			// fingerprint as the value that failed.
			try {
				modFingerprint = ((ASN1OctetString) obj).getOctets();
			} catch (IOException e) {
				throw new ParseException("Could not get the modulus fingerprint from the message: "
						+ e.getMessage(), 0);
			}

		} else {
			throw new ParseException("Parameter 'modFingerprint' is not of type ASNOctetString", 0);
		}
		// The decrypted share must come directly after the fingerprint, matching writeFields.
		obj = sequence.get(i++);
		if (obj instanceof ASN1OctetString) {
			try {
				decryptedShare = ((ASN1OctetString) obj).getOctets();
			} catch (IOException e) {
				throw new ParseException("Could not get the decrypted share from the message: "
						+ e.getMessage(), 0);
			}

		} else {
			throw new ParseException("Parameter 'decryptedShare' is not of type ASNOctetString", 0);
		}
		// Two elements past the superclass's index; for example, 2 becomes 4.
		return i;
	}

	@Override
	public void writeFields(ASN1Sequence toSequence) throws ParseException {
		super.writeFields(toSequence);
		toSequence.add(new ASN1OctetString(modFingerprint));
		toSequence.add(new ASN1OctetString(decryptedShare));
	}

	/**
	 * Returns the modulusfingerprint as a byte array
	 * @return Returns the modulusfingerprint.
	 */
	public byte[] getModFingerprint() {
		// Returns the stored array, so changes by the caller affect later writes.
		return modFingerprint;
	}

	/**
	 * Returns the decryptedShare as a byte array
	 * @return Returns the decryptedShare.
	 */
	public byte[] getDecryptedShare() {
		return decryptedShare;
	}
}

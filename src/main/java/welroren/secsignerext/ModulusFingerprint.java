/*
 * Carries a fingerprint byte array as an octet string after the VersionedMessage fields, read and
 * written at the same position.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;

/**
 * No constructor is declared, so only the implicit no-argument one exists, and the fingerprint is
 * set only by parsing.
 */
public class ModulusFingerprint extends VersionedMessage {

	private byte[] modulusFingerprint;

	@Override
	public int parseRequiredParams(ASN1Sequence seq) throws ParseException {
		int pos = super.parseRequiredParams(seq);
		ASN1Object obj = seq.get(pos++);
		if(obj instanceof ASN1OctetString){
			try {
				// An IOException from extracting the octets becomes a ParseException. A wrong
				// element type is rejected separately below.
				modulusFingerprint = ((ASN1OctetString)obj).getOctets();
			} catch (IOException e) {
				throw new ParseException("Could not get the modulus fingerprint from the message: " + e.getMessage(), 0);
			}
		} else
			throw new ParseException("Parameter 'modFingerprint' is not of type ASNOctetString", 0);
		return pos;
	}

	
	@Override
	public void writeRequiredParams(ASN1Sequence seq) throws ParseException {
		super.writeRequiredParams(seq);
		seq.add(new ASN1OctetString(this.modulusFingerprint));
	}

	public byte[] getModulusFingerprint() {
		return modulusFingerprint;
	}
}

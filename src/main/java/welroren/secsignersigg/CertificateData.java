/*
 * Holds one certificate as raw bytes in a status message whose type is set to 53. The
 * constructor's first argument goes to the StatusMessage constructor. parseFields reads the octet
 * string right after the superclass's fields, and writeFields appends it at the same position.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import welroren.secsignerext.ASN1Object;
import welroren.secsignerext.ASN1OctetString;
import welroren.secsignerext.ASN1Sequence;

/**
 * A CertificateData record.
 * 
 */
public class CertificateData extends StatusMessage {
	private byte[] certificate;

	/**
	 * Creates a new CertificateData with the given certificate.
	 * 
	 * @param recordType The record type.
	 * @param certificate Contains the certificate.
	 */
	public CertificateData(int recordType, byte[] certificate) {
		super(recordType);
		setType(53);
		this.certificate = certificate;
	}

	@Override
	public int parseFields(ASN1Sequence sequence) throws ParseException {
		int i = super.parseFields(sequence);

		// Any exception in this block, including the type-mismatch ParseException thrown below, is
		// rewrapped with a generic prefix followed by the original message.
		try {
			ASN1Object obj = sequence.get(i++);
			if (obj instanceof ASN1OctetString) {
				certificate = ((ASN1OctetString) obj).getOctets();
			} else {
				throw new ParseException("Parameter 'certificate' is not of type ASNOctetString", 0);
			}

		} catch (Exception e) {
			throw new ParseException("Could not decode required parameter: " + e.getMessage(), 0);
		}
		return i;
	}

	@Override
	public void writeFields(ASN1Sequence toSequence) throws ParseException {
		super.writeFields(toSequence);
		toSequence.add(new ASN1OctetString(certificate));

	}
}

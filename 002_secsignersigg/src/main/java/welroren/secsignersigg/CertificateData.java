package welroren.secsignersigg;

import java.text.ParseException;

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
		// Runs after the superclass constructor, so this type replaces whatever type that
		// constructor assigned.
		setType(53);
		this.certificate = certificate;
	}

	@Override
	public int parseFields(Asn1Sequence sequence) throws ParseException {
		int i = super.parseFields(sequence);

		// The broad catch also rewraps the type-mismatch ParseException below, prefixing its
		// message.
		try {
			Asn1Object obj = sequence.get(i++);
			if (obj instanceof Asn1OctetString) {
				certificate = ((Asn1OctetString) obj).getOctets();
			} else {
				throw new ParseException("Parameter 'certificate' is not of type ASNOctetString", 0);
			}

		} catch (Exception e) {
			throw new ParseException("Could not decode required parameter: " + e.getMessage(), 0);
		}
		return i;
	}

	@Override
	public void writeFields(Asn1Sequence toSequence) throws ParseException {
		super.writeFields(toSequence);
		toSequence.add(new Asn1OctetString(certificate));

	}
}

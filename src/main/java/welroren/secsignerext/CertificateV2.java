/*
 * Parses a certificate entry from an XML element. certificateId text and the Base64-decoded
 * certificate are required. The OCSP response, its production time and the CRL are optional, and
 * each becomes null when its node is absent. A ParseException from any child lookup is logged and
 * rethrown with the original message appended. Only the OCSP response has a getter.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.Date;

public class CertificateV2 {

	private final String certificateId;
	private final byte[] certificate;
	private final byte[] ocspResponse;
	private final byte[] x509Crl;
	private final Date ocspResponseProducedAt;

	/**
	 * All fields are final, so every branch must assign each one exactly once. This is why the
	 * absent-node cases assign null explicitly.
	 */
	public CertificateV2(final XmlElement xmlNode) throws ParseException {

		XmlElement child = null;
		try {
			child = xmlNode.getChild("certificateId");
		} catch (ParseException pe) {
			Logger.error(pe);
			throw new ParseException("Could not parse the certificateId node in sign-me's certificateV2 '" + xmlNode + "': " + pe.getMessage(), 0);
		}

		if (null == child) {
			throw new ParseException("certificateId node not found in the sign-me's certificateV2 '" + xmlNode + "'.", 0);
		}

		certificateId = child.getTextContent();

		try {
			child = xmlNode.getChild("certificate");
		} catch (ParseException pe) {
			Logger.error(pe);
			throw new ParseException("Could not parse the certificate node in sign-me's certificateV2 '" + xmlNode + "': " + pe.getMessage(), 0);
		}

		if (null == child) {
			throw new ParseException("certificate node not found in the sign-me's certificateV2 '" + xmlNode + "'.", 0);
		}

		// The certificate is kept as decoded bytes, not as Base64 text.
		certificate = Base64Codec.decode(child.getTextContent());

		try {
			child = xmlNode.getChild("ocspResponse");
		} catch (ParseException pe) {
			Logger.error(pe);
			throw new ParseException("Could not parse the ocspResponse node in sign-me's certificateV2 '" + xmlNode + "': " + pe.getMessage(), 0);
		}

		ocspResponse = null == child ? null : Base64Codec.decode(child.getTextContent());

		try {
			child = xmlNode.getChild("ocspResponseProducedAt");
		} catch (ParseException pe) {
			Logger.error(pe);
			throw new ParseException("Could not parse the ocspResponseProducedAt node in sign-me's certificateV2 '" + xmlNode + "': " + pe.getMessage(), 0);
		}

		if (null != child) {
			// This parse sits outside any try block, so whatever it throws is neither logged nor
			// rewrapped here.
			ocspResponseProducedAt = DateUtils.parseXmlDateTime(child.getTextContent());
		} else {
			ocspResponseProducedAt = null;
		}

		try {
			child = xmlNode.getChild("x509CRL");
		} catch (ParseException pe) {
			Logger.error(pe);
			throw new ParseException("Could not parse the x509CRL node in sign-me's certificateV2 '" + xmlNode + "': " + pe.getMessage(), 0);
		}

		x509Crl = (null == child) ? null : Base64Codec.decode(child.getTextContent());
	}

	public byte[] getOcspResponse() {
		return ocspResponse;
	}
}

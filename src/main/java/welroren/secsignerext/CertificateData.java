/*
 * Response that carries one certificate as an octet string after the BaseResponse fields. The
 * constructor fills it for sending, and parsing replaces it with the decoded bytes.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class CertificateData extends BaseResponse {

	private byte[] certificate;
	
	public CertificateData(int sid, byte[] certificate) {
		super(sid);
		// Major version 0x35 is set for every instance, whatever sid the caller passes.
		setMajorVersion(0x35);
		this.certificate = certificate;
	}

	@Override
	public int parseRequiredParams(ASN1Sequence seq) throws ParseException {
		int pos = super.parseRequiredParams(seq);
		//certificate will be an octet string
		try{
			ASN1Object octetStringObj = seq.get(pos++);
			if(octetStringObj instanceof ASN1OctetString){
				certificate = ((ASN1OctetString)octetStringObj).getOctets();
			}
			else
				throw new ParseException("Parameter 'certificate' is not of type ASNOctetString", 0);	
		}
		catch (Exception e) {
			// Every failure in the block is rethrown under this one prefix, and that includes the
			// type-mismatch ParseException above.
			throw new ParseException("Could not decode required parameter: " + e.getMessage(), 0);
		}
		return pos;
	}

	@Override
	public void writeRequiredParams(ASN1Sequence seq) throws ParseException {
		super.writeRequiredParams(seq);
		seq.add(new ASN1OctetString(certificate));
	}

}

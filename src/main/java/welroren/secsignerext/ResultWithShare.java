/*
 * Carries a result code and, when present, an encrypted share. The code is required. The share is
 * written only when non-null and read only when an element remains, so a missing share comes back
 * as null after a round trip.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

public class ResultWithShare extends VersionedMessage {

	private int resultCode;
	private byte[] encryptedShare;
	
	public ResultWithShare(int resultCode, byte[] encryptedShare) {
		// Fixed identifiers 0x03E9 and 1 are used for every instance.
		super(0x03E9, 1);
		this.resultCode = resultCode;
		this.encryptedShare = encryptedShare;
	}

	@Override
	public int parseRequiredParams(ASN1Sequence seq) throws ParseException {
		int pos = super.parseRequiredParams(seq);
		ASN1Object obj = seq.get(pos++);
		if(obj instanceof ASN1Integer){
			// intValue keeps only the low 32 bits of a larger decoded code.
			this.resultCode = ((ASN1Integer)obj).getValue().intValue();
		}
		else
			throw new ParseException("Parameter 'resultCode' is not of type ASNInteger", 0);
		
		//the encrypted share is not necessarily present
		if(pos < seq.size()){
			// A present element must be an octet string, and an IOException while reading it is
			// rethrown as a ParseException.
			ASN1Object encSharObj = seq.get(pos++);
			if(encSharObj instanceof ASN1OctetString){
				try {
					this.encryptedShare = ((ASN1OctetString)encSharObj).getOctets();
				} catch (IOException e) {
					throw new ParseException("Could not decode parameter 'encryptedShare' due to: " + e.getMessage(), 0);
				}
			} else
				throw new ParseException("Parameter 'encryptedShare' is not of type ASNOctetString", 0);
		}
		return pos;
	}

	@Override
	public void writeRequiredParams(ASN1Sequence seq) throws ParseException {
		super.writeRequiredParams(seq);
		seq.add(new ASN1Integer(BigInteger.valueOf(this.resultCode)));
		if(null != this.encryptedShare)
			seq.add(new ASN1OctetString(this.encryptedShare));
	}
}

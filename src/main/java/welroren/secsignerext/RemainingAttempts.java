/*
 * Response that carries an attempt count as one integer after the BaseResponse fields.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

public class RemainingAttempts extends BaseResponse {

	private int remainingAttempts;

	public RemainingAttempts(int cid) {
		// The one-argument form stores -1, which is written as is unless parsing replaces it.
		this(cid, -1);
	}
	
	public RemainingAttempts(int cid, int remainingAttempts) {
		// The fixed values 0x18 and 1 go to the parent together with the caller's cid.
		super(0x18, 1, cid);
		this.remainingAttempts = remainingAttempts;
	}

	@Override
	public int parseRequiredParams(ASN1Sequence seq) throws ParseException {
		int pos = super.parseRequiredParams(seq);
		ASN1Object object = seq.get(pos++);
		if(object instanceof ASN1Integer){
			// intValue keeps only the low 32 bits of a larger decoded integer.
			this.remainingAttempts = ((ASN1Integer)object).getValue().intValue();
		}
		else
			throw new ParseException("Parameter 'remainingAttempts' is not of type ASNInteger", 0);	
		return pos;
	}

	@Override
	public void writeRequiredParams(ASN1Sequence seq) throws ParseException {
		super.writeRequiredParams(seq);
		seq.add(new ASN1Integer(BigInteger.valueOf(this.remainingAttempts)));		
	}
	
	
}

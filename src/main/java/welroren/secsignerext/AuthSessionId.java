/*
 * Carries one authentication session number after the fields that ClientInfoMessage reads and
 * writes. Parsing takes the next sequence element as an integer, and writing appends the number
 * back at that same position, so the two methods stay in step.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

public class AuthSessionId extends ClientInfoMessage {

	private long authSessionId;
	
	public AuthSessionId(int cid, int sid) {
		super(cid, sid);
	}

	@Override
	public int parseRequiredParams(ASN1Sequence seq) throws ParseException {
		int pos = super.parseRequiredParams(seq);
		//authSessionId will be a integer
		ASN1Object integerObj = seq.get(pos++);
		if(integerObj instanceof ASN1Integer){
			// Narrowed with longValue, so a larger decoded integer keeps only its low 64 bits.
			this.authSessionId = ((ASN1Integer)integerObj).getValue().longValue();
		}
		else
			throw new ParseException("Parameter 'authSessionID' is not of type ASNUTF8String", 0);	
		return pos;
	}

	@Override
	public void writeRequiredParams(ASN1Sequence seq) throws ParseException {
		super.writeRequiredParams(seq);
		seq.add(new ASN1Integer(BigInteger.valueOf(this.authSessionId)));
	}

	public long getAuthSessionId() {
		return authSessionId;
	}

}

/*
 * Carries one session number as an integer after the VersionedMessage fields, read and written at
 * the same position.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

public class SessionIdentifier extends VersionedMessage {

	private long sessionId;
	
	public SessionIdentifier(int cid, int sid) {
		super(cid, sid);
	}

	@Override
	public int parseRequiredParams(ASN1Sequence seq) throws ParseException {
		int pos = super.parseRequiredParams(seq);
		//sessionId will be a integer
		ASN1Object integerObj = seq.get(pos++);
		if(integerObj instanceof ASN1Integer){
			// Read with longValue, so a larger value keeps only its low 64 bits.
			this.sessionId = ((ASN1Integer)integerObj).getValue().longValue();
		}
		else
			throw new ParseException("Parameter 'sessionId' is not of type ASNInteger", 0);	
		return pos;
	}

	@Override
	public void writeRequiredParams(ASN1Sequence seq) throws ParseException {
		super.writeRequiredParams(seq);
		// Written as the same type that parsing checks, so a parsed value writes back unchanged.
		seq.add(new ASN1Integer(BigInteger.valueOf(this.sessionId)));
	}

	public long getSessionId() {
		return sessionId;
	}

}

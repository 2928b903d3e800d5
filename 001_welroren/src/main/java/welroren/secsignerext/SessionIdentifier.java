package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Element holding one required session id integer after the base fields.
 */
public class SessionIdentifier extends ConstructedElement {

	private long sessionId;
	
	public SessionIdentifier(int cid, int sid) {
		super(cid, sid);
	}

	@Override
	public int parseRequiredParams(ASNSequenceOrSet seq) throws ParseException {
		int pos = super.parseRequiredParams(seq);
		//sessionId will be a integer
		ASNObject integerObj = seq.get(pos++);
		if(integerObj instanceof ASNInteger){
			// longValue keeps only the low 64 bits of the decoded integer, so values beyond the
			// long range wrap.
			this.sessionId = ((ASNInteger)integerObj).getValue().longValue();
		}
		else
			throw new ParseException("Parameter 'sessionId' is not of type ASNInteger", 0);	
		return pos;
	}

	@Override
	public void writeRequiredParams(ASNSequenceOrSet seq) throws ParseException {
		super.writeRequiredParams(seq);
		seq.add(new ASNInteger(BigInteger.valueOf(this.sessionId)));
	}

	public long getSessionId() {
		return sessionId;
	}

}

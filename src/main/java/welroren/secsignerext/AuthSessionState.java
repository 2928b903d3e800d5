/*
 * Holds an integer session state and a user name after the ClientInfoMessage fields, in that
 * order. Parsing reads both back in the same order and rejects each element whose type differs,
 * and writing fails before it appends a user name that was never set.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

public class AuthSessionState extends ClientInfoMessage {

	private int authSessionState;
	private String userName;

	/**
	 * Fixed identifiers 5003 and 1 go to the parent for every instance, so callers supply only the
	 * state and the name.
	 */
	public AuthSessionState() {
		super(5003, 1);
	}

	@Override
	public int parseRequiredParams(ASN1Sequence seq) throws ParseException {
		int pos = super.parseRequiredParams(seq);
		ASN1Object objectState = seq.get(pos++);
		if(objectState instanceof ASN1Integer){
			this.authSessionState = ((ASN1Integer)objectState).getValue().intValue();
		}
		else
			throw new ParseException("Parameter 'authSessionState' is not of type ASNInteger", 0);
		// Accepted only as IA5 text, and its toString becomes the stored name.
		ASN1Object objectUserName = seq.get(pos++);
		if(objectUserName instanceof Asn1Ia5Text){
			this.userName = objectUserName.toString();
		}
		else
			throw new ParseException("Parameter 'secSignIdUserName' is not of type ASNUTF8String", 0);
		return pos;
	}

	@Override
	public void writeRequiredParams(ASN1Sequence seq) throws ParseException {
		super.writeRequiredParams(seq);
		seq.add(new ASN1Integer(BigInteger.valueOf(this.authSessionState)));
		// The name is required and is appended after the state integer.
		if(null == this.userName )
			throw new ParseException("Parameter 'secSignIdUserName' is missing", 0);
		seq.add(new Asn1Ia5Text(this.userName));
	}

	/**
	 * Neither value has a constructor argument, so these setters must run before writing. Without
	 * a user name, writeRequiredParams throws after it has already appended the state.
	 */
	public void setAuthSessionState(int authSessionState) {
		this.authSessionState = authSessionState;
	}

	public void setSecSignIdUserName(String userName) {
		this.userName = userName;
	}
	
}

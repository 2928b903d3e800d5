package welroren.secsignerext;

import java.text.ParseException;

/**
 * ASN.1 definition: <br/>
 * <pre>{@code <br/>
 * S_UserData ::= CONSTRUCTOR {
 * 	INHERIT BaseResponse,
 * 	REQUIRED
 * 		userData PersonalUserData ,
 * 	OPTIONAL
 * 	BODY
 * 		nil }
 * }</pre>
 * 
 * <br/>
 * See also:<br/>
 * {@link BaseResponse}<br/>
 * {@link PersonalUserData}
 */
public class UserDataMessage extends BaseResponse {
	
	private PersonalUserData userData;
	
	/**
	 * Fixes the version at 20.1. userData must be set before encoding, because writeRequiredParams
	 * calls toAsn on it.
	 */
	public UserDataMessage(int serverMessageType) {
		super(20, 1, serverMessageType);
	}
	
	@Override
	public int parseRequiredParams(ASN1Sequence seq) throws ParseException {
		int firstIndex = super.parseRequiredParams(seq);
		ASN1Object userDataObj = seq.get(firstIndex++);
		
		// The nested sequence is handed whole to PersonalUserData; only its type is checked here.
		if (userDataObj instanceof ASN1Sequence) {
			ASN1Sequence userDataSeq = (ASN1Sequence) userDataObj;
			this.userData = new PersonalUserData(userDataSeq);
		} else {
			throw new ParseException("Parameter 'userData' is not of type ASNSequenceOrSet", 0);
		}
		
		return firstIndex;
	}
	
	@Override
	public void writeRequiredParams(ASN1Sequence seq) throws ParseException {
		super.writeRequiredParams(seq);
		
		seq.add(this.userData.toAsn());
	}
	
	public void setUserData(PersonalUserData userData) {
		this.userData = userData;
	}

}

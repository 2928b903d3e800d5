package welroren.secsignerext;

import java.text.ParseException;

/**
 * Response carrying an authorization code and a redirect URL as two UTF-8 strings.
 */
public class AuthorizationRecord extends BaseResponse {

	private String authorizationCode;
	private String redirectUrl;
	
	public AuthorizationRecord(int type) {
		super(type);
		setMajorVersion(73);
	}
	@Override
	public int parseRequiredParams(ASN1Sequence array) throws ParseException {
		
		int index = super.parseRequiredParams(array);
		
		// code
		if (index < array.size()) {
			ASN1Object param = array.get(index++);
			if (param instanceof Asn1Utf8String) {
				authorizationCode = param.toString();
			} else throw new ParseException("Parameter 'authorizationCode' is not of type ASNUTF8String", 0);
		}
		// redirectUrl
		if (index < array.size()) {
			ASN1Object param = array.get(index++);
			if (param instanceof Asn1Utf8String) {
				redirectUrl = param.toString();
			} else throw new ParseException("Parameter 'redirectUrl' is not of type ASNUTF8String", 0);
		} 
		return index;	
	}
	@Override
	public void writeRequiredParams(ASN1Sequence array) throws ParseException {
		super.writeRequiredParams(array);
		// Only the strings that are set are written, code first, so the parser finds them in order.
		if (authorizationCode != null) {
			array.add(new Asn1Utf8String(authorizationCode));
			if (redirectUrl != null) {
				array.add(new Asn1Utf8String(redirectUrl));
			}
		}
	}
	/**
	 * @param authorizationCode The authorizationCode to set.
	 */
	public void setAuthorizationCode(String authorizationCode) {
		this.authorizationCode = authorizationCode;
	}
	/**
	 * @param redirectUrl The redirectUrl to set.
	 */
	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}
}

/*
 * Holds one restoration code as a UTF8 string after the base parameters, with major version 43.
 * The value given to the constructor is what gets written, and parsing replaces it.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class RestorationRequest extends BaseResponse {

	private String restorationCode;

	public RestorationRequest(int type, String restorationCode) {
		super(type);
		setMajorVersion(43);
		this.restorationCode = restorationCode;
	}
	@Override
	public int parseRequiredParams(ASN1Sequence array) throws ParseException {
		int index = super.parseRequiredParams(array);
		// A value that is not a string fails the parse; on success, index points one past the
		// code.
		ASN1Object value = array.get(index++);
		if (value instanceof Asn1Utf8String) {
			restorationCode = value.toString();
		} else throw new ParseException("Parameter 'restorationCode' is not of type ASNUTF8String", 0);
		return index;
	}	
	@Override
	public void writeRequiredParams(ASN1Sequence array) throws ParseException {
		super.writeRequiredParams(array);
		array.add(new Asn1Utf8String(restorationCode));
	}
}

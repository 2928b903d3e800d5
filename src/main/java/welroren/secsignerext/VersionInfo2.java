/*
 * Extends ClientInfoMessage with one more UTF8 string, versionNumber2, placed right after the
 * parent's required parameters on both write and parse.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class VersionInfo2 extends ClientInfoMessage {

	private String versionNumber2;
	
	public VersionInfo2(int type, int version) {
		super(type, version);
	}
	@Override
	public int parseRequiredParams(ASN1Sequence array) throws ParseException {
		int index = super.parseRequiredParams(array);
		// Reading takes the one slot past the parent's index and rejects anything but a UTF8
		// string.
		ASN1Object p = array.get(index++);
		if (p instanceof Asn1Utf8String) {
			this.versionNumber2 = p.toString();
		} else throw new ParseException("Parameter 'versionNumber' is not of type ASNUTF8String", 0);

		return index;
	}
	@Override
	public void writeRequiredParams(ASN1Sequence array) throws ParseException {
		super.writeRequiredParams(array);
		array.add(new Asn1Utf8String(this.versionNumber2));
	}
}

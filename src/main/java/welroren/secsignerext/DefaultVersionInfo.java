/*
 * Gives ClientInfoMessage a no-argument constructor with fixed defaults, while the two-argument
 * form passes any type and version straight through.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * Adds nothing to ClientInfoMessage; both overrides only delegate.
 */
public class DefaultVersionInfo extends ClientInfoMessage {

	public DefaultVersionInfo() {
		// Default type 56, version 1.
		this(56, 1);
	}
	public DefaultVersionInfo(int type, int version) {
		super(type, version);
	}
	@Override
	public int parseRequiredParams(ASN1Sequence array) throws ParseException {
		// The parent's end index is returned unchanged.
		return super.parseRequiredParams(array);
	}
	@Override
	public void writeRequiredParams(ASN1Sequence array) throws ParseException {
		super.writeRequiredParams(array);
	}
}

/*
 * Gives VersionedMessage a no-argument constructor with fixed defaults, while the two-argument
 * form still passes any type and version through unchanged.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * Adds nothing to VersionedMessage; the overrides only delegate.
 */
public class DefaultConstructedWrapper extends VersionedMessage {

	public DefaultConstructedWrapper() {
		// Default type 54, version 1.
		this(54, 1);
	}
	public DefaultConstructedWrapper(int type, int version) {
		super(type, version);
	}
	@Override
	public int parseRequiredParams(ASN1Sequence array) throws ParseException {
		// The index returned is where the parent stopped reading.
		return super.parseRequiredParams(array);
	}
	@Override
	public void writeRequiredParams(ASN1Sequence array) throws ParseException {
		super.writeRequiredParams(array);
	}
}

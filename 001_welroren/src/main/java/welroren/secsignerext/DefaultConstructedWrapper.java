package welroren.secsignerext;

import java.text.ParseException;

/**
 * Adds nothing to ConstructedElement; the overrides only delegate.
 */
public class DefaultConstructedWrapper extends ConstructedElement {

	public DefaultConstructedWrapper() {
		// Default type 54, version 1.
		this(54, 1);
	}
	public DefaultConstructedWrapper(int type, int version) {
		super(type, version);
	}
	@Override
	public int parseFields(ASNSequenceOrSet array) throws ParseException {
		return super.parseFields(array);
	}
	@Override
	public void writeFields(ASNSequenceOrSet array) throws ParseException {
		super.writeFields(array);
	}
}

package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored incr hash tree msg (table IncrHashTreeMsg).
 */
public class IncrHashTreeMsg extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}

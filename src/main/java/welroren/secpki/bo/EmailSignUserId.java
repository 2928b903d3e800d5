package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored email sign user id (table EmailSignUserId).
 */
public class EmailSignUserId extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}

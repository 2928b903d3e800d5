/*
 * Entity type with no attributes of its own: defAttributes hands back an empty array of names.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored revoc reason type (table RevocReasonType).
 */
public class RevocReasonType extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}

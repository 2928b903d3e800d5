/*
 * Entity for table SigExtData that declares no fields of its own, so defAttributes returns an
 * empty name array.
 */
package welroren.bo;

import welroren.secsignerext.Entity;

/**
 * Stored sig ext data (table SigExtData).
 */
public class SigExtData extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}

package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored sec sign id use type (table SecSignIDUseType).
 */
public class SecSignIDUseType extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "description" };


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}

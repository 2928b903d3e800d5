package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored sec sign id del type (table SecSignIdDelType).
 */
public class SecSignIdDelType extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}

package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored rem sig action type (table RemSigActionType).
 */
public class RemSigActionType extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}

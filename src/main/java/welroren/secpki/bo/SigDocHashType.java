package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored sig doc hash type (table SigDocHashType).
 */
public class SigDocHashType extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}

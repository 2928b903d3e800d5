package welroren.bo;

import welroren.secsignerext.Entity;

/**
 * Stored sec translation (table SecTranslation).
 */
public class SecTranslation extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}

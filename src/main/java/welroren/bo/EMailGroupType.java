package welroren.bo;

import welroren.secsignerext.Entity;

/**
 * Stored e mail group type (table EMailGroupType).
 */
public class EMailGroupType extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}

/*
 * Stored row type with no attributes of its own: defAttributes returns an empty array.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;

/**
 * Stored user id type (table UserIdType).
 */
public class UserIdType extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}

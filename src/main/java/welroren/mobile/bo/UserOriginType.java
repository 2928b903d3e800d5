/*
 * Entity subclass with no attribute fields of its own; defAttributes returns its empty,
 * zero-length name list.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored user origin type (table UserOriginType).
 */
public class UserOriginType extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}

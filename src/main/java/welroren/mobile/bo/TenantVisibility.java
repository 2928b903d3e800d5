/*
 * Entity subclass declaring no attribute fields of its own; its attribute list is empty, so
 * defAttributes returns a zero-length array.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored tenant visibility (table TenantVisibility).
 */
public class TenantVisibility extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}

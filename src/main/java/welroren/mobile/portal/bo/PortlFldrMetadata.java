/*
 * Entity subclass declaring no attribute fields of its own; its attribute list is empty, so
 * defAttributes returns a zero-length array.
 */
package welroren.mobile.portal.bo;

import welroren.secsignerext.Entity;

/**
 * Stored portl fldr metadata (table PortlFldrMetadata).
 */
public class PortlFldrMetadata extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}

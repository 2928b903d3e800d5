/*
 * Entity subclass that declares no attribute fields of its own, so defAttributes hands back an
 * empty, zero-length name list.
 */
package welroren.mobile.bo;

import welroren.secsignerext.Entity;

/**
 * Stored stripe ta type (table StripeTAType).
 */
public class StripeTAType extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}

/*
 * Entity for log subject types that declares no attributes of its own; defAttributes returns an
 * empty array, not null.
 */
package welroren.log.bo;

import welroren.secsignerext.Entity;

/**
 * Stored log subject type (table LogSubjectType).
 */
public class LogSubjectType extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = {  };


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}

package welroren.bo;

import welroren.secsignerext.Entity;

/**
 * Association row that grants a group access to an object, such as a seal configuration or a
 * workflow context.
 */
public abstract class AccessAssociation extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/** @return the object the access is granted to, if it has been loaded */
	public abstract Entity getAssociatedObject();

	/** @return the group that is granted access, if it has been loaded */
	public abstract Entity getAssociatedGroup();
}

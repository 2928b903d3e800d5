/*
 * Holds one IdProfile reference and gives idProfile as its only attribute name to its Entity base
 * through defAttributes.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;

/**
 * Stored active directory user profile (table ActiveDirectoryUserProfile).
 */
public class ActiveDirectoryUserProfile extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "idProfile" };

	private IdProfile idProfile;

	@Override
	public String[] defAttributes() {
		// Returns the same static array on every call, not a copy.
		return attributeNames;
	}

	public IdProfile getIdProfile() {
		return idProfile;
	}

	public void setIdProfile(IdProfile idProfile) {
		this.idProfile = idProfile;
	}
}

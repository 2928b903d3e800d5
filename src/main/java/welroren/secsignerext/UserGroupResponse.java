/*
 * Response holding one UserGroup, set and read through plain accessors beside SecPKIResponse's
 * result and errors.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class UserGroupResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100006L;

	private welroren.user.bo.UserGroup userGroup;

	public UserGroupResponse() {
	}

	public UserGroupResponse(int result, String errors) {
		super(result, errors);
	}

	/**
	 * User group data
	 */
	public void setUserGroup(welroren.user.bo.UserGroup userGroup) {
		// Stores the object itself; no copy is made.
		this.userGroup = userGroup;
	}

	public welroren.user.bo.UserGroup getUserGroup() {
		return this.userGroup;
	}

}

/*
 * Response pairing an array of Org entries with one UserId, each set and read through plain
 * accessors beside SecPKIResponse's result and errors.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class OrgUserResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100007L;

	private welroren.bo.Org[] orgs;

	private welroren.user.bo.UserId user;

	public OrgUserResponse() {
	}

	public OrgUserResponse(int result, String errors) {
		super(result, errors);
	}

	/**
	 * Organizations
	 */
	public void setOrgs(welroren.bo.Org[] orgs) {
		// The array is kept as passed, so later changes by the caller are visible through
		// getOrgs().
		this.orgs = orgs;
	}

	public welroren.bo.Org[] getOrgs() {
		return this.orgs;
	}

	/**
	 * User data
	 */
	public void setUser(welroren.user.bo.UserId user) {
		this.user = user;
	}

	public welroren.user.bo.UserId getUser() {
		return this.user;
	}

}

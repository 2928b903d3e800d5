/*
 * Response exposing an array of UserId values through getUsers(), which returns the stored array
 * itself, not a copy.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class UserArrayResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100006L;

	private welroren.user.bo.UserId[] users;

	public UserArrayResponse() {
	}

	public UserArrayResponse(int result, String errors) {
		super(result, errors);
	}

	/**
	 * Users result
	 */
	public welroren.user.bo.UserId[] getUsers() {
		return this.users;
	}

}

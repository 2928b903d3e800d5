/*
 * Response exposing one UserId; the field is protected, so subclasses and classes in this package
 * can assign it directly.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class UserResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;

	protected welroren.user.bo.UserId user;

	public UserResponse() {
	}

	public UserResponse(int result, String errors) {
		super(result, errors);
	}

	/**
	 * The user
	 */
	public welroren.user.bo.UserId getUser() {
		return user;
	}

}

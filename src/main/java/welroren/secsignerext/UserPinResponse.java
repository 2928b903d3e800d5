/*
 * Response carrying a UserId, a Pin and a confirmed flag; the flag starts false and confirm() can
 * only set it to true, never back.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class UserPinResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100012L;

	private welroren.user.bo.UserId user;
	
	private boolean confirmed;

	private welroren.pintan.bo.Pin pin;

	public UserPinResponse() {
	}

	public UserPinResponse(int result, String errors) {
		super(result, errors);
	}

	/**
	 * User identifier
	 */
	public void setUser(welroren.user.bo.UserId user) {
		this.user = user;
	}

	public welroren.user.bo.UserId getUser() {
		return this.user;
	}

	/**
	 * Confirmation mark
	 */
	public void confirm() {
		this.confirmed = true;
	}

	public boolean isConfirmed() {
		return this.confirmed;
	}

	/**
	 * The PIN
	 */
	public void setPin(welroren.pintan.bo.Pin pin) {
		// Stores the Pin object itself, not a copy.
		this.pin = pin;
	}

}

package welroren.pintan.bo;

import welroren.secpki.api.SecPKIResponse;

/**
 * Answer of the PIN/TAN server to a {@link ReqCreateAccount}: the status and, on success, the
 * created PIN account.
 */
public class ResCreateAccount extends SecPKIResponse {

	private static final long serialVersionUID = 100001L;

	private Pin pin;

	/** A successful response. */
	public ResCreateAccount() {
	}

	/** An error response. */
	public ResCreateAccount(int statusCode, String statusMsg) {
		super(statusCode, statusMsg);
	}

	public Pin getPin() {
		return pin;
	}

	public void setPin(Pin pin) {
		this.pin = pin;
	}
}

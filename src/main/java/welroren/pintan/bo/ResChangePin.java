package welroren.pintan.bo;

import welroren.secpki.api.SecPKIResponse;

/**
 * Answer of the PIN/TAN server to a {@link ReqChangePin}.
 */
public class ResChangePin extends SecPKIResponse {

	private static final long serialVersionUID = 100001L;

	/** A successful response. */
	public ResChangePin() {
	}

	/** An error response. */
	public ResChangePin(int statusCode, String statusMsg) {
		super(statusCode, statusMsg);
	}
}

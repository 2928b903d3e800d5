package welroren.secpki.api;

import java.io.Serializable;

/**
 * The answer of the SecPKI server to a {@link SecPKIRequest}: a status code (0 for success) and a
 * status message, plus whatever payload the subclass carries.
 */
public class SecPKIResponse implements Serializable {

	private static final long serialVersionUID = 100001L;

	private int statusCode;
	private String statusMsg;

	/** A successful response. */
	public SecPKIResponse() {
	}

	/** A response with the given status code and message, e.g. an error. */
	public SecPKIResponse(int statusCode, String statusMsg) {
		this.statusCode = statusCode;
		this.statusMsg = statusMsg;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusMsg() {
		return statusMsg;
	}

	public void setStatusMsg(String statusMsg) {
		this.statusMsg = statusMsg;
	}
}

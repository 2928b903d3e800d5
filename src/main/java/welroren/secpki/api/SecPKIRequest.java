package welroren.secpki.api;

import java.io.Serializable;

/**
 * A request to the SecPKI server, sent as a serialised object or SOAP body. It names the server
 * method that handles it and gives the reply of its own type that carries an error.
 */
public abstract class SecPKIRequest implements Serializable {

	private static final long serialVersionUID = 100001L;

	private String username;
	private String password;
	private String clientName;

	/**
	 * @return the handling server method as {@code "<package>.<ServerClass>.<method>"}.
	 */
	public abstract String getRequestName();

	/**
	 * @return the response of this request's type carrying the given error code and message.
	 */
	public abstract SecPKIResponse getErrorResponse(int errorCode, String errorMessage);

	/**
	 * Sets the application PIN account the request is made with.
	 *
	 * @param clientName short name of the sender's organisation; may be null.
	 */
	public void setApplicationPINAuthentication(String username, String password, String clientName) {
		this.username = username;
		this.password = password;
		this.clientName = clientName;
	}

}

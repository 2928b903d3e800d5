package welroren.pintan.bo;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Request to the PIN/TAN server to give a PIN account a new PIN.
 */
public class ReqChangePin extends SecPKIRequest {

	private static final long serialVersionUID = 100001L;

	private String newPIN;

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pintan.PINTANSecAppServer.changePin";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new ResChangePin(errorCode, errorMessage);
	}

	public String getNewPIN() {
		return newPIN;
	}

	public void setNewPIN(String newPIN) {
		this.newPIN = newPIN;
	}
}

/*
 * Request that carries a session id to cancel an authentication session, names the remote
 * operation it calls, and builds its own typed error response.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class CancelAuthSessionRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100004L;

	private long sessionId;

	public void setSessionId(long id) {
      sessionId = id;
    }
    
    @Override
    public String getRequestName() {
      return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.cancelAuthSession";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorcode, String errormessage) {
    	// Wraps the given error code and message in the cancel-specific error response type.
    	return new CancelAuthSessionErrorResponse(errorcode, errormessage);
    }
}

/*
 * Request for the remote getAuthSessionState operation, holding the session id to query and
 * mapping failures to GetAuthSessionStateErrorResponse.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class GetAuthSessionStateRequest extends SecPKIRequest {

    private static final long serialVersionUID = 20190522001L; //yyyyMMddXXX

    /**
     * Defaults to 0 until setAuthSessionId stores a value; the setter accepts any long without
     * checks.
     */
    private long authSessionId;

    public void setAuthSessionId(long authSessionId) {
        this.authSessionId = authSessionId;
    }


    @Override public String getRequestName() {
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.getAuthSessionState";
    }

    @Override public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        return new GetAuthSessionStateErrorResponse(errorCode, errorMessage);
    }
}

/*
 * Request naming the remote lockSecSignID operation. Its getErrorResponse builds a
 * LockSecSignIdErrorResponse from the failure code and message it receives.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class LockSecSignIdRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100006L;

    @Override public String getRequestName() {
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.lockSecSignID";
    }

    @Override public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        return new LockSecSignIdErrorResponse(errorCode, errorMessage);
    }
}

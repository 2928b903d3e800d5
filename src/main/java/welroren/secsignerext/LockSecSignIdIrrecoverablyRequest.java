/*
 * Request naming the remote lockSecSignIDIrrecoverably operation. Its getErrorResponse turns a
 * failure code and message into a LockSecSignIdIrrecoverablyErrorResponse for the caller.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class LockSecSignIdIrrecoverablyRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100006L;

    @Override public String getRequestName() {
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.lockSecSignIDIrrecoverably";
    }

    @Override public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        return new LockSecSignIdIrrecoverablyErrorResponse(errorCode, errorMessage);
    }
}

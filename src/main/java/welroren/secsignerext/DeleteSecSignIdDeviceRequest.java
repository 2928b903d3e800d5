/*
 * Request naming the remote deleteSecSignIDDevice operation. Its getErrorResponse wraps any error
 * code and message in a DeleteSecSignIdDeviceErrorResponse, so callers get an error type that
 * matches this request.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class DeleteSecSignIdDeviceRequest extends SecPKIRequest {

    private static final long serialVersionUID = 20170911001L; //yyyyMMddXXX

    @Override public String getRequestName() {
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.deleteSecSignIDDevice";
    }

    @Override public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        return new DeleteSecSignIdDeviceErrorResponse(errorCode, errorMessage);
    }
}

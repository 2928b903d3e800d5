/*
 * Request naming the remote deleteSecSignID operation. Its getErrorResponse builds a
 * DeleteSecSignIdErrorResponse from the code and message it is given.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class DeleteSecSignIdRequest extends SecPKIRequest {

    private static final long serialVersionUID = 20170911001L; //yyyyMMddXXX

    @Override public String getRequestName() {
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.deleteSecSignID";
    }

    @Override public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        return new DeleteSecSignIdErrorResponse(errorCode, errorMessage);
    }
}

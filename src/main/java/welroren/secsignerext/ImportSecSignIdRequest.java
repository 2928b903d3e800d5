/*
 * Request naming the remote importSecSignID operation. Like the create request, it reports
 * failures through the shared SecSignErrorResponse type rather than a type of its own.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ImportSecSignIdRequest extends SecPKIRequest {

    private static final long serialVersionUID = 20240718002L; //yyyyMMddXXX

    @Override public String getRequestName() {
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.importSecSignID";
    }

    @Override public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        return new SecSignErrorResponse(errorCode, errorMessage);
    }
}

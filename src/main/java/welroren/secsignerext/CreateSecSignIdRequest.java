/*
 * Names the remote createSecSignID operation and reports its failures as SecSignErrorResponse
 * objects.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class CreateSecSignIdRequest extends SecPKIRequest {

    private static final long serialVersionUID = 20240718001L; //yyyyMMddXXX

    /**
     * Starting values: keyIndex 1, generateKey on, and useTee, forceNew and activateOnCreate off
     * until changed.
     */
    private long keyIndex = 1;
    private Boolean useTee = false;
    private Boolean generateKey = true;
    private Boolean forceNew = false;
    private Boolean activateOnCreate = false;

    @Override public String getRequestName() {
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.createSecSignID";
    }

    @Override public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        return new SecSignErrorResponse(errorCode, errorMessage);
    }
}

/*
 * Error response for a failed SecSignID device deletion; the two-argument constructor hands the
 * code and message straight to SecPKIResponse.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class DeleteSecSignIdDeviceErrorResponse extends SecPKIResponse {

    private static final long serialVersionUID = 201706070001L; //yyyyMMddXXXX

    public DeleteSecSignIdDeviceErrorResponse() {
    }

    public DeleteSecSignIdDeviceErrorResponse(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}

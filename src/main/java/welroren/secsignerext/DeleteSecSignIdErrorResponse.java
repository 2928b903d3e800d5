/*
 * Error response for a failed SecSignID deletion, built either empty or from a code and message
 * passed to SecPKIResponse.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class DeleteSecSignIdErrorResponse extends SecPKIResponse {

    private static final long serialVersionUID = 201709110001L; //yyyyMMddXXXX

    public DeleteSecSignIdErrorResponse() {
    }

    public DeleteSecSignIdErrorResponse(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}

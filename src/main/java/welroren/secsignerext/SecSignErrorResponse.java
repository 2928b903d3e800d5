/*
 * General error response used by both the create and the import requests; it forwards a code and
 * message to SecPKIResponse.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class SecSignErrorResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100004L;


    public SecSignErrorResponse() {
    }

    public SecSignErrorResponse(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}

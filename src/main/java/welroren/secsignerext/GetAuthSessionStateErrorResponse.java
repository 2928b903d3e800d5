/*
 * Keeps the error code and message of a failed session state query in the fields it inherits from
 * SecPKIResponse.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * Returned by GetAuthSessionStateRequest when it reports a failure.
 */
public class GetAuthSessionStateErrorResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;

    public GetAuthSessionStateErrorResponse() {
    }

    public GetAuthSessionStateErrorResponse(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}

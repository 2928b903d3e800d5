/*
 * Error response type holding a numeric code and message, which the two-argument constructor
 * passes unchanged to SecPKIResponse.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public class CancelAuthSessionErrorResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100004L;


    public CancelAuthSessionErrorResponse() {
    }

    public CancelAuthSessionErrorResponse(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}

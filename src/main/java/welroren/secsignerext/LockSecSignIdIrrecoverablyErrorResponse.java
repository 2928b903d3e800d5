/*
 * Failure response for an irrecoverable lock request, carrying an error code and message through
 * the SecPKIResponse constructor, or neither with the no-argument constructor.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * Returned by LockSecSignIdIrrecoverablyRequest when it reports a failure.
 */
public class LockSecSignIdIrrecoverablyErrorResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;

    public LockSecSignIdIrrecoverablyErrorResponse() {
    }

    public LockSecSignIdIrrecoverablyErrorResponse(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}

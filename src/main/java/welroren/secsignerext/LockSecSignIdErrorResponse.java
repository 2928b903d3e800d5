/*
 * Error response that passes its error code and message to SecPKIResponse; the no-argument
 * constructor leaves both as SecPKIResponse sets them.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * Returned by LockSecSignIdRequest when it reports a failure.
 */
public class LockSecSignIdErrorResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;

    public LockSecSignIdErrorResponse() {
    }

    public LockSecSignIdErrorResponse(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}

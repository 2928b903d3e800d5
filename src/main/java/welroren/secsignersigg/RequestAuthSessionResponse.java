package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * Response to RequestAuthSessionRequest; also carries the error when the request fails.
 */
public class RequestAuthSessionResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;

    public RequestAuthSessionResponse() {
    }

    public RequestAuthSessionResponse(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}

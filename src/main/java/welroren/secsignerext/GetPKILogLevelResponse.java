package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * Response to PKILogLevelRequest; also carries the error when the request fails.
 */
public class GetPKILogLevelResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;

    public GetPKILogLevelResponse() {
    }

    public GetPKILogLevelResponse(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}

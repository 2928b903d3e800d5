package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * Response to CreateSoftKeyRequest; also carries the error when the request fails.
 */
public class CreateSoftKeyResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;

    public CreateSoftKeyResponse() {
    }

    public CreateSoftKeyResponse(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}

package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * Response to CreateDbUserRequest; also carries the error when the request fails.
 */
public class CreateDbUserResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;

    public CreateDbUserResponse() {
    }

    public CreateDbUserResponse(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}

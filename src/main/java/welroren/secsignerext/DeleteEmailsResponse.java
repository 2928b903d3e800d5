package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * Response to DeleteEmailsRequest; also carries the error when the request fails.
 */
public class DeleteEmailsResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;

    public DeleteEmailsResponse() {
    }

    public DeleteEmailsResponse(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}

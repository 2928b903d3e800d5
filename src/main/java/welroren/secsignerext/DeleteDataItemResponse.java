package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * Response to DeleteDataItemRequest; also carries the error when the request fails.
 */
public class DeleteDataItemResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;

    public DeleteDataItemResponse() {
    }

    public DeleteDataItemResponse(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}

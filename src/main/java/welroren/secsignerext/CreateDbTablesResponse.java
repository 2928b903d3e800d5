package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

/**
 * Response to CreateDbTablesRequest; also carries the error when the request fails.
 */
public class CreateDbTablesResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;

    public CreateDbTablesResponse() {
    }

    public CreateDbTablesResponse(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}

package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * Response to SendEmailToSecSignIdRequest; also carries the error when the request fails.
 */
public class SendEmailToSecSignIdResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;

    public SendEmailToSecSignIdResponse() {
    }

    public SendEmailToSecSignIdResponse(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}

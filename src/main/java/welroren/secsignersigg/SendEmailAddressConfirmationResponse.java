package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * Response to SendEmailAddressConfirmationRequest; also carries the error when the request fails.
 */
public class SendEmailAddressConfirmationResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;

    public SendEmailAddressConfirmationResponse() {
    }

    public SendEmailAddressConfirmationResponse(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}

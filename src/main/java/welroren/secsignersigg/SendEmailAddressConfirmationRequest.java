/*
 * Names the server-side sendEmailAddressConfirmation operation. When that call fails, the error
 * code and message are returned in a SendEmailAddressConfirmationResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class SendEmailAddressConfirmationRequest extends SecPKIRequest {
  private static final long serialVersionUID = 100002L;

  @Override
  public String getRequestName() {
    return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.sendEmailAddressConfirmation";
  }

  @Override
  public SecPKIResponse getErrorResponse(int errorCode, String errorMsg) {   
    return new SendEmailAddressConfirmationResponse(errorCode, errorMsg);
  }

}

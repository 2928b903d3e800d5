/*
 * Names the server-side sendEMailToSecSignID operation. A failed call is reported through a
 * SendEmailToSecSignIdResponse built from the error code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class SendEmailToSecSignIdRequest extends SecPKIRequest {
  private static final long serialVersionUID = 100007L;
  
  @Override
  public String getRequestName() {
    return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.sendEMailToSecSignID";
  }

  @Override
  public SecPKIResponse getErrorResponse(int errorCode, String errorMsg) {
    return new SendEmailToSecSignIdResponse(errorCode, errorMsg);
  }

}

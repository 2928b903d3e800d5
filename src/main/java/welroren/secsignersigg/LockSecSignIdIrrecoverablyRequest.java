/*
 * Names the server-side lockSecSignIDIrrecoverably operation. A failure is returned as a
 * LockSecSignIdIrrecoverablyResponse carrying the error code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class LockSecSignIdIrrecoverablyRequest extends SecPKIRequest {
  private static final long serialVersionUID = 100006L;
  
  @Override
  public String getRequestName() {
    return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.lockSecSignIDIrrecoverably";
  }

  @Override
  public SecPKIResponse getErrorResponse(int errorCode, String errorMsg) {
    return new LockSecSignIdIrrecoverablyResponse(errorCode, errorMsg);
  }

}

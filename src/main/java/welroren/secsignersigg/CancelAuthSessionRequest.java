/*
 * Carries the ID of an authentication session to cancel and names the server-side
 * cancelAuthSession operation. A failed call yields a CancelAuthSessionResponse with the error
 * code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class CancelAuthSessionRequest extends SecPKIRequest {
  private static final long serialVersionUID = 100004L;

  /**
   * Holds 0 until setAuthSessionId is called.
   */
  private long authSessionId;
  
  public void setAuthSessionId(long authSessionId) {
    this.authSessionId = authSessionId;
  }
  
  @Override
  public String getRequestName() {
    return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.cancelAuthSession";
  }

  @Override
  public SecPKIResponse getErrorResponse(int errorCode, String errorMsg) {
    return new CancelAuthSessionResponse(errorCode, errorMsg);
  }

}

/*
 * Carries an authentication session ID for the server-side getAuthSessionState operation. A failed
 * call is reported through a GetAuthSessionStateResponse holding the error code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class GetAuthSessionStateRequest extends SecPKIRequest {
  private static final long serialVersionUID = 20190522001L;

  /**
   * Stays 0 until setAuthSessionId is called.
   */
  private long authSessionId;
  
  public void setAuthSessionId(long authSessionId) {
    this.authSessionId = authSessionId;
  }
  
  @Override
  public String getRequestName() {
    return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.getAuthSessionState";
  }

  @Override
  public SecPKIResponse getErrorResponse(int errorCode, String errorMsg) {
    return new GetAuthSessionStateResponse(errorCode, errorMsg);
  }

}

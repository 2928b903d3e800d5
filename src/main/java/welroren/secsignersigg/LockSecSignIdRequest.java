/*
 * Names the server-side lockSecSignID operation. When the call fails, the error code and message
 * are wrapped in a LockSecSignIdResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class LockSecSignIdRequest extends SecPKIRequest {
  private static final long serialVersionUID = 100006L;
  
  @Override
  public String getRequestName() {
    return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.lockSecSignID";
  }

  @Override
  public SecPKIResponse getErrorResponse(int errorCode, String errorMsg) {
    return new LockSecSignIdResponse(errorCode, errorMsg);
  }

}

/*
 * Names the server-side deleteSecSignID operation. A failed call is reported through a
 * DeleteSecSignIdResponse built from the error code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class DeleteSecSignIdRequest extends SecPKIRequest {
  private static final long serialVersionUID = 20170911001L;

  @Override
  public String getRequestName() {
    return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.deleteSecSignID";
  }

  @Override
  public SecPKIResponse getErrorResponse(int errorCode, String errorMsg) {
    return new DeleteSecSignIdResponse(errorCode, errorMsg);
  }

}

/*
 * Names the server-side deleteSecSignIDDevice operation. When that call fails, the error code and
 * message are wrapped in a DeleteSecSignIdDeviceResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class DeleteSecSignIdDeviceRequest extends SecPKIRequest {
  private static final long serialVersionUID = 20170911001L;

  @Override
  public String getRequestName() {
    return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.deleteSecSignIDDevice";
  }

  @Override
  public SecPKIResponse getErrorResponse(int errorCode, String errorMsg) {
    return new DeleteSecSignIdDeviceResponse(errorCode, errorMsg);
  }

}

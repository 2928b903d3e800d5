/*
 * Names the server-side importSecSignID operation. When that call fails, the error code and
 * message come back in a CreateSecSignIdResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ImportSecSignIdRequest extends SecPKIRequest {
  private static final long serialVersionUID = 20240718002L;

  @Override
  public String getRequestName() {
    return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.importSecSignID";
  }

  @Override
  public SecPKIResponse getErrorResponse(int errorCode, String errorMsg) {
    return new CreateSecSignIdResponse(errorCode, errorMsg);
  }

}

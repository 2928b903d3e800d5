/*
 * Names the server-side createSecSignID operation and builds a CreateSecSignIdResponse with the
 * error code and message when that call fails.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class CreateSecSignIdRequest extends SecPKIRequest {
  private static final long serialVersionUID = 20240718001L;

  /**
   * The defaults are key version 1 and key generation on, with overwriteExisting, savedInTee and
   * useSoftwareKey all off.
   */
  private long keyVersion = 1;
  
  private Boolean savedInTee = Boolean.FALSE;
  
  private Boolean generateKey = Boolean.TRUE;
  
  private Boolean overwriteExisting = Boolean.FALSE;
  
  private Boolean useSoftwareKey = Boolean.FALSE;
  
  @Override
  public String getRequestName() {
    return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.createSecSignID";
  }

  @Override
  public SecPKIResponse getErrorResponse(int errorCode, String errorMsg) {
    return new CreateSecSignIdResponse(errorCode, errorMsg);
  }
  
}

/*
 * A request with no fields of its own: it returns a fixed request name and turns an error code and
 * description into a CreateSoftKeyResponse.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class CreateSoftKeyRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100001L;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.createSoftKeyForSecSignId";
    }

    @Override
    public SecPKIResponse getErrorResponse(int retCode, String description) {
        return new CreateSoftKeyResponse(retCode, description);
    }
}

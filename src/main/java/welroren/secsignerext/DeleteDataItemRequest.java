/*
 * Holds one data item id for deletion, returns a fixed request name, and builds a
 * DeleteDataItemResponse from a return code and description on error.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class DeleteDataItemRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100008L;

    /**
     * Boxed, so it stays null until setDataItemId is called.
     */
    private Integer dataItemId;

    public void setDataItemId(Integer dataItemId) {
        this.dataItemId = dataItemId;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.reqDeleteDataItem";
    }

    @Override
    public SecPKIResponse getErrorResponse(int retCode, String description) {
        return new DeleteDataItemResponse(retCode, description);
    }

}

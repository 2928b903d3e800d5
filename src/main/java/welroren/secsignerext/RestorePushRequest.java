package welroren.secsignerext;

import welroren.mobile.bo.SecSignID;

/**
 * Push request asking a device to confirm the restoration of a SecSign ID with the given code.
 */
public class RestorePushRequest extends PushRequest {

    private String restoreCode;
    private String restoreDetails;
    private String restoreMessage;

    public RestorePushRequest(SecSignID secSignId, long mobileDeviceIndex, String restoreCode, String restoreDetails, String restoreMessage) {
        super(secSignId, mobileDeviceIndex);
        this.restoreCode = restoreCode;
        this.restoreDetails = restoreDetails;
        this.restoreMessage = restoreMessage;
    }

    public String getRestoreCode() {
        return restoreCode;
    }

    public String getRestoreDetails() {
        return restoreDetails;
    }

    public String getRestoreMessage() {
        return restoreMessage;
    }
}

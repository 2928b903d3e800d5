package welroren.secsignerext;

/**
 * Push notification carrying the code that restores a SecSign ID on another device.
 */
public class RestoreNotification extends ApplePushNotification {

    public RestoreNotification(byte[] token, String secSignId, long deviceIndex, Long orgId, String restoreCode, String restoreDetails,
                               String restoreMessage, String orgName, int attempts) {
        super(token, "restore", restoreMessage, secSignId, deviceIndex, orgId, orgName, attempts);
        put("restorecode", restoreCode);
        put("restoredetails", restoreDetails);
    }
}

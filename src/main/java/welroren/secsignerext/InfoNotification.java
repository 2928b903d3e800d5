package welroren.secsignerext;

/**
 * Push notification showing an information text in the SecSign ID app.
 */
public class InfoNotification extends ApplePushNotification {

    public InfoNotification(byte[] token, String secSignId, long deviceIndex, Long orgId, String orgName, String text, int attempts) {
        super(token, "info", text, secSignId, deviceIndex, orgId, orgName, attempts);
    }
}

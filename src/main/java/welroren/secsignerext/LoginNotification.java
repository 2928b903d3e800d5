package welroren.secsignerext;

/**
 * Push notification telling the SecSign ID app that a login waits for confirmation.
 */
public class LoginNotification extends ApplePushNotification {

    public LoginNotification(byte[] token, String secSignId, long deviceIndex, Long orgId, String text, String orgName, int attempts) {
        super(token, "login", text, secSignId, deviceIndex, orgId, orgName, attempts);
    }
}

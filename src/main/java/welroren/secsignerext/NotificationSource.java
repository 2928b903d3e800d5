package welroren.secsignerext;

/**
 * A notification that is sent on behalf of a signer and can be sent again to other users.
 */
public interface NotificationSource {

    /** @return the signer on whose behalf the notification is sent */
    SignerCertificate getSignerCertificate();

    /** @return the same notification addressed to the user */
    BaseNotification copyForUser(Long userId);
}

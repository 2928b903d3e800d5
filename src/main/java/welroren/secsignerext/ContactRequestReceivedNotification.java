/*
 * Notification for one user in one org about a contact request another user sent; it carries an
 * empty parameter map, no help link and permissions from a builder left unconfigured.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Tells a user that another user sent him a contact request.
 */
public class ContactRequestReceivedNotification extends BaseNotification {

    public ContactRequestReceivedNotification(@NotNull Long userId, @NotNull Long orgId) {
        super(userId, orgId, new HashMap<>(), true);
    }

    @Override
    public NotificationSettings2 getPermissions() {
        return new NotificationSettingsBuilder().build();
    }

    @Override
    public Optional<HelpLink> getHelpLink() {
        // Callers get an empty Optional, so no help link is offered.
        return Optional.empty();
    }
}

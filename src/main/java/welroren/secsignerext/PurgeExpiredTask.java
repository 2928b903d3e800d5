/*
 * Builds a notice to one user that expired bulk-signature data was purged. It hands the user and
 * org to BaseNotification with an empty parameter map, gives a fixed message, turns off email and
 * push, and offers no help link.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Notice to a user that the expired data of the bulk signatures was purged.
 */
public class PurgeExpiredTask extends BaseNotification {

    public PurgeExpiredTask(@NotNull Long userId, @NotNull Long orgId) {
        super(userId, orgId, new HashMap<>(), true);
    }

    @Override
    public StringBuilder buildMessage(Locale locale, OrgTheme orgTheme) {
        // Locale and theme are ignored, so every recipient gets this same English text.
        return new StringBuilder("The expired bulk signature data was purged.");
    }

    @Override
    public NotificationSettings2 getPermissions() {
        return new NotificationSettingsBuilder()
            .setSendEmail(false)
            .setSendPush(false)
            .build();
    }

    @Override
    public Optional<HelpLink> getHelpLink() {
        return Optional.empty();
    }
}

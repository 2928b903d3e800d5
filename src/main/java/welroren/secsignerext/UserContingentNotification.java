/*
 * Builds a parameterless notification whose text, title and help link all come from fixed
 * translation keys. The help link points to the user-contingent endpoint, and email and push are
 * off.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class UserContingentNotification extends BaseNotification {

    public UserContingentNotification(
        @NotNull Long id,
        @NotNull Long orgId
    ) {
        // No parameters are needed because neither the message nor the title has placeholders.
        super(id, orgId, new HashMap<>(), true);
    }

    @Override
    public StringBuilder buildMessage(Locale locale, OrgTheme orgTheme) {
        // The message is a fixed translation with no substitution.
        String message = orgTheme.translate("95000121", locale);

        return new StringBuilder(message);
    }

    @Override
    public Optional<InfoItem> buildInfoItem(Locale locale, OrgTheme orgTheme) {
        return Optional.of(
            new InfoItem(
                orgTheme.translate("95000123", locale), 
                buildMessage(locale, orgTheme).toString()
            )
        );
    }

    @Override
    public NotificationSettings2 getPermissions() {
        // Both channels are off and no permissions are required.
        return new NotificationSettingsBuilder()
            .setSendEmail(false)
            .setSendPush(false)
            .build();
    }

    @Override
    public Optional<HelpLink> getHelpLink() {
        // Links to the user-contingent endpoint, with 95000122 as the label key.
        return Optional.of(new LinkAction("/rest/v2/UserContingent", "95000122"));
    }

}

/*
 * Builds an admin-only, system-wide notification about a system property, whose description is its
 * only parameter. buildMessage puts the description into a translated template. buildInfoItem adds
 * a decorated title, and the help link points to the push-notification settings endpoint.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class PushNotificationSettingsNotification extends BaseNotification {

    public PushNotificationSettingsNotification(
        @NotNull Long id, 
        @NotNull Long orgId, 
        @NotNull String SystemPropertyDescription
    ) {
        // The description is stored under the PROPERTY key, which buildMessage reads back.
        super(id, orgId, buildParameters(SystemPropertyDescription), true);
    }

    private static Map<String, Object> buildParameters(
        String description
    ) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("PROPERTY", description);
        return parameters;
    }

    /**
     * Together with isSystemWide, this marks the notification for administrators across the system
     * rather than for one user.
     */
    @Override
    public boolean isAdminOnly() {
        return true;
    }

    @Override
    public boolean isSystemWide() {
        return true;
    }

    @Override
    public NotificationSettings2 getPermissions() {
        // Unlike the other notifications here, this one turns on both email and push. Delivery is
        // limited to holders of GET_ADMIN_NOTIFICATIONS.
        return new NotificationSettingsBuilder()
            .setSendEmail(true)
            .setSendPush(true)
            .setPermissions(new NotificationPermission[]{NotificationPermission.GET_ADMIN_NOTIFICATIONS})
            .build();
    }

    @Override
    public StringBuilder buildMessage(Locale locale, OrgTheme orgTheme) {
        String message = orgTheme.translate("95000029", locale);
        Optional<String> property = getParameter("PROPERTY");

        // String.replace matches literally and replaces every %s. For example, a template "a %s b"
        // with property "X" gives "a X b", and a missing property leaves "a  b".
        message = message
            .replace("%s", property.orElse(""));

        return new StringBuilder(message);
    }

    @Override
    public Optional<InfoItem> buildInfoItem(Locale locale, OrgTheme orgTheme) {
        return Optional.of(
            new InfoItem(
                decorateTitle(orgTheme.translate("95000047", locale)), 
                buildMessage(locale, orgTheme).toString()
            )
        );
    }

    @Override
    public Optional<HelpLink> getHelpLink() {
        // The second argument is a translation key for the link label.
        return Optional.of(new LinkAction("/rest/v2/PushNotificationSettings", "95000028"));
    }

}

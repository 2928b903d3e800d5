package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the NotificationSettings2 of a notification. Unset, nothing is sent by email or push and
 * no permission is required.
 */
public class NotificationSettingsBuilder {

    private boolean sendEmail;
    private boolean sendPush;
    private NotificationPermission[] permissions = new NotificationPermission[0];

    @NotNull
    public NotificationSettingsBuilder setSendEmail(boolean sendEmail) {
        this.sendEmail = sendEmail;
        return this;
    }

    @NotNull
    public NotificationSettingsBuilder setSendPush(boolean sendPush) {
        this.sendPush = sendPush;
        return this;
    }

    @NotNull
    public NotificationSettingsBuilder setPermissions(@NotNull NotificationPermission[] permissions) {
        this.permissions = permissions;
        return this;
    }

    @NotNull
    public NotificationSettings2 build() {
        return new NotificationSettings2(sendEmail, sendPush, permissions);
    }
}

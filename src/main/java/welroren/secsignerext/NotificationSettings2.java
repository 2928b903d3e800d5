package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * How a notification is delivered: whether by email and by push as well, and which permissions a
 * reader needs to receive it (none: everyone). Built by NotificationSettingsBuilder.
 */
public class NotificationSettings2 {

    private final boolean sendEmail;
    private final boolean sendPush;
    private final NotificationPermission[] permissions;

    NotificationSettings2(boolean sendEmail, boolean sendPush, @NotNull NotificationPermission[] permissions) {
        this.sendEmail = sendEmail;
        this.sendPush = sendPush;
        this.permissions = permissions.clone();
    }

    public boolean isSendEmail() {
        return sendEmail;
    }

    public boolean isSendPush() {
        return sendPush;
    }

    @NotNull
    public NotificationPermission[] getPermissions() {
        return permissions.clone();
    }
}

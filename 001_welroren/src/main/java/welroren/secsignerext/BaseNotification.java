package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A notification for one user of an organization: its text parameters, its read state, and the
 * message, info item, delivery settings and help link each kind of notification builds.
 */
public abstract class BaseNotification {

    @Nullable
    private Long notificationId;
    private final Long userId;
    private final Long orgId;
    private final Map<String, Object> parameters;
    private boolean unread;

    protected BaseNotification(@NotNull Long userId, @NotNull Long orgId, @NotNull Map<String, Object> parameters, boolean unread) {
        this.userId = userId;
        this.orgId = orgId;
        this.parameters = new HashMap<>(parameters);
        this.unread = unread;
    }

    @Nullable
    public Long getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(@Nullable Long notificationId) {
        this.notificationId = notificationId;
    }

    @NotNull
    public Long getUserId() {
        return userId;
    }

    @NotNull
    public Long getOrgId() {
        return orgId;
    }

    /** @return the parameter as text, or empty if it is not set */
    @NotNull
    public Optional<String> getParameter(@NotNull String name) {
        return Optional.ofNullable(parameters.get(name)).map(String::valueOf);
    }

    public void setParameter(@NotNull String name, @Nullable Object value) {
        parameters.put(name, value);
    }

    public boolean isUnread() {
        return unread;
    }

    public void markAsRead() {
        unread = false;
    }

    /** @return true if only administrators may see this notification */
    public boolean isAdminOnly() {
        return false;
    }

    /** @return true if it applies to the whole system rather than to its organization */
    public boolean isSystemWide() {
        return false;
    }

    public abstract NotificationSettings2 getPermissions();

    public abstract Optional<HelpLink> getHelpLink();
}

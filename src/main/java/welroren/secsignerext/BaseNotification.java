package welroren.secsignerext;

import java.util.HashMap;
import java.util.Locale;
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
    private final Optional<SignerCertificate> signerCertificate;
    private final Optional<LicenseContext> licenseContext;
    private final Map<String, Object> parameters;
    private boolean unread;

    protected BaseNotification(@NotNull Long userId, @NotNull Long orgId, @NotNull Map<String, Object> parameters, boolean unread) {
        this(userId, orgId, Optional.empty(), Optional.empty(), parameters, unread);
    }

    /**
     * @param signerCertificate the sender of the notification, if known
     * @param licenseContext the resource the notification is bound to, if any
     */
    protected BaseNotification(@NotNull Long userId, @NotNull Long orgId, @NotNull Optional<SignerCertificate> signerCertificate,
            @NotNull Optional<LicenseContext> licenseContext, @NotNull Map<String, Object> parameters, boolean unread) {
        this.userId = userId;
        this.orgId = orgId;
        this.signerCertificate = signerCertificate;
        this.licenseContext = licenseContext;
        this.parameters = new HashMap<>(parameters);
        this.unread = unread;
    }

    @NotNull
    public Optional<SignerCertificate> getOptionalSignerCertificate() {
        return signerCertificate;
    }

    @NotNull
    public Optional<LicenseContext> getOptionalLicenseContext() {
        return licenseContext;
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

    /** @return the text parameters, not to be changed */
    @NotNull
    public Map<String, Object> getParameters() {
        return parameters;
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

    /** @return the text of the notification in the language, empty unless the kind has one */
    public StringBuilder buildMessage(Locale locale, OrgTheme orgTheme) {
        return new StringBuilder();
    }

    /** @return the entry in the user's list of notices, empty unless the kind shows one */
    public Optional<InfoItem> buildInfoItem(Locale locale, OrgTheme orgTheme) {
        return Optional.empty();
    }

    /** @return the title with each {@code %NAME%} placeholder replaced by the parameter of that name */
    protected String decorateTitle(@NotNull String title) {
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
            title = title.replace("%" + parameter.getKey() + "%", String.valueOf(parameter.getValue()));
        }
        return title;
    }

    public abstract NotificationSettings2 getPermissions();

    public abstract Optional<HelpLink> getHelpLink();
}

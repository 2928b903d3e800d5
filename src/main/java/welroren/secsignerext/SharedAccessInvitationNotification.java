/*
 * Models an invitation to shared access on a folder or document, together with its accept and
 * reject workflow. The constructors store the resource, inviter and shared-access ids as
 * parameters, with STATUS set to open. getStatus and getResourceType read those parameters back to
 * choose message keys and help links. While open, the help link offers accept and reject decisions
 * whose callbacks change STATUS, persist the notification through NotificationDao and then
 * dispatch an InviteeResultNotification to the inviter. An accepted invitation shows a link to the
 * accepted page instead, and a rejected one shows no link.
 */
package welroren.secsignerext;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;

import org.jetbrains.annotations.NotNull;

public class SharedAccessInvitationNotification extends BaseNotification implements NotificationSource {

    public SharedAccessInvitationNotification(
        @NotNull Long userId,
        @NotNull Long orgId,
        @NotNull Optional<SignerCertificate> signerCertificate,
        @NotNull ResourceType resourceType,
        @NotNull String resourceName,
        @NotNull Long resourceId,
        @NotNull String inviterName,
        @NotNull Long inviterId,
        @NotNull Long sharedAccessId
    ) {
        // The license context is derived from the shared-access id, so every invitation is
        // licensed against that shared resource.
        super(
            userId,
            orgId,
            signerCertificate,
            Optional.of(LicenseContext.create(ResourceKind.SHARED_ACCESS_RESSOURCE, sharedAccessId)),
            buildParameters(resourceType, resourceName, resourceId, inviterName, inviterId, sharedAccessId),
            true
        );
    }

    /**
     * Same parameters as the other constructor, for callers that already hold a signer
     * certificate. The organisation is left unset.
     */
    public SharedAccessInvitationNotification(
        @NotNull SignerCertificate signerCertificate,
        @NotNull Long userId,
        @NotNull ResourceType resourceType,
        @NotNull String resourceName,
        @NotNull Long resourceId,
        @NotNull String inviterName,
        @NotNull Long inviterId,
        @NotNull Long sharedAccessId
    ) {
        super(
            userId,
            null,
            Optional.of(signerCertificate),
            Optional.of(LicenseContext.create(ResourceKind.SHARED_ACCESS_RESSOURCE, sharedAccessId)),
            buildParameters(resourceType, resourceName, resourceId, inviterName, inviterId, sharedAccessId),
            true
        );
    }

    /**
     * STATUS always starts as OPEN, including in copies built by copyForUser. The ids are stored
     * as Long values, and the getters read them back through getParameter and Long.valueOf.
     */
    @NotNull
    private static Map<String, Object> buildParameters(
        ResourceType resourceType,
        String resourceName,
        Long resourceId,
        String inviterName,
        Long inviterId,
        Long sharedAccessId
    ) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("RESSOURCE_TYPE", resourceType.getTypeName());
        parameters.put("RESSOURCE_NAME", resourceName);
        parameters.put("RESSOURCE_ID", resourceId);
        parameters.put("INVITER_NAME", inviterName);
        parameters.put("INVITER_ID", inviterId);
        parameters.put("SHARED_ACCESS_ID", sharedAccessId);
        parameters.put("STATUS", InvitationStatus.OPEN.getValue());
        return parameters;
    }

    @Override
    public NotificationSettings2 getPermissions() {
        // Email and push are off, so the invitation is delivered only through whatever the base
        // notification does by default.
        return new NotificationSettingsBuilder()
            .setSendEmail(false)
            .setSendPush(false)
            .build();
    }

    @Override
    public StringBuilder buildMessage(Locale locale, OrgTheme orgTheme) {
        // The template key depends on the status, as set in InvitationStatus: OPEN uses 95000229,
        // ACCEPTED 95000230 and REJECTED 95000231.
        String message = orgTheme.translate(getStatus().messageKey, locale);
        Optional<String> inviterName = getParameter("INVITER_NAME");
        String resourceMessage = orgTheme.translate(getResourceType().getTextKey(), locale);
        // As in InviteeResultNotification, %s1, %s2 and %s3 stand for the inviter name, the
        // translated resource-type word and the resource name.
        Optional<String> resourceName = getParameter("RESSOURCE_NAME");

        // user supplied names are inserted literally
        message = message
            .replaceAll("%s1", Matcher.quoteReplacement(inviterName.orElse("")))
            .replaceAll("%s2", resourceMessage)
            .replaceAll("%s3", Matcher.quoteReplacement(resourceName.orElse("")));

        return new StringBuilder(message);
    }

    @Override
    public Optional<InfoItem> buildInfoItem(Locale locale, OrgTheme orgTheme) {
        // The title is the subject from formatSubject, passed through decorateTitle, and the body
        // is the status-dependent message.
        return Optional.of(
            new InfoItem(
                decorateTitle(formatSubject(locale, orgTheme)),
                buildMessage(locale, orgTheme).toString()
            )
        );
    }

    private final String formatSubject(Locale locale, OrgTheme orgTheme) {
        String subject = orgTheme.translate("95000236", locale);
        String resourceMessage = orgTheme.translate(getResourceType().getTextKey(), locale);
        Optional<String> resourceName = getParameter("RESSOURCE_NAME");

        // The placeholders must match the translated subject exactly, including the spellings
        // %resourceType and %ressourcName. The resource name is quoted so that $ or \ in it is
        // kept literally.
        subject = subject
            .replaceAll("%resourceType", resourceMessage)
            .replaceAll("%ressourcName", Matcher.quoteReplacement(resourceName.orElse("")));

        return subject;
    }

    /**
     * typeName is what gets stored in the RESSOURCE_TYPE parameter, textKey translates to the
     * displayed type word, and acceptedKey labels the link shown after acceptance.
     */
    public enum ResourceType {
        FOLDER("folder", "95000235", "95000238"),
        DOCUMENT("document", "95000234", "95000237");

        private final String textKey;
        private final String typeName;
        private final String acceptedKey;

        ResourceType(String typeName, String textKey, String acceptedKey) {
            this.textKey = textKey;
            this.typeName = typeName;
            this.acceptedKey = acceptedKey;
        }

        public String getTextKey() {
            return this.textKey;
        }

        public String getTypeName() {
            return this.typeName;
        }

        /**
         * The lookup is an exact, case-sensitive match on typeName. A null or unknown value throws
         * IllegalArgumentException instead of returning a default.
         */
        public static ResourceType fromTypeName(String value) {
            for (ResourceType type : values()) {
                if (type.typeName.equals(value)) {
                    return type;
                }
            }

            throw new IllegalArgumentException("Unknown key: " + value);
        }
    }

    /**
     * value is the string stored in the STATUS parameter, and messageKey chooses the template in
     * buildMessage. A stored value only round-trips through fromValue if it equals one of these
     * strings exactly.
     */
    public enum InvitationStatus {
        OPEN("open", "95000229"),
        ACCEPTED("accpeted", "95000230"),
        REJECTED("rejected", "95000231");

        private final String messageKey;
        private final String value;

        InvitationStatus(String value, String messageKey) {
            this.messageKey = messageKey;
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        public static InvitationStatus fromValue(String value) {
            for (InvitationStatus status : values()) {
                if (status.value.equals(value)) {
                    return status;
                }
            }

            throw new IllegalArgumentException("Unknown key: " + value);
        }
    }

    @Override
    public Optional<HelpLink> getHelpLink() {
        switch (getStatus()) {
            case OPEN:
                // Both decisions go to the same shared-access URL and differ only in their request
                // bodies, {accept : true} and {deny : true}. Each carries its own label key and
                // the callback that records the outcome.
                return Optional.of(new DecisionAction(
                    getAcceptUrl(),
                    "{accept : true}",
                    "95000232",
                    createAcceptAction(),
                    getAcceptUrl(),
                    "{deny : true}",
                    "95000233",
                    createRejectAction()
                ));
            case ACCEPTED:
                // After acceptance, the link leads to the accepted page, labelled by the resource
                // type's acceptedKey.
                return Optional.of(new LinkAction(getAcceptedUrl(), getResourceType().acceptedKey));
            // Only REJECTED reaches this branch, so a rejected invitation offers no action.
            default:
                return Optional.empty();
        }
    }

    private final InvitationStatus getStatus() {
        // A missing STATUS counts as OPEN; an unrecognised one throws from fromValue.
        return getParameter("STATUS").map(InvitationStatus::fromValue).orElse(InvitationStatus.OPEN);
    }

    private final ResourceType getResourceType() {
        return getParameter("RESSOURCE_TYPE").map(ResourceType::fromTypeName).orElse(ResourceType.DOCUMENT);
    }

    private final String getAcceptUrl() {
        // For example, shared-access id 42 gives "/rest/portal/v1/SharedAccess/42". With no id,
        // IllegalStateException is thrown, and getHelpLink fails with it while the invitation is
        // open.
        return getParameter("SHARED_ACCESS_ID").map(Long::valueOf)
            .map(id -> "/rest/portal/v1/SharedAccess/%id%".replace("%id%", id.toString()))
            .orElseThrow(() -> new IllegalStateException("Shared access ID is missing"));
    }

    private final String getAcceptedUrl() {
        return getParameter("SHARED_ACCESS_ID").map(Long::valueOf)
            .map(id -> "/rest/portal/v1/ui/Portal/Accepted/%id%".replace("%id%", id.toString()))
            .orElseThrow(() -> new IllegalStateException("Shared access ID is missing"));
    }

    /**
     * This changes only the in-memory parameter. The decision callbacks persist it afterwards with
     * NotificationDao.update.
     */
    public void markAccepted() {
        setParameter("STATUS", InvitationStatus.ACCEPTED.getValue());
    }

    public void markRejected() {
        setParameter("STATUS", InvitationStatus.REJECTED.getValue());
    }

    private final ActionCallback createAcceptAction() {
        // The callback works on the notification held by the context, and the cast fails with
        // ClassCastException if that is any other type. The steps are: mark it accepted, store it
        // on the context's connection, and only then tell the inviter.
        return context -> {
            NotificationDao dao = DaoFactory.getDao(NotificationDao.class);
            SharedAccessInvitationNotification notification = (SharedAccessInvitationNotification) context.getNotification();

            notification.markAccepted();
            try {
                dao.update(notification, context.getConnection());
            } catch (Exception exception) {
                Logger.error(exception, "Mark PortalSharedAccessInvitation as Accepted failed. " + notification.getNotificationId());
                // The inviter is only informed when the accepted status could be stored.
                return;
            }

            // The result goes to the inviter id taken from this invitation's own parameters. It
            // reuses the org, certificate and license context and names the invitee, looked up
            // from this notification's user id. An empty name is used if the lookup fails, and a
            // missing inviter id or resource field throws IllegalArgumentException.
            NotificationDispatcher dispatcher = new NotificationDispatcher(context.getRequestContext());
            dispatcher.dispatch(
                new InviteeResultNotification(
                    getParameter("INVITER_ID").map(Long::valueOf).orElseThrow(() -> new IllegalArgumentException("Inviter Id not found.")),
                    getOrgId(),
                    getOptionalSignerCertificate(),
                    getOptionalLicenseContext(),
                    getResourceType(),
                    getParameter("RESSOURCE_NAME").orElseThrow(() -> new IllegalArgumentException("Ressource name not found.")),
                    getParameter("RESSOURCE_ID").map(Long::valueOf).orElseThrow(() -> new IllegalArgumentException("Ressource Id not found.")),
                    lookupFullName(this.getUserId(), this.getOrgId(), context.getRequestContext()).orElse("")
                ), context.getConnection());

            Logger.info("Successfully executed accept resource for notification " + notification.getNotificationId());
        };
    }

    private final Optional<String> lookupFullName(Long userId, Long orgId, RequestContext context) {
        try {
            // The three listed exceptions are logged and turned into an empty result rather than
            // aborting the decision. Other runtime exceptions still propagate.
            return Optional.of(ServiceLocator.getInstance().getIdProfileService2().describeUserIdWithName(userId, orgId));
        } catch (SQLException | ServiceException | WorkflowException e) {
            Logger.error(e, "Fullname not found for user id '" + userId + "'.");
            return Optional.empty();
        }
    }

    private final ActionCallback createRejectAction() {
        // Mirrors the accept callback step for step. It stores the REJECTED status before
        // notifying the inviter with the same kind of result notification.
        return context -> {
            NotificationDao dao = DaoFactory.getDao(NotificationDao.class);
            SharedAccessInvitationNotification notification = (SharedAccessInvitationNotification) context.getNotification();

            notification.markRejected();
            try {
                dao.update(notification, context.getConnection());
            } catch (Exception exception) {
                Logger.error(exception, "Mark PortalSharedAccessInvitation as Rejected failed. " + notification.getNotificationId());
                // Returning early here skips the dispatch, as in the accept callback.
                return;
            }

            NotificationDispatcher dispatcher = new NotificationDispatcher(context.getRequestContext());
            dispatcher.dispatch(
                new InviteeResultNotification(
                    getParameter("INVITER_ID").map(Long::valueOf).orElseThrow(() -> new IllegalArgumentException("Inviter Id not found.")),
                    getOrgId(),
                    getOptionalSignerCertificate(),
                    getOptionalLicenseContext(),
                    getResourceType(),
                    getParameter("RESSOURCE_NAME").orElseThrow(() -> new IllegalArgumentException("Ressource name not found.")),
                    getParameter("RESSOURCE_ID").map(Long::valueOf).orElseThrow(() -> new IllegalArgumentException("Ressource Id not found.")),
                    lookupFullName(this.getUserId(), this.getOrgId(), context.getRequestContext()).orElse("")
                ), context.getConnection());

            Logger.info("Successfully executed reject resource for notification " + notification.getNotificationId());
        };
    }

    @Override
    public SignerCertificate getSignerCertificate() {
        // Optional.get throws NoSuchElementException when no certificate is present. The second
        // constructor always supplies one; the first may not.
        return getOptionalSignerCertificate().get();
    }

    @Override
    public BaseNotification copyForUser(Long userId) {
        return new SharedAccessInvitationNotification(
            userId,
            getOrgId(),
            getOptionalSignerCertificate(),
            getResourceType(),
            getParameter("RESSOURCE_NAME").orElseThrow(() -> new IllegalArgumentException("Ressource name not found.")),
            getParameter("RESSOURCE_ID").map(Long::valueOf).orElseThrow(() -> new IllegalArgumentException("Ressource Id not found.")),
            getParameter("INVITER_NAME").orElseThrow(() -> new IllegalArgumentException("Inviter name not found.")),
            getParameter("INVITER_ID").map(Long::valueOf).orElseThrow(() -> new IllegalArgumentException("Inviter id not found.")),
            getParameter("SHARED_ACCESS_ID").map(Long::valueOf).orElseThrow(() -> new IllegalArgumentException("Shared access id not found."))
        );
    }

}

/*
 * Builds the notification that tells an inviter what became of a shared-access invitation. The
 * constructor packs the resource type, resource name, resource id and invitee name into the
 * parameter map. buildMessage later reads them back by key and fills them into one translated
 * template. buildInfoItem pairs that message with a translated title. Email and push are both
 * switched off, and there is no help link.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;

import org.jetbrains.annotations.NotNull;

import welroren.secsignerext.SharedAccessInvitationNotification.ResourceType;

public class InviteeResultNotification extends BaseNotification {

    public InviteeResultNotification(
        @NotNull Long userId, 
        @NotNull Long orgId, 
        @NotNull Optional<SignerCertificate> signerCertificate, 
        @NotNull Optional<LicenseContext> licenseContext, 
        @NotNull ResourceType resourceType, 
        @NotNull String resourceName, 
        @NotNull Long resourceId, 
        @NotNull String inviteeName
    ) {
        // buildParameters is static because it has to produce the map before the superclass
        // constructor runs.
        super(userId, orgId, signerCertificate, licenseContext, buildParameters(resourceType, resourceName, resourceId, inviteeName), true);
    }

    private static Map<String, Object> buildParameters(
        ResourceType resourceType, 
        String resourceName, 
        Long resourceId, 
        String inviteeName
    ) {
        Map<String, Object> parameters = new HashMap<>();
        // The type is stored by its type name, and getResourceType turns it back into the enum.
        // The RESSOURCE_* keys use the same spelling as in SharedAccessInvitationNotification.
        parameters.put("RESSOURCE_TYPE", resourceType.getTypeName());
        parameters.put("RESSOURCE_NAME", resourceName);
        parameters.put("RESSOURCE_ID", resourceId);
        parameters.put("INVITEE_NAME", inviteeName);
        return parameters;
    }

    @Override
    public StringBuilder buildMessage(Locale locale, OrgTheme orgTheme) {
        // The template's %s1 becomes the invitee name, %s2 the translated resource-type word and
        // %s3 the resource name. A missing name becomes an empty string; for example, a name of
        // "A$1" comes out as "A$1" and is not read as a group reference.
        String message = orgTheme.translate("95000227", locale);
        Optional<String> inviteeName = getParameter("INVITEE_NAME");
        String resourceMessage = orgTheme.translate(getResourceType().getTextKey(), locale);
        Optional<String> resourceName = getParameter("RESSOURCE_NAME");

        // user supplied names are inserted literally
        message = message
            .replaceAll("%s1", Matcher.quoteReplacement(inviteeName.orElse("")))
            .replaceAll("%s2", resourceMessage)
            .replaceAll("%s3", Matcher.quoteReplacement(resourceName.orElse("")));

        return new StringBuilder(message);
    }

    private final ResourceType getResourceType() {
        // A missing type falls back to DOCUMENT. A stored type name that matches neither enum
        // constant makes fromTypeName throw IllegalArgumentException.
        return getParameter("RESSOURCE_TYPE").map(ResourceType::fromTypeName).orElse(ResourceType.DOCUMENT);
    }

    @Override
    public Optional<InfoItem> buildInfoItem(Locale locale, OrgTheme orgTheme) {
        // The title is the plain translation of a fixed key, and the body is the same text that
        // buildMessage returns.
        return Optional.of(
            new InfoItem(
                orgTheme.translate("95000228", locale), 
                buildMessage(locale, orgTheme).toString()
            )
        );
    }

    @Override
    public NotificationSettings2 getPermissions() {
        // Both delivery channels are off and no permissions are set.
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

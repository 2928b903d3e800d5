/*
 * Builds sharing-invitation notifications for portal documents and folders and hands each one to a
 * dispatcher together with the injected database connection. The two notify methods wrap the
 * sender id in a SignerCertificate and pass a group id, while the two queue methods go through
 * private builders that use the other notification constructor. Every path resolves a display name
 * through the injected name provider while building the notification, so a lookup failure surfaces
 * as NotificationException before the dispatcher is called.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.PortalDocument;
import welroren.mobile.portal.bo.PortalFolder;

/**
 * Because of ScopedBinding, DependencyRegistry.replaceReferences may rewrite the Injected fields
 * below when a registered instance is replaced.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class SharingNotifier {

  /**
   * The dispatcher is bound to the request context that is current when this service is created.
   */
  private final NotificationDispatcher publisher = new NotificationDispatcher(RequestContext.getCurrent());

  @Injected
  private IdProfileService2 nameProvider;

  @Injected
  private Connection connection;

  /**
   * document must not be null, because its name and id are read directly.
   */
  public void notifyDocumentShared(Long senderId, Long documentId, Long userId, PortalDocument document, Long groupId) throws NotificationException {
    SignerCertificate sender = new SignerCertificate(senderId);

    SharedAccessInvitationNotification notification = new SharedAccessInvitationNotification(sender, userId,
            SharedAccessInvitationNotification.ResourceType.DOCUMENT, document.getName(), document.getId(),
            resolveFullName(documentId, userId), documentId, groupId);

    // Dispatch runs on whatever connection is currently injected into this service, the same field
    // used by every method here.
    publisher.dispatch(notification, connection);
  }
  /**
   * Mirrors notifyDocumentShared, differing only in the FOLDER resource type and in reading name
   * and id from folder, which must not be null.
   */
  public void notifyFolderShared(Long senderId, Long documentId, Long userId, PortalFolder folder, Long groupId) throws NotificationException {
    SignerCertificate sender = new SignerCertificate(senderId);

    SharedAccessInvitationNotification notification = new SharedAccessInvitationNotification(sender, userId,
            SharedAccessInvitationNotification.ResourceType.FOLDER, folder.getName(), folder.getId(),
            resolveFullName(documentId, userId), documentId, groupId);

    publisher.dispatch(notification, connection);
  }


  private final SharedAccessInvitationNotification buildDocumentEvent(Long imageId, Long signerId,
      PortalDocument document, Long userId, Long documentId) throws NotificationException {
    // Unlike the public notify methods, this constructor takes the image id and signer id
    // directly, an empty Optional and no group id.
    return new SharedAccessInvitationNotification(imageId, signerId, Optional.empty(),
            SharedAccessInvitationNotification.ResourceType.DOCUMENT, document.getName(), document.getId(),
            resolveFullName(userId, signerId), userId, documentId);
  }

  private final SharedAccessInvitationNotification buildFolderEvent(Long imageId, Long signerId, PortalFolder folder,
      Long userId, Long documentId) throws NotificationException {
    return new SharedAccessInvitationNotification(imageId, signerId, Optional.empty(),
            SharedAccessInvitationNotification.ResourceType.FOLDER, folder.getName(), folder.getId(),
            resolveFullName(userId, signerId), userId, documentId);
  }

  /**
   * Any exception, including runtime ones, is wrapped, so callers only see NotificationException;
   * the message carries the first id.
   */
  private final String resolveFullName(Long senderSignerId, @NotNull Long signerId) throws NotificationException {
    try {
      return nameProvider.describeUserIdWithName(senderSignerId, signerId);
    } catch (Exception e) {
      // The cause is kept, so the original failure stays visible in the stack trace.
      throw new NotificationException("Full name could not be retrieved for user. " + senderSignerId, e);
    }
  }

  public void queueDocumentNotification(Long imageId, Long signerId, Long userId, PortalDocument document, Long documentId) throws NotificationException {
    publisher.dispatch(buildDocumentEvent(imageId, userId, document, signerId, documentId), connection);
  }

  public void queueFolderNotification(Long imageId, Long signerId, Long userId, PortalFolder folder, Long documentId) throws NotificationException {
    publisher.dispatch(buildFolderEvent(imageId, userId, folder, signerId, documentId), connection);
  }
}

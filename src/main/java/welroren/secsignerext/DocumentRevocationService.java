/*
 * Revokes a document, or undoes its revocation, in both the workflow store and the archive store
 * under one document id, and keeps the archive portfolio state in step. Each operation tries the
 * workflow store first and then the archive store. It fails only when neither store had the
 * document. The archive portfolio state changes only when the archive step reports success.
 */
package welroren.secsignerext;

import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.archive.bo.ArchDocument;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class DocumentRevocationService {

  /**
   * The document id is passed to both the workflow and archive services, so one id addresses both
   * copies of a document.
   */
  @Injected private DocumentService workflowDocumentService;
  @Injected private ArchDocumentRevoker archivedDocumentService;
  @Injected private PortfolioArchiver portfolioArchiveService;

  public void revokeDocument(@NotNull final Long signUserId, @NotNull final Long workflowDocumentId,
                @NotNull final RevocationType revokeType, @Nullable final String revokeReason) throws SQLException, ServiceException {
    Objects.requireNonNull(signUserId, "Cannot revoke document. userId must not be null");
    Objects.requireNonNull(workflowDocumentId, "Cannot revoke document. workflowDocumentId must not be null");
    Objects.requireNonNull(revokeType, "Cannot revoke document. revokeType must not be null");

    // Find normal workflow document.
    final boolean revoked = workflowDocumentService.revokeDocument(signUserId, workflowDocumentId, revokeType, revokeReason);

    // Find archive document.
    boolean archRevoked;
    try {
      archRevoked = archivedDocumentService.revokeDocument(signUserId, workflowDocumentId, revokeType, revokeReason);
    } catch (final ValidationException ex) {
      throw new ServiceException("Failed to revoke archive workflow document: " + workflowDocumentId, ex);
    }
    // The archive portfolio takes the revocation type's internal state, and only when the archive
    // copy was actually revoked.
    if (archRevoked) {
      final ArchDocument archDocument = archivedDocumentService.getDocument(workflowDocumentId);
      portfolioArchiveService.setPortfolioState(archDocument.getArchPortfolioId(), revokeType.getInternalType());
    }

    // Checked after both attempts, so a document found in only one store still counts as revoked
    // and raises no error.
    if (!revoked && !archRevoked) {
      throw new ServiceException("Cannot revoke workflow document. Workflow document does not exist.");
    }
  }

  public void undoRevokeDocument(@NotNull final Long signUserId, @NotNull final Long workflowDocId, @NotNull PortfolioState lastPortfolioState)
      throws ServiceException {
    Objects.requireNonNull(signUserId, "Cannot undo revoke document. user must not be null");
    Objects.requireNonNull(workflowDocId, "Cannot undo revoke document. workflowDocumentId must not be null");
    Objects.requireNonNull(workflowDocId, "Cannot undo revoke document. lastPortfolioState must not be null");

    // Find normal workflow document.
    boolean revoked;
    try {
      // A false result means the workflow store did not undo anything; the archive step still
      // runs.
      revoked = workflowDocumentService.undoRevocation(signUserId, workflowDocId);
    } catch (final AccessException ex) {
      throw new ServiceException("Failed to undo revocation on workflow document: " + workflowDocId, ex);
    }

    // Find archive document.
    boolean archRevoked;
    try {
      archRevoked = archivedDocumentService.undoRevokeDocument(workflowDocId);
    } catch (final AccessException ex) {
      throw new ServiceException("Failed to revoke archive workflow document: " + workflowDocId, ex);
    }
    if (archRevoked) {
      final ArchDocument archDocument = archivedDocumentService.getDocument(workflowDocId);

      // Setting archive portfolio state only if there are no remaining revoked documents.
      boolean hasRevokedDocs = hasArchivedRevocations(archDocument.getArchPortfolioId());
      // For example, if a portfolio has two archived documents that are both revoked, undoing the
      // first leaves the second's revokedAt set and the state stays; undoing the second restores
      // lastPortfolioState.
      if (!hasRevokedDocs) {
        portfolioArchiveService.setPortfolioState(archDocument.getArchPortfolioId(), lastPortfolioState);
      }
    }

    if (!revoked && !archRevoked) {
      throw new ServiceException("Cannot undo revoke workflow document. Workflow document does not exist.");
    }
  }

  /**
   * Looks only at archived documents of the archive portfolio; any single non-null revokedAt makes
   * it true, and an empty portfolio gives false.
   */
  private boolean hasArchivedRevocations(@NotNull Long archPortfolioId) throws ServiceException {
    Objects.requireNonNull(archPortfolioId, "archPortfolioId is null.");
    return archivedDocumentService.getDocumentsByPortfolio(archPortfolioId).stream().anyMatch(d -> d.getRevokedAt() != null);
  }

  /**
   * Unlike the archive check, this one reads the workflow documents of the given portfolio id.
   */
  public boolean hasRevokedDocuments(@NotNull final Long portfolioId) throws SQLException, ServiceException {
    Objects.requireNonNull(portfolioId, "portfolioId is null.");
    return workflowDocumentService.getDocuments(portfolioId).stream().anyMatch(d -> d.getRevokedAt() != null);
  }
}

/*
 * Revokes archived documents and undoes their revocation, and offers two plain read lookups. Each
 * state change first finds the archived record by its workflow document ID through the injected
 * repository, then checks the current revocation state. Revoke needs an unrevoked record, while
 * undo needs a revoked record that is not permanently revoked. Both return false instead of
 * throwing when no archived record exists, and repository failures are rethrown as
 * ServiceException.
 */
package welroren.secsignerext;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchDocument;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class ArchDocumentRevoker {
    @Injected
    private ArchDocumentRepository archiveDao;

    
    
    
    /**
     * Returns true once the update has been issued, and false when no archived document matches
     * documentId. Null IDs or type fail fast with NullPointerException, while reason may be null
     * and is passed on as given.
     */
    public boolean revokeDocument(@NotNull Long revokedBy, @NotNull Long documentId, @NotNull RevocationType revocationType, String reason) throws ServiceException, SQLException, ValidationException {
        Objects.requireNonNull(revokedBy, "Cannot revoke workflow document. User ID is null.");
        Objects.requireNonNull(documentId, "Cannot revoke workflow document. Workflow document ID is null.");
        Objects.requireNonNull(revocationType, "Cannot revoke workflow document. Revocation type is null.");

        // prüfen ob dasn dokument existiert
        Optional<ArchDocument> archDocumentOpt;

        
        // The lookup key is the workflow document ID, not the archive row ID; the row's own
        // getId() is what the update below is keyed on.
        try {archDocumentOpt = archiveDao.findOptionalByWorkflowDocumentId(documentId);
        } catch (SecSignException ex) {throw new ServiceException("Error reading document from database", ex);}

        
        
        
        if (!archDocumentOpt.isPresent()) {
            Logger.info("No corresponding archived document exists.");
            return false;
        }

        // prüfen ob dokument schon revoked ist
        ArchDocument archDocument = archDocumentOpt.get();
        // An already revoked document is treated as an error rather than a silent success, so the
        // data of the first revocation is not overwritten.
        if (archDocument.getRevokedAt() != null) {
             throw new ServiceException("Cannot revoke workflow document. Workflow document is already revoked.");
        }

        
        
        //document revoken
        ArchDocument revokeDocument = new ArchDocument();
        // A fresh object holds only the four revocation values; it is passed as the update values
        // for the archive row found above.
        revokeDocument.setRevokedBy(revokedBy);
        revokeDocument.setRevokedAt(new Date());
        revokeDocument.setRevocationReason(reason);
        // The enum is stored through its database ID, not its name.
        revokeDocument.setRevocationType(revocationType.getDbId());

        try {
            archiveDao.updateById(archDocument.getId(), revokeDocument);
        } catch (SecSignException ex) {
            throw new ServiceException("Error updating revoked document from database", ex);
        }

        return true;
    }

    /**
     * Mirrors revokeDocument. It returns false when no archived document exists and throws when
     * the document is not revoked or is permanently revoked; otherwise it clears the revocation by
     * archive row ID and returns true.
     */
    public boolean undoRevokeDocument(@NotNull Long documentId) throws ServiceException, AccessException {
        // Prüfen ob eine gültige documentId übergeben wurde.
        Objects.requireNonNull(documentId, "Cannot undo revoke archived workflow document. Workflow document ID is null.");

        // Prüfen ob dokument existiert in DB
        Optional<ArchDocument> archDocOpt;
        ArchDocument archDoc;

        
        try {archDocOpt = archiveDao.findOptionalByWorkflowDocumentId(documentId);
        } catch (SecSignException ex) {throw new ServiceException("Error reading document from database", ex);}
        if (!archDocOpt.isPresent()) {
            Logger.info("No corresponding archived document exists.");
            return false;
        }

        
        
        
        archDoc = archDocOpt.get();
        if (archDoc.getRevokedAt() == null) {throw new ServiceException("Cannot undo revoke workflow document. Workflow document is not revoked.");}
        
        // This check runs after the revoked check, so a document that is not revoked always gets
        // the "not revoked" message.
        if (archDoc.isPermanentlyRevoked()) {throw new ServiceException("Cannot undo revoke workflow document. Workflow document is permanently revoked."); }

        // Dokument revoke aufheben in DB
        
        try {archiveDao.clearRevocation(archDoc.getId());
        } catch (SecSignException ex) {
            throw new ServiceException("Error updating revoked document from database", ex);
        }

        return true;
    }

    /**
     * Unlike the revoke methods, this uses the non-Optional finder, so what comes back for an
     * unknown ID is up to the repository.
     */
    public ArchDocument getDocument(@NotNull Long workflDocumentId) throws ServiceException {
        // Übergebene Parameter prüfen.
        Objects.requireNonNull(workflDocumentId, "workflDocumentId must not be null");

        try {
            return archiveDao.findByWorkflowDocumentId(workflDocumentId);
        } catch (SecSignException ex) {
            throw new ServiceException("ArchDocument could not be retrieved.", ex);
        }
    }
    
    /**
     * Lists the archived documents belonging to one archived portfolio; repository failures become
     * ServiceException.
     */
    public List<ArchDocument> getDocumentsByPortfolio(@NotNull Long archivedPortfolioId) throws ServiceException {
        try {
            return archiveDao.findAllByArchivedPortfolioId(archivedPortfolioId);
        } catch (SecSignException ex) {
            throw new ServiceException("Error retrieving documents for portfolio id", ex);
        }
    }
    
}

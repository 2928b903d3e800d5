package welroren.secsignerext;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchDocument;

/**
 * Repository for {@link ArchDocument}s.
 */
public interface ArchDocumentRepository extends EntityRepository<ArchDocument> {

    /**
     * Lists all documents of one archived portfolio.
     */
    @NotNull
    List<ArchDocument> findAllByArchivedPortfolioId(@NotNull Long archivedPortfolioId) throws SecSignException;

    /**
     * Looks up an {@link ArchDocument} by its workflowDocumentId.
     *
     * @param workflowDocumentId The workflowDocumentId of the {@link ArchDocument}.
     * @return the {@link ArchDocument}
     * @throws SecSignException if the lookup fails
     */
    @NotNull
    ArchDocument findByWorkflowDocumentId(@NotNull Long workflowDocumentId) throws SecSignException;

    /**
     * Looks up an {@link ArchDocument} by its workflowDocumentId.
     *
     * @param workflowDocumentId The workflowDocumentId of the {@link ArchDocument}.
     * @return an {@link Optional} with the found {@link ArchDocument} or {@link Optional#empty()} if none was found
     * @throws SecSignException if the lookup fails
     */
    @NotNull
    Optional<ArchDocument> findOptionalByWorkflowDocumentId(@NotNull Long workflowDocumentId) throws SecSignException;

    /**
     * Writes the values carried by set into the document with the given id.
     */
    void updateById(@NotNull Long archDocumentId, @NotNull ArchDocument set) throws SecSignException;

    /**
     * Sets the revocation columns of the given document back to NULL.
     */
    void clearRevocation(@NotNull Long archDocumentId) throws SecSignException;
}

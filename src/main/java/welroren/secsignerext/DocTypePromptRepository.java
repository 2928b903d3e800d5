package welroren.secsignerext;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocTypePrompt;

/**
 * Repository interface for managing {@link DocTypePrompt} entities.
 * <p>
 * This interface extends {@link EntityRepository} and provides methods to retrieve, update,
 * and delete {@link DocTypePrompt} entities based on various criteria.
 * </p>
 *
 */
public interface DocTypePromptRepository extends EntityRepository<DocTypePrompt> {

    /**
     * Finds a {@link DocTypePrompt} by its ID and organization ID.
     *
     * @param docTypePromptId the ID of the document type prompt to find; must not be {@code null}
     * @param orgId           the ID of the organization; must not be {@code null}
     * @return the {@link DocTypePrompt} associated with the specified ID and organization ID; never {@code null}
     * @throws SecSignException if an error occurs during the retrieval process
     */
    @NotNull
    DocTypePrompt findByIdAndOrgId(@NotNull Long docTypePromptId, @NotNull Long orgId) throws SecSignException;

    /**
     * Finds all {@link DocTypePrompt} entities associated with a given organization ID.
     *
     * @param orgId the ID of the organization; must not be {@code null}
     * @return a list of {@link DocTypePrompt} associated with the given organization ID
     * @throws SecSignException if an error occurs during the retrieval process
     */
    List<DocTypePrompt> findByOrgId(@NotNull Long orgId) throws SecSignException;

    /**
     * Finds all {@link DocTypePrompt} entities associated with a given document class type ID and organization ID.
     *
     * @param docClassTypeId the ID of the document class type; must not be {@code null}
     * @param orgId          the ID of the organization; must not be {@code null}
     * @return a list of {@link DocTypePrompt} associated with the given class type ID and organization ID
     * @throws SecSignException if an error occurs during the retrieval process
     */
    List<DocTypePrompt> findByDocClassTypeIdAndOrgId(@NotNull Long docClassTypeId, @NotNull Long orgId) throws SecSignException;

    /**
     * Updates a {@link DocTypePrompt} with the specified ID and organization ID.
     *
     * @param docTypePromptId the ID of the document type prompt to update; must not be {@code null}
     * @param updatedValues   the updated values for the document type prompt; must not be {@code null}
     * @param orgId           the ID of the organization; must not be {@code null}
     * @throws SecSignException if an error occurs during the update process
     */
    void update(@NotNull Long docTypePromptId, @NotNull DocTypePrompt updatedValues, @NotNull Long orgId) throws SecSignException;

    /**
     * Deletes {@link DocTypePrompt} entities by a collection of IDs and organization ID.
     *
     * @param docTypePromptIds a collection of IDs of the document type prompts to delete; must not be {@code null}
     * @param orgId            the ID of the organization; must not be {@code null}
     * @throws WorkflowException if a workflow-related error occurs during the deletion process
     * @throws SecSignException    if an error occurs during the deletion process
     */
    void deleteByIds(@NotNull Collection<Long> docTypePromptIds, @NotNull Long orgId) throws WorkflowException, SecSignException;
}

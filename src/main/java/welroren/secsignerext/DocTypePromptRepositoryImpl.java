package welroren.secsignerext;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocTypePrompt;

/**
 * Repository implementation for {@link DocTypePrompt} entities.
 * <p>
 * This class implements the {@link DocTypePromptRepository} interface and provides methods
 * to retrieve and manage document prompt data from the database.
 * </p>
 *
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class DocTypePromptRepositoryImpl extends BaseDao<DocTypePrompt> implements DocTypePromptRepository {

    /**
     * The injected request-scoped connection is handed to the base class through getConnection.
     * Nothing in this class opens or closes it.
     */
    @Injected
    private Connection connection;

    @Override
    protected AbstractDao<DocTypePrompt> getDao() {
        return DaoFactory.getDao(DocTypePromptDao.class);
    }

    @Override
    protected DocTypePrompt newEntity() {
        return new DocTypePrompt();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    /**
     * Finds a {@link DocTypePrompt} by its ID and organization ID.
     *
     * @param docTypePromptId the ID of the document type prompt to find; must not be {@code null}
     * @param orgId           the ID of the organization; must not be {@code null}
     * @return a {@link DocTypePrompt} object with the specified ID and organization ID; never {@code null}
     * @throws SecSignException if an error occurs during retrieval
     */
    @Override
    @NotNull
    public DocTypePrompt findByIdAndOrgId(@NotNull Long docTypePromptId, @NotNull Long orgId) throws SecSignException {
        // The ID is checked before orgId. Either one being null throws NullPointerException before
        // the pattern exists.
        Objects.requireNonNull(docTypePromptId, "Cannot get document type prompts by ID. DocTypePromptId is null.");
        Objects.requireNonNull(orgId, "Cannot get document type prompts by ID. OrgId is null.");

        DocTypePrompt docTypePromptMatchPattern = new DocTypePrompt();
        // The organization is set next to the ID, so a prompt of another organization does not
        // match even when its ID is known.
        docTypePromptMatchPattern.setId(docTypePromptId);
        docTypePromptMatchPattern.setOrgId(orgId);

        return findById(docTypePromptMatchPattern);
    }

    /**
     * Finds all {@link DocTypePrompt} entities associated with a given organization ID.
     *
     * @param orgId the ID of the organization; must not be {@code null}
     * @return a list of {@link DocTypePrompt} associated with the given organization ID
     * @throws SecSignException if an error occurs during the retrieval process
     */
    @Override
    public List<DocTypePrompt> findByOrgId(@NotNull Long orgId) throws SecSignException {
        // A null orgId throws NullPointerException here instead of reaching the pattern.
        Objects.requireNonNull(orgId, "Cannot get document type prompts by ID. OrgId is null.");

        DocTypePrompt docTypePromptMatchPattern = new DocTypePrompt();
        docTypePromptMatchPattern.setOrgId(orgId);

        return findMatching(docTypePromptMatchPattern);
    }

    /**
     * Finds all {@link DocTypePrompt} entities associated with a given document class type ID and organization ID.
     *
     * @param docClassTypeId the ID of the document class type; must not be {@code null}
     * @param orgId          the ID of the organization; must not be {@code null}
     * @return a list of {@link DocTypePrompt} associated with the given class type ID and organization ID
     * @throws SecSignException if an error occurs during retrieval
     */
    @Override
    public List<DocTypePrompt> findByDocClassTypeIdAndOrgId(@NotNull Long docClassTypeId, @NotNull Long orgId) throws SecSignException {
        Objects.requireNonNull(docClassTypeId, "Cannot get document type prompts by ID. DocClassTypeId is null.");
        Objects.requireNonNull(orgId, "Cannot get document type prompts by ID. OrgId is null.");

        DocTypePrompt docTypePromptMatchPattern = new DocTypePrompt();
        // Class type and organization both restrict the match; the class type ID alone does not
        // decide it.
        docTypePromptMatchPattern.setDocClassTypeId(docClassTypeId);
        docTypePromptMatchPattern.setOrgId(orgId);

        return findMatching(docTypePromptMatchPattern);
    }

    /**
     * Updates a {@link DocTypePrompt} with the specified ID and organization ID.
     *
     * @param docTypePromptId the ID of the document type prompt to update; must not be {@code null}
     * @param updatedValues   the updated values for the document type prompt; must not be {@code null}
     * @param orgId           the ID of the organization; must not be {@code null}
     * @throws SecSignException if an error occurs during the update process
     */
    @Override
    public void update(@NotNull Long docTypePromptId, @NotNull DocTypePrompt updatedValues, @NotNull Long orgId) throws SecSignException {
        // All three arguments are checked before anything is built. Any null throws
        // NullPointerException.
        Objects.requireNonNull(docTypePromptId, "Cannot update document type prompts. DocTypePromptId is null.");
        Objects.requireNonNull(updatedValues, "Cannot update document type prompts. UpdatedValues are null.");
        Objects.requireNonNull(orgId, "Cannot get document type prompts by ID. OrgId is null.");

        DocTypePrompt docTypePromptMatchPattern = new DocTypePrompt();
        // Selection uses only the ID and the organization. The new field values stay in
        // updatedValues, apart from the pattern.
        docTypePromptMatchPattern.setId(docTypePromptId);
        docTypePromptMatchPattern.setOrgId(orgId);

        update(docTypePromptMatchPattern, updatedValues);
    }

    /**
     * Deletes document type prompts by a collection of IDs and organization ID.
     * <p>
     * This method sets up a pattern condition to delete document type prompts identified by provided IDs
     * and associated with the specified organization ID. If no IDs are provided, a {@link WorkflowException} is thrown.
     * </p>
     *
     * @param docTypePromptIds a collection of document type prompt IDs to delete; must not be {@code null} or empty
     * @param orgId            the ID of the organization; must not be {@code null}
     * @throws WorkflowException if the provided collection of document type prompt IDs is {@code null} or empty,
     *                           or if the IN condition cannot be set
     * @throws SecSignException    if an error occurs during the deletion process
     */
    @Override
    public void deleteByIds(@NotNull Collection<Long> docTypePromptIds, @NotNull Long orgId) throws WorkflowException, SecSignException {
        // orgId is checked before the collection, so a null orgId throws NullPointerException even
        // when the ID collection is also empty.
        Objects.requireNonNull(orgId, "Cannot get document type prompts by ID. OrgId is null.");

        // Null or empty IDs throw WorkflowException here, before any pattern is built or the
        // database is called.
        if (CollectionUtil.isEmpty(docTypePromptIds)) {
            throw new WorkflowException("The provided document prompt IDs is null or empty.");
        }

        DocTypePrompt docTypePromptMatchPattern = new DocTypePrompt();

        // restrict the deletion to the given IDs within the organization
        try {
            // addInCondition may throw ValidationException. It is rethrown as WorkflowException
            // with the original as cause, so callers only see the declared exception types.
            docTypePromptMatchPattern.addCondition("doctypepromptid", Entity.IN, docTypePromptIds);

            docTypePromptMatchPattern.setOrgId(orgId);
        } catch (ValidationException e) {
            throw new WorkflowException("Cannot set pattern IN condition for autoSigPosID: " + e.getMessage(), e);
        }

        deleteByExample(docTypePromptMatchPattern);
    }
}

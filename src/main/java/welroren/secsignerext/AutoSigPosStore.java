/*
 * Declares the storage operations for automatic signature positions: lookups, saves, updates and
 * deletes, most of them taking an org ID. It also declares two methods that locate signature
 * positions in PDF documents from a search phrase.
 */
package welroren.secsignerext;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.AutoSigPos;
import welroren.workflow.bo.WorkflowContext;

/**
 * Store for automatic signature positions. Most lookups and deletions are scoped by org ID, but
 * the lookups by workflow step, template or ID set are not.
 */
public interface AutoSigPosStore {

    
    @NotNull
    AutoSigPos findAutoSigPos(@NotNull Long id, @NotNull Long orgId) throws WorkflowException;
    
    
    
    @NotNull
    List<AutoSigPos> listByWorkflowStep(@NotNull Long workflowStepId) throws WorkflowException;
    
    
    
    @NotNull
    List<AutoSigPos> listByIds(@NotNull Set<Long> ids) throws WorkflowException;

    
    @NotNull
    List<AutoSigPos> listByEnabled(boolean enabled, @NotNull Long orgId) throws WorkflowException;

    
    @NotNull
    AutoSigPos findAutoSigPosByName(@NotNull String name, @NotNull Long orgId) throws WorkflowException;

    
    @NotNull
    List<AutoSigPos> listByTemplate(@NotNull Long templateId) throws WorkflowException;

    
    /**
     * Takes the old position plus a map of changed parameters. It is the only method here that
     * also declares SQLException.
     */
    void updateAutoSigPos(@NotNull AutoSigPos old, @NotNull Map<String, Object> parameters, @NotNull Long orgId) throws SQLException, WorkflowException;

    
    @NotNull
    List<AutoSigPos> listByOrg(@NotNull Long orgId) throws WorkflowException;

    
    /**
     * The ID is passed separately from the position object, along with a flush flag for the
     * implementation.
     */
    void saveAutoSigPos(@NotNull Long id, @NotNull AutoSigPos autoSigPos, boolean flush, @NotNull Long orgId) throws WorkflowException;

    
    void deleteByIds(@NotNull List<Long> ids, @NotNull Long orgId) throws WorkflowException;

    
    void removeAutoSigPos(@NotNull AutoSigPos pos, @NotNull Long orgId) throws WorkflowException, ServiceException;

    
    /**
     * Unlike deleteByIds, this takes a general Collection and no org ID.
     */
    void deleteCollection(@NotNull Collection<Long> ids) throws WorkflowException;

    
    /**
     * Apart from clearAll, this is the only method declaring no checked exceptions, and none of
     * its parameters carry null annotations.
     */
    @Nullable
    List<AutoSignaturePosition> findSignerPositions(PdfDocument pdf, String searchPhrase, WorkflowContext workflowContext, Long orgId, Long templateId);

    /**
     * Takes no arguments, so nothing in its signature limits it to one organisation.
     */
    void clearAll();

    /**
     * Declared non-null, unlike findSignerPositions.
     */
    @NotNull
    Map<Long, List<AutoSignaturePosition>> groupSignerPositions(@NotNull List<DocumentRef> documentRefs, @NotNull String searchPhrase, @NotNull String pageNumberMode, @NotNull String pageReference, @NotNull Long orgId) throws WorkflowException, ServiceException;
}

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
 * the lookups by workflow, template, context or ID set are not.
 */
public interface AutoSigPosStore {

    
    @NotNull
    AutoSigPos findAutoSigPos(@NotNull Long id, @NotNull Long orgId) throws WorkflowException;
    
    
    
    @NotNull
    List<AutoSigPos> listByWorkflow(@NotNull Long workflowId) throws WorkflowException;
    
    
    
    @NotNull
    List<AutoSigPos> listByIds(@NotNull Set<Long> ids) throws WorkflowException;

    
    @NotNull
    List<AutoSigPos> listByEnabled(boolean enabled, @NotNull Long orgId) throws WorkflowException;

    
    @NotNull
    AutoSigPos findAutoSigPosByName(@NotNull String name, @NotNull Long orgId) throws WorkflowException;

    
    @NotNull
    List<AutoSigPos> listByContext(@NotNull Long contextId) throws WorkflowException;

    
    void updateAutoSigPos(@NotNull AutoSigPos old, @NotNull Map<String, Object> parameters, @NotNull Long orgId) throws SQLException, WorkflowException;

    
    @NotNull
    List<AutoSigPos> listByTemplate(@NotNull Long workflowTemplateId) throws WorkflowException;

    
    void saveAutoSigPos(@NotNull Long orgId, @NotNull AutoSigPos autoSigPos, boolean persistTime, @NotNull Long userId) throws WorkflowException;

    
    void deleteByIds(@NotNull List<Long> ids, @NotNull Long orgId) throws WorkflowException;

    
    void removeAutoSigPos(@NotNull AutoSigPos pos, @NotNull Long orgId) throws WorkflowException, ServiceException;

    
    void deleteCollection(@NotNull Collection<Long> ids) throws WorkflowException;

    
    /**
     * The only lookup here that may return null instead of a list. Callers must check for it.
     */
    @Nullable
    List<AutoSignaturePosition> findSignerPositions(PdfDocument pdfDocument, String signerEmail, WorkflowContext context, Long originalPacketIndex, Long usedPacketIndex);

    void clearAll();

    /**
     * Declared non-null, unlike findSignerPositions. The IDs are passed as strings here, not as
     * Long.
     */
    @NotNull
    Map<Long, List<AutoSignaturePosition>> groupSignerPositions(@NotNull List<DocumentRef> documents, @NotNull String userId, @NotNull String workflowTemplateId, @NotNull String userName, @NotNull Long orgId) throws WorkflowException, ServiceException;
}

/*
 * Declares storage operations for DocVecSigInfo records: save, update and find by signature ID,
 * list those of a workflow ID or all of them, and count the records among a set of IDs.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocVecSigInfo;

public interface DocVecSigInfoStore {
    void save(@NotNull DocVecSigInfo docVecSigInfo) throws WorkflowException;

    @NotNull
    List<DocVecSigInfo> listByPortfolioId(@NotNull Long workflowId) throws WorkflowException;

    DocVecSigInfo update(@NotNull Long signatureId, @NotNull DocVecSigInfo docVecSigInfo) throws WorkflowException;

    DocVecSigInfo findById(@NotNull Long signatureId) throws WorkflowException;

    @NotNull
    List<DocVecSigInfo> listAll() throws WorkflowException;

    long countByIds(@NotNull Set<Long> ids) throws WorkflowException;
}

/*
 * Declares the extra DocVecSigInfo operations beyond EntityRepository: listing by organization,
 * updating one record by ID, and deleting a set of IDs.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocVecSigInfo;

public interface DocVecSigInfoRepository extends EntityRepository<DocVecSigInfo> {

    List<DocVecSigInfo> findByOrgId(Long orgId) throws SecSignException;

    long update(@NotNull Long targetId, @NotNull DocVecSigInfo docVecSigInfo) throws SecSignException;

    long deleteByIds(@NotNull Set<Long> ids) throws SecSignException, WorkflowException;
}

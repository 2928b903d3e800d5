/*
 * Names a storage type for WorkflowHistory that adds nothing to the inherited EntityRepository.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflowHistory;

public interface WorkflowHistoryStore extends EntityRepository<WorkflowHistory> {
}

/*
 * Repository type for workflow document history entries, with no extra queries.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflDocHistory;

public interface WorkflDocHistoryStore extends EntityRepository<WorkflDocHistory> {
}

package welroren.secsignerext;

import welroren.workflow.bo.WorkflNotesHistory;

/**
 * Repository interface for managing {@link WorkflNotesHistory} entities.
 *
 */
public interface WorkflNotesHistoryRepository extends EntityRepository<WorkflNotesHistory> {
}

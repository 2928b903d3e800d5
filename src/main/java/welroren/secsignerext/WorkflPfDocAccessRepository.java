package welroren.secsignerext;

import welroren.workflow.bo.WorkflPfDocAccess;

/**
 * Repository interface for managing {@link WorkflPfDocAccess} entities.
 */
public interface WorkflPfDocAccessRepository extends EntityRepository<WorkflPfDocAccess> {
}

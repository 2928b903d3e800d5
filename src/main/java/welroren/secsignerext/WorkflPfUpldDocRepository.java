package welroren.secsignerext;

import welroren.workflow.bo.WorkflPfUpldDoc;

/**
 * Repository interface for managing {@link WorkflPfUpldDoc} entities.
 */
public interface WorkflPfUpldDocRepository extends EntityRepository<WorkflPfUpldDoc> {
}

package welroren.secsignerext;

import welroren.workflow.bo.WorkflPfStep;

/**
 * Repository interface for managing {@link WorkflPfStep} entities.
 */
public interface WorkflPfStepRepository extends EntityRepository<WorkflPfStep> {
}

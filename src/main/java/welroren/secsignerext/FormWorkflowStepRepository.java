package welroren.secsignerext;

import welroren.forms.bo.FormWorkflowStep;

/**
 * Repository interface for accessing and managing {@link FormWorkflowStep} entities.
 * <p>
 * Extends {@link EntityRepository} to provide generic data access methods for {@link FormWorkflowStep} entities.
 * </p>
 *
 */
public interface FormWorkflowStepRepository extends EntityRepository<FormWorkflowStep> {
}

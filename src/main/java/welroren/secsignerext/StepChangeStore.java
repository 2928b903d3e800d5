/*
 * Declares the store type for WrflPfStepChange rows, adding no methods beyond EntityRepository.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WrflPfStepChange;

public interface StepChangeStore extends EntityRepository<WrflPfStepChange> {
}

/*
 * Adds to EntityRepository a bulk update that sets the required flag of a component's rows, chosen
 * by sequence.
 */
package welroren.secsignerext;

import java.util.List;

import welroren.forms.bo.FormComponent;

public interface FormComponentRepository extends EntityRepository<FormComponent> {

    void updateRequiredState(boolean required, Long componentId, List<Integer> sequences) throws SecSignException;
}

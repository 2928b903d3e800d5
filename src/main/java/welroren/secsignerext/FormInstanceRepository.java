/*
 * EntityRepository bound to FormInstance, adding no methods.
 */
package welroren.secsignerext;

import welroren.forms.bo.FormInstance;

public interface FormInstanceRepository extends EntityRepository<FormInstance> {

}

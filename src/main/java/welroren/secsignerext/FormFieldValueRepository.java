/*
 * EntityRepository bound to FormFieldValue, with no extra methods.
 */
package welroren.secsignerext;

import welroren.forms.bo.FormFieldValue;

public interface FormFieldValueRepository extends EntityRepository<FormFieldValue> {

}

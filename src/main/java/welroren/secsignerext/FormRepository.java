/*
 * EntityRepository typed for Form, with no methods of its own.
 */
package welroren.secsignerext;

import welroren.forms.bo.Form;

public interface FormRepository extends EntityRepository<Form> {

}

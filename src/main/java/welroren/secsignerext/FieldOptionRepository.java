/*
 * EntityRepository typed for FieldOption; it declares nothing further.
 */
package welroren.secsignerext;

import welroren.forms.bo.FieldOption;

public interface FieldOptionRepository extends EntityRepository<FieldOption> {

}

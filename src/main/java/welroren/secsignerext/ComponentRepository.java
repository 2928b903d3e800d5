/*
 * Repository contract for form Component entities, with no added methods.
 */
package welroren.secsignerext;

import welroren.forms.bo.Component;

public interface ComponentRepository extends EntityRepository<Component> {
}

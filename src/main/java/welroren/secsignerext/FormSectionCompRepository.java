package welroren.secsignerext;

import welroren.forms.bo.FormSectionComp;

/**
 * Repository for FormSectionComp rows, with the EntityRepository operations.
 */
public interface FormSectionCompRepository extends EntityRepository<FormSectionComp> {
}

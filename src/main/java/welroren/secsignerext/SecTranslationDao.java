/*
 * Repository type for SecTranslation entities, adding nothing to EntityRepository's own methods.
 */
package welroren.secsignerext;

import welroren.bo.SecTranslation;

public interface SecTranslationDao extends EntityRepository<SecTranslation> {


}

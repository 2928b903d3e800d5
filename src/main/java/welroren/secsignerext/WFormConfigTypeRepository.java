package welroren.secsignerext;

import welroren.webforms.bo.WFormConfigType;

/**
 * Repository for managing the configuration types of webforms.
 */
public interface WFormConfigTypeRepository extends EntityRepository<WFormConfigType> {
}

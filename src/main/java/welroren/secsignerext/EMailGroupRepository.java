/*
 * Repository contract for EMailGroup entities, with no added methods.
 */
package welroren.secsignerext;

import welroren.bo.EMailGroup;

public interface EMailGroupRepository extends EntityRepository<EMailGroup> {
}

/*
 * Adds nothing to EntityRepository; all operations come from it, typed to UsrGrpExtGrpMap.
 */
package welroren.secsignerext;

import welroren.mobile.bo.UsrGrpExtGrpMap;

public interface UsrGrpExtGrpMapRepository extends EntityRepository<UsrGrpExtGrpMap>
{
}

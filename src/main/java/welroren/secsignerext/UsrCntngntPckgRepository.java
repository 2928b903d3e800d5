/*
 * Adds nothing to EntityRepository; all operations come from it, typed to UsrCntngntPckg.
 */
package welroren.secsignerext;

import welroren.user.bo.UsrCntngntPckg;

public interface UsrCntngntPckgRepository extends EntityRepository<UsrCntngntPckg>
{
}

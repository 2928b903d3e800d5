/*
 * Adds nothing to EntityRepository; all operations come from it, typed to UserStatusHistory.
 */
package welroren.secsignerext;

import welroren.user.bo.UserStatusHistory;

public interface UserStatusHistoryRepository extends EntityRepository<UserStatusHistory>
{
}

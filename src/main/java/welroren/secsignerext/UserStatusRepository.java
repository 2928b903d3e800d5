/*
 * Adds nothing to EntityRepository; all operations come from it, typed to UserStatus.
 */
package welroren.secsignerext;

import welroren.user.bo.UserStatus;

public interface UserStatusRepository extends EntityRepository<UserStatus>
{
}

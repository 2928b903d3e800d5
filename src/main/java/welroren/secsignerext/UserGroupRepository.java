package welroren.secsignerext;

import welroren.user.bo.UserGroup;

/**
 * Repository for objects of type {@link UserGroup}.
 */
public interface UserGroupRepository extends EntityRepository<UserGroup> {
}

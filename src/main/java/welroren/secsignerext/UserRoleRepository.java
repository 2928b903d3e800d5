package welroren.secsignerext;

import welroren.user.bo.UserRole;

/**
 * Repository for objects of type {@link UserRole}.
 */
public interface UserRoleRepository extends EntityRepository<UserRole> {
}

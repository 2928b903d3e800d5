package welroren.secsignerext;

import welroren.user.bo.UserIdType;

/**
 * Repository for objects of type {@link UserIdType}.
 */
public interface UserIdTypeRepository extends EntityRepository<UserIdType> {
}

package welroren.secsignerext;

import welroren.user.bo.UserId;

/**
 * Repository for objects of type {@link UserId}.
 */
public interface UserIdRepository extends EntityRepository<UserId> {
}

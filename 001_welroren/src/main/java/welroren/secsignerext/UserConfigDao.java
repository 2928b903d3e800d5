package welroren.secsignerext;

import welroren.user.bo.UserConfig;

/**
 * UserConfig repository with only the inherited EntityRepository operations.
 */
public interface UserConfigDao extends EntityRepository<UserConfig> {


}

/*
 * EntityRepository bound to ExternalUser, adding no methods.
 */
package welroren.secsignerext;

import welroren.user.bo.ExternalUser;

public interface ExternalUserRepository extends EntityRepository<ExternalUser> {

}

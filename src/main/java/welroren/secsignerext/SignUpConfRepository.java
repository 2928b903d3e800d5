/*
 * EntityRepository bound to SignUpConf; it declares nothing further.
 */
package welroren.secsignerext;

import welroren.user.bo.SignUpConf;

public interface SignUpConfRepository extends EntityRepository<SignUpConf> {

}

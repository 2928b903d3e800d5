/*
 * EntityRepository bound to ExtLdapUseCase, with no extra methods.
 */
package welroren.secsignerext;

import welroren.mobile.bo.ExtLdapUseCase;

public interface ExtLdapUseCaseRepository extends EntityRepository<ExtLdapUseCase> {

}

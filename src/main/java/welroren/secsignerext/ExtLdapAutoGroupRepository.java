/*
 * EntityRepository bound to ExtLdapAutoGroup; it declares nothing further.
 */
package welroren.secsignerext;

import welroren.mobile.bo.ExtLdapAutoGroup;

public interface ExtLdapAutoGroupRepository extends EntityRepository<ExtLdapAutoGroup> {

}

/*
 * EntityRepository typed for ExtLdapDir, adding no methods of its own.
 */
package welroren.secsignerext;

import welroren.mobile.bo.ExtLdapDir;

public interface ExtLdapDirRepository extends EntityRepository<ExtLdapDir> {

}

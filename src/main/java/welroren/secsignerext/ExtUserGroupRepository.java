/*
 * EntityRepository typed for ExtUserGroup; it declares nothing further.
 */
package welroren.secsignerext;

import welroren.mobile.bo.ExtUserGroup;

public interface ExtUserGroupRepository extends EntityRepository<ExtUserGroup> {

}

/*
 * EntityRepository bound to IdentVerifyHstry; it declares nothing further.
 */
package welroren.secsignerext;

import welroren.secpki.bo.IdentVerifyHstry;

public interface IdentVerifyHistoryRepository extends EntityRepository<IdentVerifyHstry> {

}

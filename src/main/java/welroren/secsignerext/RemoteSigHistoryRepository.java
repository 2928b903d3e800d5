/*
 * EntityRepository typed for RemoteSigHstry, adding no methods.
 */
package welroren.secsignerext;

import welroren.secpki.bo.RemoteSigHstry;

public interface RemoteSigHistoryRepository extends EntityRepository<RemoteSigHstry> {

}

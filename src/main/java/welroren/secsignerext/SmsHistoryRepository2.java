/*
 * EntityRepository typed for SmsHistory, adding no methods of its own.
 */
package welroren.secsignerext;

import welroren.secpki.bo.SmsHistory;

public interface SmsHistoryRepository2 extends EntityRepository<SmsHistory> {

}

/*
 * EntityRepository typed for FormHistory; it declares nothing further.
 */
package welroren.secsignerext;

import welroren.workflow.bo.FormHistory;

public interface FormHistoryRepository extends EntityRepository<FormHistory> {

}

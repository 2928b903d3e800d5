/*
 * Repository type for workflow template settings, with no extra queries.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WflTmplSetting;

public interface WflTmplSettingStore extends EntityRepository<WflTmplSetting> {
}

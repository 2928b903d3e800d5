/*
 * Repository type for workflow action options, with no extra queries.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WflActionOption;

public interface WflActionOptionStore extends EntityRepository<WflActionOption> {
}

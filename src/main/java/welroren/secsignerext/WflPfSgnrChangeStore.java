/*
 * Repository type for workflow signer changes, with no extra queries.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WflPfSgnrChange;

public interface WflPfSgnrChangeStore extends EntityRepository<WflPfSgnrChange> {
}

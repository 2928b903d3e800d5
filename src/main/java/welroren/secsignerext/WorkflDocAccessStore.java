/*
 * Repository type for workflow document access entries, with no extra queries.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflDocAccess;

public interface WorkflDocAccessStore extends EntityRepository<WorkflDocAccess> {}

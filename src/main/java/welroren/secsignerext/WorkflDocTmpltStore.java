/*
 * Repository for document templates that also declares a flush operation.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflDocTmplt;

public interface WorkflDocTmpltStore extends EntityRepository<WorkflDocTmplt> {
    void flush();
}

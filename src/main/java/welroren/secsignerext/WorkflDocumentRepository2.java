/*
 * Adds a flush operation to the generic WorkflDocument repository.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WorkflDocument;

public interface WorkflDocumentRepository2 extends EntityRepository<WorkflDocument> {
    void flush();
}

/*
 * An ArrayList of workflow documents that is filled once from a given collection; of builds the
 * same list from a List.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflDocument;

public class WorkflDocumentList extends ArrayList<WorkflDocument> {
    private static final long serialVersionUID = 4193605883085516720L;

    public WorkflDocumentList(Collection<WorkflDocument> documents) {
        // The documents are copied in, so later changes to the source collection are not seen by
        // this list.
        this.addAll(documents);
    }

    @NotNull
    public static WorkflDocumentList of(List<WorkflDocument> documents) {
        return new WorkflDocumentList(documents);
    }
}

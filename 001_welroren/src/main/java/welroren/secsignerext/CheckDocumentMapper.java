package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfDocCheck;

/**
 * A document that a portfolio step has to check, read from its WorkflPfDocCheck row.
 */
public class CheckDocumentMapper {

	private final Long documentId;

	public CheckDocumentMapper(@NotNull WorkflPfDocCheck check) {
		this.documentId = check.getWorkflDocumentId();
	}

	public Long getDocumentId() {
		return documentId;
	}
}

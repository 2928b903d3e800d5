package welroren.secsignerext;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfDocCheck;

/**
 * A document that a portfolio step has to check, read from its WorkflPfDocCheck row.
 */
public class CheckDocumentMapper {

	private final Long documentId;

	private final Date checkedAt;

	public CheckDocumentMapper(@NotNull WorkflPfDocCheck check) {
		this.documentId = check.getWorkflDocumentId();
		this.checkedAt = (Date) check.getDateCreated();
	}

	public Long getDocumentId() {
		return documentId;
	}

	/** @return when the check was recorded */
	public Date getCheckedAt() {
		return checkedAt;
	}
}

/*
 * Stores the note texts recorded with one history entry: the portfolio name, the portfolio note,
 * the step note, a general note and a remark. All six values can be set, but only note can be read
 * back through this class.
 */
package welroren.workflow.bo;

import welroren.secsignerext.Entity;

/**
 * The portfolio and step notes at one history entry.
 */
public class WorkflNotesHistory extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long workflowHistoryId;
	private String portfolioName;
	private String portfolioNote;
	private String stepNote;
	private String note;
	private String remark;

	/**
	 * The attribute names follow the field order one to one.
	 */
	private static final String[] attributeNames = {
			"workflowHistoryId", "portfolioName", "portfolioNote", "stepNote", "note", "remark" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public void setWorkflowHistoryId(Long workflowHistoryId) {
		this.workflowHistoryId = workflowHistoryId;
	}

	public void setPortfolioName(String portfolioName) {
		this.portfolioName = portfolioName;
	}

	public void setPortfolioNote(String portfolioNote) {
		this.portfolioNote = portfolioNote;
	}

	public void setStepNote(String stepNote) {
		this.stepNote = stepNote;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}

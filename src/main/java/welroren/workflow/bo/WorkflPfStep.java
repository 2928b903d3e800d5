package welroren.workflow.bo;

import java.util.Date;

/**
 * One step of a running portfolio: the template step and action it runs, its state flags,
 * processing data and expiry.
 */
public class WorkflPfStep extends WorkflowStep {
	private static final long serialVersionUID = 20261217001L;
	private Long workflPortfolioId;
	private Long workflowIndex;
	private String note;
	private String welcomeNote;
	private Boolean active;
	private Boolean processed;
	private Long processedByUserIdId;
	private Date processedAt;
	private Boolean finished;
	private Long completionTime;
	private Boolean skipped;
	private Boolean canceled;
	private Boolean deleted;
	private Boolean selected;
	private Boolean ordered;
	private Boolean sigPosBySigner;
	private Date stepExpirationDate;
	private Integer stepExpirationDays;
	private Integer stepExpWarnDays;
	private Long reminderCount;
	private Long signerUserIdId;
	private Long signaturePageId;

	private static final String[] attributeNames = {
			"workflPortfolioId", "workflowActionId", "workflowIndex", "name",
			"note", "welcomeNote", "active", "processed", "processedByUserIdId", "processedAt",
			"finished", "completionTime", "skipped", "canceled", "deleted", "selected", "ordered",
			"sigPosBySigner", "stepExpirationDate", "stepExpirationDays", "stepExpWarnDays",
			"reminderCount", "signerUserIdId", "signaturePageId", "dateChanged" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	@Override
	public boolean isTemplateStep() {
		return false;
	}

	public Long getWorkflPortfolioId() {
		return workflPortfolioId;
	}

	public void setWorkflPortfolioId(Long workflPortfolioId) {
		this.workflPortfolioId = workflPortfolioId;
	}

	public Long getWorkflowIndex() {
		return workflowIndex;
	}

	public void setWorkflowIndex(Long workflowIndex) {
		this.workflowIndex = workflowIndex;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setWelcomeNote(String welcomeNote) {
		this.welcomeNote = welcomeNote;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Boolean getProcessed() {
		return processed;
	}

	public void setProcessed(Boolean processed) {
		this.processed = processed;
	}

	public Long getProcessedByUserIdId() {
		return processedByUserIdId;
	}

	public void setProcessedByUserIdId(Long processedByUserIdId) {
		this.processedByUserIdId = processedByUserIdId;
	}

	public Date getProcessedAt() {
		return processedAt;
	}

	public void setProcessedAt(Date processedAt) {
		this.processedAt = processedAt;
	}

	public Boolean getFinished() {
		return finished;
	}

	public void setFinished(Boolean finished) {
		this.finished = finished;
	}

	public void setCompletionTime(Long completionTime) {
		this.completionTime = completionTime;
	}

	public void setSkipped(Boolean skipped) {
		this.skipped = skipped;
	}

	public void setCanceled(Boolean canceled) {
		this.canceled = canceled;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Boolean getSelected() {
		return selected;
	}

	public void setOrdered(Boolean ordered) {
		this.ordered = ordered;
	}

	public Boolean getSigPosBySigner() {
		return sigPosBySigner;
	}

	public Date getStepExpirationDate() {
		return stepExpirationDate;
	}

	public void setStepExpirationDate(Date stepExpirationDate) {
		this.stepExpirationDate = stepExpirationDate;
	}

	public Integer getStepExpirationDays() {
		return stepExpirationDays;
	}

	public Integer getStepExpWarnDays() {
		return stepExpWarnDays;
	}

	public void setReminderCount(Long reminderCount) {
		this.reminderCount = reminderCount;
	}

	public void setSignerUserIdId(Long signerUserIdId) {
		this.signerUserIdId = signerUserIdId;
	}

	public Long getSignaturePageId() {
		return signaturePageId;
	}
}

/*
 * Per-step rule for one template document: whether the workflow step may access it and whether it
 * may sign it. It is a plain holder with no validation, neither copyable nor archivable, and its
 * toString prints all four values.
 */
package welroren.workflow.bo;

import welroren.secsignerext.Entity;

public class WorkflDocAccess extends Entity {
	private static final long serialVersionUID = 20231205001L;
	private Long workflowStepId;
	private Long workflDocTmpltId;
	/**
	 * Boxed flags may be null, which is distinct from false.
	 */
	private Boolean workflowDocAccess;
	private Boolean workflowDocSign;

	private static final String attributeNames[] = new String[]
			{ "workflowStepId", "workflDocTmpltId", "workflowDocAccess",
			  "workflowDocSign" };

	@Override
	public String[] defAttributes() { return attributeNames; }


	@Override
	public boolean isArchivable() { return false; }
	@Override
	public boolean isCopyable() { return false; }


	public Long getWorkflowStepId() {
		return workflowStepId;
	}
	public void setWorkflowStepId(Long workflowStepId) {
		this.workflowStepId = workflowStepId;
	}

	public Long getWorkflDocTmpltId() {
		return workflDocTmpltId;
	}

	public void setWorkflDocTmpltId(Long workflDocTmpltId) {
		this.workflDocTmpltId = workflDocTmpltId;
	}

	public Boolean getWorkflowDocAccess() {
		return workflowDocAccess;
	}
	public void setWorkflowDocAccess(Boolean workflowDocAccess) {
		this.workflowDocAccess = workflowDocAccess;
	}
	public Boolean getWorkflowDocSign() {
		return workflowDocSign;
	}
	public void setWorkflowDocSign(Boolean workflowDocSign) {
		this.workflowDocSign = workflowDocSign;
	}


	@Override
	public String toString() {
		// Example: step 7, template document 3, access true and sign false print WorkflDocAccess
		// (step=7, templatedoc=3 > access= true, signable=false); null fields print as null.
		return "WorkflDocAccess (step=" + workflowStepId + ", templatedoc=" + workflDocTmpltId + " > access= " +
				 workflowDocAccess + ", signable=" + workflowDocSign + ")";
	}

}

package welroren.secsignerext;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * What a remote signature was requested for: the portfolio step, how many of its documents are
 * signed together and the name of the workflow collection it belongs to, if any.
 */
public class RemoteSignatureRequest {

	private WorkflPortfolio portfolio;

	private WorkflPfStep step;

	private int documentCount;

	private String requirement;

	public void setPortfolio(WorkflPortfolio portfolio) {
		this.portfolio = portfolio;
	}

	public void setStep(WorkflPfStep step) {
		this.step = step;
	}

	public void setDocumentCount(int documentCount) {
		this.documentCount = documentCount;
	}

	public void setRequirement(String requirement) {
		this.requirement = requirement;
	}
}

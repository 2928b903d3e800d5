/*
 * Builds the workflow reviewer signature group by passing the superclass constructor its group
 * name, two fixed code strings and thirty-four REST service names. Its distinctive names are
 * getReviewerWorkflowList, reviewWorkflow and startReviewedWorkflow, none of which appear in the
 * administrator or observer lists. Beside them it grants portfolio locking and unlocking; reading
 * portfolios, steps and documents; creating, updating and deleting portfolio documents; updating
 * portfolios and steps; user and group search; and read access to the per-workflow lists.
 */
package welroren.secsignerext;

/**
 * Shares the PORTFOLIO group kind with the administrator and observer groups.
 */
@GroupKind(kind = GroupKind.PORTFOLIO)
public class WorkflowReviewerSignatureGroup extends SignatureGroupBase {
	
	/**
	 * The constructor takes no arguments, so every reviewer group instance is built from the same
	 * literal name list.
	 */
	public WorkflowReviewerSignatureGroup() {
		// This group uses its own code pair, 70004532 and 70004533, rather than the pair shared by
		// the administrator and observer groups. Compared with the administrator list, it omits
		// getAdminWorkflowList, Signature.Verification, setSigAnnotationOptionsForWorkflow and
		// automatic signature positioning. It also omits the cancel, add-back, approve, deny,
		// refuse and resubmit operations, along with portfolio and step deletion.
		super(DefaultUserGroupName.SIGNATURE_GROUP_WORKFLOW_REVIEWER, "70004532", "70004533",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getReviewerWorkflowList",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.reviewWorkflow",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startReviewedWorkflow",
				"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.lockPortfolio",
				"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.unlockPortfolio",
				"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails",
				"welroren.secsignid.rest.signatureportal.v1.SPPortfolioStatus.getPortfolioStatus",
				"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioVerificationResults",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepList",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentList",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.createWorkflowPortfolioDocument",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.updateWorkflowPortfolioDocument",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.deleteWorkflowPortfolioDocument",
				"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.updatePortfolio",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.updateWorkflowStepPortfolio",
				"welroren.secsignid.rest.signatureportal.v1.SPUserProfile.getUserProfile",
				"welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUserProfile",
				"welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserProfile",
				"welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUsergroups",
				"welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUsergroups",
				"welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserEmailAddress",
				"welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getWorkflowDocumentPatternListForWorkflows",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getWorkflowSignerPatternListForWorkflows",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getWorkflowContextListForWorkflows",
				"welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getWorkflowMetaDataTypeListForWorkflows",
				"welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getWorkflowMetaDataTypeDetailsForWorkflows",		
				"welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationListForWorkflows",	
				"welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationListForWorkflows",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getWorkflowPresetDetailsForWorkflows",
				"welroren.secsignid.rest.signatureportal.v1.SPWebhook.getWebhookListForWorkflows",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowAction.getWorkflowActionsList",
				"welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.getSigAnnotationForWorkflowActionList"
		);
	}

}

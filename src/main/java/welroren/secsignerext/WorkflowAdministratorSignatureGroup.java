/*
 * Builds the workflow administrator signature group by passing the superclass constructor its
 * group name, two fixed code strings and forty-three REST service names. The names span several
 * areas: reading the admin workflow list, portfolios, their steps and documents; creating,
 * updating and deleting portfolio documents; user and group search; and read access to workflow
 * patterns, contexts, metadata types, procurations, presets, webhooks and actions. They also
 * include state changes such as locking, cancelling, approving, refusing and resubmitting
 * workflows. The class holds no state of its own, and every instance receives the same literal
 * arguments.
 */
package welroren.secsignerext;

/**
 * The PORTFOLIO group kind is shared with the observer and reviewer groups. The timestamp and
 * webhook groups carry no GroupKind annotation.
 */
@GroupKind(kind = GroupKind.PORTFOLIO)
public class WorkflowAdministratorSignatureGroup extends SignatureGroupBase {
	
	/**
	 * The constructor takes no arguments, so the granted set changes only by editing the literal
	 * list passed to the superclass.
	 */
	public WorkflowAdministratorSignatureGroup() {
		// The code pair 50012603 and 50012604 is the same one the workflow observer group passes.
		// All nineteen of the observer's names are contained in this list. Beyond them, this list
		// adds portfolio step listing, document changes, user profile lookup and search, setting
		// annotation options, automatic signature positioning, and the portfolio and workflow
		// state operations.
		super(DefaultUserGroupName.SIGNATURE_GROUP_WORKFLOW_ADMINISTRATOR, "50012603", "50012604", 
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getAdminWorkflowList",
				"welroren.secsignid.rest.signatureportal.v1.Signature.Verification",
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
				"welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.getSigAnnotationForWorkflowActionList",
				"welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.setSigAnnotationOptionsForWorkflow",
				"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.lockPortfolio",
				"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.unlockPortfolio",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.cancelWorkflow",
				"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.deletePortfolio",
				"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.updatePortfolio",
				"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.addBackPortfolio",
				"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.approveWorkflow",
				"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.denyApprovalForWorkflow",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.refuseWorkflow",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.resubmitWorkflow",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.updateWorkflowStepPortfolio",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.deleteWorkflowStepPortfolio",
				"welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.useSignaturePortalAutoSigPos"
		);
	}

}

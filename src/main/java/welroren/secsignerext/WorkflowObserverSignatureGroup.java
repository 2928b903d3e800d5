/*
 * Builds the workflow observer signature group by passing the superclass constructor its group
 * name, two fixed code strings and nineteen REST service names. Apart from Signature.Verification,
 * every name is a get operation. These cover the admin workflow list, portfolio details, status
 * and verification results, portfolio documents, and the per-workflow document pattern, signer
 * pattern, context, metadata type, procuration, annotation, preset, webhook and action lists.
 */
package welroren.secsignerext;

/**
 * Marked with the same PORTFOLIO kind as the administrator and reviewer groups.
 */
@GroupKind(kind = GroupKind.PORTFOLIO)
public class WorkflowObserverSignatureGroup extends SignatureGroupBase {
	
	public WorkflowObserverSignatureGroup() {
		// This list reuses the administrator's code pair. Compared with the administrator list, it
		// omits getPortfolioWorkflowStepList, user profile lookup and search, and every create,
		// update, delete and state-changing name.
		super(DefaultUserGroupName.SIGNATURE_GROUP_WORKFLOW_OBSERVER, "50012603", "50012604",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getAdminWorkflowList",
				"welroren.secsignid.rest.signatureportal.v1.Signature.Verification",
				"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails",
				"welroren.secsignid.rest.signatureportal.v1.SPPortfolioStatus.getPortfolioStatus",
				"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioVerificationResults",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentList",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails",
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

package welroren.secsignerext;

/**
 * Represents a signature group for general users of the template system.
 * <p>
 * The scope of Template User permissions includes actions that enable using templates to start workflows,
 * reading template documents, metadata handling, annotation processes and reading portfolio information.
 * </p>
 * The group is used to define specific permissions for general user-related actions:
 * <ul>
 *     <li><b>useWorkflowTemplate</b> - Permission to use a workflow template to perform specific workflow processes</li>
 *     <li><b>startWorkflowFromTemplate</b> - Permission to initiate a workflow based on a predefined template</li>
 *     <li><b>getWorkflowTemplateList</b> - Permission to retrieve the list of available workflow templates</li>
 *     <li><b>getWorkflowTemplateDetails</b> - Permission to view detailed information about a specific template</li>
 *     <li><b>getTemplateDocumentList</b> - Permission to access a list of documents associated with a template</li>
 *     <li><b>getTemplateDocumentDetails</b> - Permission to view details of a specific template document</li>
 *     <li><b>getWorkflowDocumentPatternListForWorkflows</b> - Permission to retrieve document patterns used in workflows</li>
 *     <li><b>getWorkflowSignerPatternListForWorkflows</b> - Permission to retrieve patterns for workflow signers</li>
 *     <li><b>getWorkflowContextListForWorkflows</b> - Permission to access context lists associated with workflows</li>
 *     <li><b>getWorkflowMetaDataTypeListForWorkflows</b> - Permission to retrieve metadata types for workflows</li>
 *     <li><b>getWorkflowMetaDataTypeDetailsForWorkflows</b> - Permission to access details of specific metadata types</li>
 *     <li><b>getProcurationAbbreviationListForWorkflows</b> - Permission to view procuration abbreviation lists</li>
 *     <li><b>getSignatureAnnotationListForWorkflows</b> - Permission to view lists of signature annotations</li>
 *     <li><b>getWorkflowPresetDetailsForWorkflows</b> - Permission to access details of workflow presets</li>
 *     <li><b>getWebhookListForWorkflows</b> - Permission to view webhooks related to workflows</li>
 *     <li><b>getWorkflowActionsList</b> - Permission to access lists of actions available within workflows</li>
 *     <li><b>getSigAnnotationForWorkflowActionList</b> - Permission to view signature annotations for workflow actions</li>
 *     <li><b>setSigAnnotationOptionsForWorkflow</b> - Permission to set options for signature annotations in workflows</li>
 *     <li><b>getPortfolioStatus</b> - Permission to retrieve the status of a digital portfolio</li>
 *     <li><b>getPortfolioVerificationResults</b> - Permission to view verification results for a portfolio</li>
 *     <li><b>Verification</b> - Permission to verify document or portfolio integrity</li>
 *     <li><b>getPortfolioDetails</b> - Permission to view the details of a specific portfolio</li>
 *     <li><b>getPortfolioWorkflowStepList</b> - Permission to view the list of workflow steps of a portfolio</li>
 *     <li><b>useSignaturePortalAutoSigPos</b> - Permission to use automated signature positioning features</li>
 * </ul>
 */
@RestExposed
public class TemplateUserSignatureGroup extends SignatureGroupBase {

	/**
	 * Constructs a new {@link TemplateUserSignatureGroup} instance, specifying the REST service names
	 * allowed for template user scopes. These permissions include actions for using templates,
	 * reading template documents, metadata handling, annotation and reading portfolios.
	 */
	public TemplateUserSignatureGroup() {
		// As in the editor group, the second and third arguments are null. This group reads
		// templates and template documents and may start workflows from templates, but it has no
		// create, update or delete on either, unlike the editor and manager groups. It includes
		// three lookups those two groups lack:
		// SPMetaDataType.getWorkflowMetaDataTypeDetailsForWorkflows,
		// SPWorkflowPreset.getWorkflowPresetDetailsForWorkflows and
		// SPWebhook.getWebhookListForWorkflows. The only write among the annotation entries is
		// setSigAnnotationOptionsForWorkflow. Signature.Verification and
		// SignatureAnnotation.getSignatureAnnotationListForWorkflows do not follow the SP-prefixed
		// class naming of the rest, and the latter sits under rest.v1 rather than
		// rest.signatureportal.v1, so copy both as they stand. The last entry,
		// SPAutoSigPos.useSignaturePortalAutoSigPos, falls under the PORTFOLIO heading but belongs
		// to its own class. The class comment gives only the method part of each name; the full
		// string here is what gets passed.
		super(
			DefaultUserGroupName.SIGNATURE_GROUP_TEMPLATE_USER,
			null,
			null,
			// TEMPLATE
			"welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate",
			"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflowFromTemplate",
			"welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList",
			"welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails",
			// TEMPLATEDOCUMENT
			"welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.getTemplateDocumentList",
			"welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.getTemplateDocumentDetails",	
	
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

			// PORTFOLIO
			"welroren.secsignid.rest.signatureportal.v1.SPPortfolioStatus.getPortfolioStatus",
			"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioVerificationResults",
			"welroren.secsignid.rest.signatureportal.v1.Signature.Verification",
			"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails",
			"welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepList",
			"welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.useSignaturePortalAutoSigPos"
		);
	}

}

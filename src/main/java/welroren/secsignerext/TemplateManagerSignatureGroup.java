package welroren.secsignerext;

/**
 * Represents a signature group for template managers in the signature portal.
 * <p>
 * Template managers have permissions to perform template-related actions
 * such as starting a workflow from template, getting, updating, creating, and deleting both workflow templates and template documents.
 * Additionally, they access for searching and handling document annotations within templates.
 * </p>
 * The group is used to define specific permissions for template-related actions:
 * <ul>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate</b> Permission to use templates</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflowFromTemplate</b> Permission to start workflows from templates</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails</b> Permission to view template details</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate</b> Permission to create templates</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate</b> Permission to update templates</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPTemplate.deleteWorkflowTemplate</b> Permission to delete templates</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.getTemplateDocumentList</b> Permission to get list of document templates</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.getTemplateDocumentDetails</b> Permission to view document template details</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.createTemplateDocument</b> Permission to create document templates</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.updateTemplateDocument</b> Permission to update document templates</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.deleteTemplateDocument</b> Permission to delete document templates</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPUserProfile.getUserProfile</b> Permission to get user profile</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUserProfile</b> Permission to search user profiles</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserProfile</b> Permission to search external user profiles</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUsergroups</b> Permission to search user groups</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUsergroups</b> Permission to search external user groups</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserEmailAddress</b> Permission to search external email addresses</li>
 *     <li><b>welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationListForWorkflows</b> Permission to retrieve annotation lists for workflows</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getWorkflowContextListForWorkflows</b> Permission to retrieve workflow context lists</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getWorkflowSignerPatternListForWorkflows</b> Permission to retrieve signer patterns for workflows</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getWorkflowDocumentPatternListForWorkflows</b> Permission to retrieve workflow document pattern lists</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationListForWorkflows</b> Permission to retrieve procuration abbreviation lists</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getWorkflowMetaDataTypeListForWorkflows</b> Permission to retrieve metadata type lists</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.getSigAnnotationForWorkflowActionList</b> Permission to retrieve signature annotations for workflow actions</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPWorkflowAction.getWorkflowActionsList</b> Permission to retrieve workflow actions lists</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.setSigAnnotationOptionsForWorkflow</b> Permission to Modify Signature Annotations</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.useSignaturePortalAutoSigPos</b> Permission to use automated signature positioning</li>
 * </ul>
 * <p>
 * The template manager can perform various actions on workflow and document templates,
 * including retrieval, creation, update, and deletion of templates,
 * and is also authorized for processing document annotations and searching user profiles.
 * </p>
 */
public class TemplateManagerSignatureGroup extends SignatureGroupBase {

	/**
	 * Constructs a new {@link TemplateManagerSignatureGroup} instance, specifying the REST service names
	 * allowed for template manager scopes and include capabilities for managing templates, 
	 * using templates to start workflows, handling template documents, processing document annotations,
	 * and working with user profiles and search functionalities.
	 */
	public TemplateManagerSignatureGroup() {
		super(
			DefaultUserGroupName.SIGNATURE_GROUP_TEMPLATE_MANAGER,
			"50012605",
			"50012606",
			"welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate",
			"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflowFromTemplate",
			"welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails",
			"welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate",
			"welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate",
			"welroren.secsignid.rest.signatureportal.v1.SPTemplate.deleteWorkflowTemplate",
			"welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.getTemplateDocumentList",
			"welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.getTemplateDocumentDetails",
			"welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.createTemplateDocument",
			"welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.updateTemplateDocument",
			"welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.deleteTemplateDocument",
			"welroren.secsignid.rest.signatureportal.v1.SPUserProfile.getUserProfile",
			"welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUserProfile",
			"welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserProfile",
			"welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUsergroups",
			"welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUsergroups",
			"welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserEmailAddress",
			"welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationListForWorkflows",
			"welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getWorkflowContextListForWorkflows",
			"welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getWorkflowSignerPatternListForWorkflows",
			"welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getWorkflowDocumentPatternListForWorkflows",
			"welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationListForWorkflows",
			"welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getWorkflowMetaDataTypeListForWorkflows",
			"welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.getSigAnnotationForWorkflowActionList",
			"welroren.secsignid.rest.signatureportal.v1.SPWorkflowAction.getWorkflowActionsList",
			"welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.setSigAnnotationOptionsForWorkflow",
			"welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.useSignaturePortalAutoSigPos"
		);
	}

}

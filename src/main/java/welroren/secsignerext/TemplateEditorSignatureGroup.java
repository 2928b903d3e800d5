package welroren.secsignerext;

/**
 * Represents a signature group for template editors in the signature portal.
 * <p>
 * Template editors have permissions to perform template-related actions
 * such as getting, updating, creating, and deleting both workflow templates and template documents.
 * Additionally, they access for searching and handling document annotations within templates.
 * </p>
 * The group is used to define specific permissions for template-related actions:
 * <ul>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList</b> permission to get list of templates</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails</b> permission to view template details</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate</b> permission to create templates</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate</b> permission to update templates</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPTemplate.deleteWorkflowTemplate</b> permission to delete templates</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.getTemplateDocumentList</b> permission to get list of document templates</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.getTemplateDocumentDetails</b> permission to view document template details</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.createTemplateDocument</b> permission to create document templates</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.updateTemplateDocument</b> permission to update document templates</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.deleteTemplateDocument</b> permission to delete document templates</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUserProfile</b> permission to search internal user profiles</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserProfile</b> permission to search external user profiles</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUsergroups</b> permission to search internal user groups</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUsergroups</b> permission to search external user groups</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserEmailAddress</b> permission to search external email addresses</li>
 *     <li><b>welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationListForWorkflows</b> permission to retrieve annotation lists for workflows</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getWorkflowContextListForWorkflows</b> permission to retrieve workflow context lists</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getWorkflowSignerPatternListForWorkflows</b> permission to retrieve signer patterns for workflows</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getWorkflowDocumentPatternListForWorkflows</b> permission to retrieve workflow document pattern lists</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationListForWorkflows</b> permission to retrieve procuration abbreviation lists</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getWorkflowMetaDataTypeListForWorkflows</b> permission to retrieve metadata type lists</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.getSigAnnotationForWorkflowActionList</b> permission to retrieve signature annotations for workflow actions</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPWorkflowAction.getWorkflowActionsList</b> permission to retrieve workflow actions lists</li>
 *     <li><b>welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.useSignaturePortalAutoSigPos</b> permission to use automated signature positioning</li>
 * </ul>
 * <p>
 * The template editor can perform various actions on workflow and document templates,
 * including retrieval, creation, update, and deletion of templates,
 * and is also authorized for processing document annotations and searching user profiles.
 * </p>
 */
@RestExposed
public class TemplateEditorSignatureGroup extends SignatureGroupBase {

	/**
	 * Constructs a new {@link TemplateEditorSignatureGroup} instance, specifying the REST service names
	 * allowed for template editor scopes.
	 * The permissions include handling templates, template documents,
	 * user profiles, and external search capabilities.
	 */
	public TemplateEditorSignatureGroup() {
		super(
			DefaultUserGroupName.SIGNATURE_GROUP_TEMPLATE_EDITOR,
			null,
			null,
			"welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList",
			"welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails",
			"welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate",
			"welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate",
			"welroren.secsignid.rest.signatureportal.v1.SPTemplate.deleteWorkflowTemplate",
			"welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.getTemplateDocumentList",
			"welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.getTemplateDocumentDetails",
			"welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.createTemplateDocument",
			"welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.updateTemplateDocument",
			"welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.deleteTemplateDocument",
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
			"welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.useSignaturePortalAutoSigPos"
		);
	}

}

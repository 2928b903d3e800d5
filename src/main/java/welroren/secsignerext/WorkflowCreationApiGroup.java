/*
 * Signature portal API group for building workflows. It lists endpoints to create, start and
 * update workflows and portfolios, and to read workflow steps, metadata, presets and other lookups
 * scoped to workflows. It also covers searching users and user groups and managing portfolio
 * documents. Its ApiBinding annotation names a package key and a YAML user-group file, and the
 * constructor also stores a package id as a property.
 */
package welroren.secsignerext;

/**
 * This annotation and the APIPackageKey property set in the constructor both refer to the
 * workflow-creation package: one by key string, the other through
 * PortalApiGroup.WORKFLOW_CREATION.
 */
@ApiBinding(
  packageKey = "workflow-creation",
  userGroups = "SignaturePortalApiWorkflowCreation.yaml"
)
public class WorkflowCreationApiGroup extends SignatureGroupBase
{
  public WorkflowCreationApiGroup()
  {
    // Endpoints are grouped as follows: portfolio and step reads; status, create and start; step
    // and portfolio updates; ForWorkflows lookups; workflow actions and signature annotation
    // options; user profile; searches; and create, read, update and delete of portfolio documents.
    // Only getSignatureAnnotationListForWorkflows comes from the rest.v1 package rather than
    // signatureportal.
    super(
      DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKFLOW_CREATION,
      "97000000",
      "97000001",

      "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails",

      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepList",

      "welroren.secsignid.rest.signatureportal.v1.SPPortfolioStatus.getPortfolioStatus",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.createWorkflow",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow",
      "welroren.secsignid.rest.signatureportal.v1.SPMetaData.getSignaturePortalPortfolioMetaDataList",

      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.updateWorkflowStepPortfolio",
      "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.updatePortfolio",

      "welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getWorkflowDocumentPatternListForWorkflows",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getWorkflowSignerPatternListForWorkflows",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getWorkflowContextListForWorkflows",
      "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getWorkflowMetaDataTypeListForWorkflows",
      "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getWorkflowMetaDataTypeDetailsForWorkflows",
      "welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationListForWorkflows",
      "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationListForWorkflows",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getWorkflowPresetDetailsForWorkflows",

      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowAction.getWorkflowActionsList",
      "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.getSigAnnotationForWorkflowActionList",
      "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.setSigAnnotationOptionsForWorkflow",

      "welroren.secsignid.rest.signatureportal.v1.SPUserProfile.getUserProfile",

      "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUserProfile",
      "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserProfile",
      "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUsergroups",
      "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUsergroups",
      "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserEmailAddress",

      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentList",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.createWorkflowPortfolioDocument",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.updateWorkflowPortfolioDocument",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.deleteWorkflowPortfolioDocument"
    );
    // Set after super returns, in the same way AbstractAuthGroup stores its flag. The value comes
    // from PortalApiGroup.WORKFLOW_CREATION, not from the annotation's packageKey.
    properties.put("APIPackageKey", PortalApiGroup.WORKFLOW_CREATION.getId());
  }
}

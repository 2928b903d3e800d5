/*
 * Signature portal API group for starting workflows. It lists endpoints to create and start a
 * workflow, start from or use a template, start a bulk signature, read the portfolio status and
 * use auto signature positions.
 */
package welroren.secsignerext;

@ApiBinding
public class SignaturePortalWorkflowStartGroup extends SignatureGroupBase
{
  public SignaturePortalWorkflowStartGroup()
  {
    // The five SPPortfolio entries match those in PortfolioDownloadGroup, and
    // getPortfolioVerificationResults also appears in PortfolioVerificationGroup.
    super(DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP,
      "70099006",
      "70099007",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflowFromTemplate",
      "welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.createWorkflow",
      "welroren.secsignid.rest.signatureportal.v1.BulkSignature.ApiStart",
      "welroren.secsignid.rest.signatureportal.v1.SPPortfolioStatus.getPortfolioStatus",
      "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails",
      "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioVerificationResults",
      "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadWorkflowPortfolio",
      "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadWorkflowPortfolioProtocol",
      "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadSignatureVerificationReport",
      "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.useSignaturePortalAutoSigPos"
    );
  }
}

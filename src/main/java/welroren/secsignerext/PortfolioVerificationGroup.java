/*
 * Signature portal API group with only two endpoints, portfolio verification results and
 * per-document verification details; it adds no enable check or properties.
 */
package welroren.secsignerext;

@ApiBinding
public class PortfolioVerificationGroup extends SignatureGroupBase
{
  public PortfolioVerificationGroup()
  {
    super(
      DefaultUserGroupName.SIGNATURE_PORTAL_API_VERIFICATION_GROUP,
      "70099002",
      "70099003",
      "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioVerificationResults",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails"
    );
  }
}

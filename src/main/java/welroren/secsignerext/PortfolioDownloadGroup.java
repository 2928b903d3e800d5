/*
 * Signature portal API group listing portfolio endpoints for details and verification results, and
 * for downloading the portfolio, its protocol and the signature verification report. It is tagged
 * with the PORTFOLIO kind.
 */
package welroren.secsignerext;

@ApiBinding
@GroupKind(kind = GroupKind.PORTFOLIO)
public class PortfolioDownloadGroup extends SignatureGroupBase
{
  public PortfolioDownloadGroup()
  {
    super(
      DefaultUserGroupName.SIGNATURE_PORTAL_API_DOWNLOAD_GROUP,

      "70099004",
      "70099005",

      "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails",
      "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioVerificationResults",
      "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadWorkflowPortfolio",
      "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadWorkflowPortfolioProtocol",
      "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadSignatureVerificationReport"
    );
  }
}

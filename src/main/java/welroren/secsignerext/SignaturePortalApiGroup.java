/*
 * Defines the API user group that covers the widest set of signature portal endpoints, each named
 * by a fully qualified method string that the constructor hands to SignatureGroupBase. isEnabled
 * decides whether the group applies to a request by accepting either the base check or the
 * licence's plugin registration. getPins reads that same licence flag, so whenever the flag is set
 * the group carries one fixed PIN for an external account, and otherwise it carries none. Both
 * overrides read the licence from the RequestContext on every call, and the class holds no fields
 * of its own.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;

import welroren.pintan.bo.Pin;

/**
 * The broadest signature portal group: workflow start, templates, portfolios, steps, documents,
 * signature positions, archive, signature images, search and remote account deletion.
 */
@ApiBinding
public class SignaturePortalApiGroup extends SignatureGroupBase
{
  /**
   * Passes the group name, two fixed numeric strings and all endpoint names to SignatureGroupBase
   * as a single argument list. Adding an endpoint to this group means appending its full
   * class-and-method name here. The blank lines only group related entries and mean nothing to the
   * code.
   */
  public SignaturePortalApiGroup()
  {
    // Endpoints come from the signatureportal.v1 and rest.v1 packages, plus two secappserver.pki
    // entries. The list is not confined to one package.
    super(
      DefaultUserGroupName.SIGNATURE_PORTAL_API_GROUP,
      "50012581",
      "50012582",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflowFromTemplate",
      "welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate",
      "welroren.secsignid.rest.signatureportal.v1.BulkSignature.ApiStart",

      "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.createWorkflow",
      "welroren.secsignid.rest.signatureportal.v1.SPPortfolioStatus.getPortfolioStatus",

      "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList",
      "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails",
      "welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate",
      "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate",
      "welroren.secsignid.rest.signatureportal.v1.SPTemplate.deleteWorkflowTemplate",
      "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioList",
      "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails",
      "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioVerificationResults",
      "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioProcessResults",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails",
      "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.createPortfolio",
      "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.updatePortfolio",
      "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.deletePortfolio",

      "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.addBackPortfolio",

      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepList",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepDetails",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.createWorkflowStepPortfolio",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.updateWorkflowStepPortfolio",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.deleteWorkflowStepPortfolio",

      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.createWorkflowPortfolioDocument",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.updateWorkflowPortfolioDocument",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.deleteWorkflowPortfolioDocument",

      "welroren.secsignid.rest.signatureportal.v1.SPMetaData.getSignaturePortalPortfolioMetaDataList",

      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getResult",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplate",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplateList",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.createTemplate",
      "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.deleteTemplate",

      "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.createPortfolioArchive",
      "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive",
      "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.updatePortfolioArchiveProcessedStatus",
      "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.makePortfolioArchiveAvailable",

      "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUsersSignatureImages",
      "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUserSignatureAnnotImageList",
      "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getSignatureAnnotImageDetails",
      "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateUserSignatureAnnotImage",
      "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteUserSignatureAnnotImage",
      "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateFixedUserSignatureAnnotImage",
      "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteFixedUserSignatureAnnotImage",
      "welroren.secsignid.rest.v1.RemoteSignatureAccount.deleteRemoteSignatureAccounts",

      "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUserProfile",
      "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserProfile",
      "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUsergroups",
      "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUsergroups",
      "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserEmailAddress",

      "welroren.secappserver.pki.SignaturePortalSecAppServer.startSignaturePortalWorkflow",
      "welroren.secappserver.pki.SignaturePortalSecAppServer.getSignaturePortalWorkflow"
    );
  }

  /**
   * Uses ||, so the signature portal add-on alone enables the group even when the base check
   * fails. The AI groups require both with &&.
   */
  @Override
  protected boolean isEnabled(RequestContext requestContext)
  {
    // Because of short-circuit evaluation, the licence is consulted only when the base check
    // returns false.
    return super.isEnabled(requestContext) || requestContext.getLicence().hasPluginRegistration();
  }

  /**
   * Supplies one PIN only while the add-on is enabled. If the group is enabled through the base
   * check alone, no PIN is returned.
   */
  @Override
  protected List<Pin> getPins(RequestContext requestContext) {
    // This is the same licence test as the second operand in isEnabled. A group enabled through
    // the licence therefore always gets the PIN, while one enabled only by the base check gets
    // none.
    if (requestContext.getLicence().hasPluginRegistration()) {
      // A fresh Pin is built on each call, so a caller that changes it does not affect what later
      // calls return.
      Pin pin = new Pin();
      // Only the external account name and password are set on this PIN.
      pin.setExtAccountName("SIGNATURE_PORTAL_ADDON");
      pin.setPassword("<SIGNATURE_PORTAL_ADDON_PASSWORD>");
      // Wraps the single PIN in a list, which fits the List<Pin> return type used by the empty
      // case below.
      return CollectionUtil.asList(new Pin[]{pin});
    }
    // Collections.emptyList() is immutable, so callers must not add to the returned list.
    return Collections.emptyList();
  }
}

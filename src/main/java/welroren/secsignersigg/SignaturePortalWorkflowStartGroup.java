/*
 * Permission group for starting workflows through the signature portal API. It grants the start,
 * template-start, template-use, create and bulk-start endpoints, reads of portfolio status,
 * details and verification results, downloads of the portfolio, its protocol and its verification
 * report, and use of automatic signature positions; it grants no endpoints that update or delete
 * portfolios, templates or steps.
 */
package welroren.secsignersigg;

/**
 * <p>
 * Gruppe für Berechtigungen der SignaturePortal-API zum Starten eines Workflows.
 * </p>
 *
 * Mit dieser Berechtigung kann ein Workflow gestartet werden.
 * Status, Details und Ergebnisse des Workflows werden über eigene Aufrufe abgerufen.
 */
@Restricted
public class SignaturePortalWorkflowStartGroup extends PortalWorkflowBase {
    public SignaturePortalWorkflowStartGroup() {
        // Using automatic signature positions through this group is not tied to the autosigpos
        // licence test in AutoSignaturePositionGroup, since this class does not extend it.
        super(SignatureGroup.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP, "70099006", "70099007",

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

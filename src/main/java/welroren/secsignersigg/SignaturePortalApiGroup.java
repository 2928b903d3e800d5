/*
 * Permission group for the signature portal API with a broad endpoint set: starting and creating
 * workflows, managing templates, portfolios, workflow steps and workflow documents, reading
 * metadata, handling signature positions, archives and signature images, deleting remote signature
 * accounts, searching users and groups, and two server workflow calls. Access comes either from
 * the base check or from a plugin registration in the licence. In the registration case the group
 * also hands out one PIN for the add-on account, otherwise no PIN.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.List;

import welroren.pintan.bo.Pin;

/**
 * <p>
 * Gruppe für Berechtigungen der SignaturePortal-API
 * </p>
 *
 * Zugriff erhalten
 * <ul>
 *     <li>1] SignaturePortal-ApiUser
 *     <li>2] Nutzer mit aktivem SignaturePortal-API-Addon
 * </ul>
 */
@Restricted
public class SignaturePortalApiGroup extends PortalWorkflowBase {
    /**
     * The four archive endpoints match those of ArchiveMaintainerGroup, but this class does not
     * extend PortfolioArchiveGroupBase, so that class's archive licence check does not apply to
     * them here. Unlike SignaturePortalWorkflowStartGroup, no download endpoints are listed.
     */
    public SignaturePortalApiGroup() {
        super(SignatureGroup.SIGNATURE_PORTAL_API_GROUP, "50012581", "50012582",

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


    @Override
    protected boolean checkAccess(PortalUser user) {
        // Widens the inherited rule with an OR: base false with plugin registration gives access,
        // as does base true without registration; only both false denies.
        return super.checkAccess(user) || user.getLicence().hasPluginRegistration();
    }

    /**
     * Collections.emptyList is immutable, so callers must not add to the list returned when there
     * is no registration.
     */
    @Override
    protected List<Pin> getPins(PortalUser user) {
        // Tests the same licence flag as checkAccess, so a PIN is issued exactly when the plugin
        // registration grants access; a user admitted only by the base check gets an empty list.
        if (user.getLicence().hasPluginRegistration()) {
            // A new Pin is built on every call, so changing one returned PIN does not affect later
            // calls.
            Pin pin = new Pin();
            pin.setExtAccountName("SIGNATURE_PORTAL_ADDON");
            pin.setPassword("<SIGNATURE_PORTAL_ADDON_PASSWORD>");
            return Pins.of(pin);
        } else
            return Collections.emptyList();
    }


}

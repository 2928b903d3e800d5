/*
 * Permission group for automatic signature positions: it grants the create, detail, list, update,
 * delete and use endpoints plus reading the workflow configuration, and it is enabled only when
 * the licence reports the autosigpos feature.
 */
package welroren.secsignersigg;

import welroren.secsignerext.DefaultUserGroupName;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.SignatureGroupBase;

/**
 * Berechtigung für Benutzer des Portals, automatische Signaturpositionen zu verwalten und zu verwenden
 */
public class AutoSignaturePositionGroup extends SignatureGroupBase {

    public AutoSignaturePositionGroup() {
        super(DefaultUserGroupName.SIGNATURE_GROUP_AUTOMATIC_SIGNATURE_POSITION, "80003201", "80003202",
                "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.createSignaturePortalAutoSigPos",
                "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosDetails",
                "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosList",
                "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.updateSignaturePortalAutoSigPos",
                "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.deleteSignaturePortalAutoSigPos",
                "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.useSignaturePortalAutoSigPos",

                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.getSignaturePortalWorkflowConfiguration"
        );
    }

    @Override
    protected boolean isEnabled(RequestContext user) {
        // Replaces the base check with this licence flag alone, so without autosigpos none of
        // these endpoints, including the workflow configuration read, come through this group.
        return user.getLicence().hasAutosigpos();
    }
}

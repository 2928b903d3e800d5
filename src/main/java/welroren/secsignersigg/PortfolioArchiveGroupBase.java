package welroren.secsignersigg;

import welroren.secsignerext.DefaultUserGroupName;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.SignatureGroupBase;

/**
 * Basis für PDFArchiv-Berechtigungen
 */
public abstract class PortfolioArchiveGroupBase extends SignatureGroupBase {
    
    PortfolioArchiveGroupBase(DefaultUserGroupName group, String portal, String login, String... endpoints) {
        super(group, portal, login, endpoints);
    }

    /**
     * Die Archivberechtigung wird nur erteilt, wenn das Archiv aktiviert und unterstützt ist.
     */
    @Override
    protected boolean isEnabled(RequestContext user) {
        // Replaces the base-class check entirely. Both license flags must be true.
        return user.getLicence().hasSecsignidSignaturePortalArchive() && user.getLicence().hasArchiveLicence();
    }
    
}

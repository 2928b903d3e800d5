package welroren.secsignersigg;

/**
 * Basis für PDFArchiv-Berechtigungen
 */
public abstract class PortfolioArchiveGroupBase extends PortalWorkflowBase {
    
    PortfolioArchiveGroupBase(SignatureGroup group, String portal, String login, String... endpoints) {
        super(group, portal, login, endpoints);
    }

    /**
     * Die Archivberechtigung wird nur erteilt, wenn das Archiv aktiviert und unterstützt ist.
     */
    @Override
    protected boolean checkAccess(PortalUser user) {
        // Replaces the base-class check entirely. Both license flags must be true.
        return user.getLicense().isArchiveEnabled() && user.getLicense().isArchiveSupported();
    }
    
}

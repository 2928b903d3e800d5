package welroren.secsignersigg;

public class ArchiveViewerGroup extends PortfolioArchiveGroupBase {
    /**
     * Grants only viewPortfolioArchive, which no other group here lists.
     */
    public ArchiveViewerGroup() {
        super(SignatureGroup.SIGNATURE_GROUP_ARCHIVE_VIEWER, "50012614", "50012615",
                "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.viewPortfolioArchive"
        );
    }

}

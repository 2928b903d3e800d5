/*
 * Archive viewer permission group granting only the view-archive endpoint; its base enables it
 * only when both archive licence flags are set.
 */
package welroren.secsignersigg;

import welroren.secsignerext.DefaultUserGroupName;

public class ArchiveViewerGroup extends PortfolioArchiveGroupBase {
    public ArchiveViewerGroup() {
        super(DefaultUserGroupName.SIGNATURE_GROUP_ARCHIVE_VIEWER, "50012614", "50012615",
                "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.viewPortfolioArchive"
        );
    }

}

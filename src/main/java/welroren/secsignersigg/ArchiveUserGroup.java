/*
 * Archive user permission group granting only the create-archive endpoint, under the same two-flag
 * archive licence check as the other archive groups.
 */
package welroren.secsignersigg;

import welroren.secsignerext.DefaultUserGroupName;

public class ArchiveUserGroup extends PortfolioArchiveGroupBase {

    public ArchiveUserGroup() {
        super(DefaultUserGroupName.SIGNATURE_GROUP_ARCHIVE_USER, "50012610", "50012611",
                "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.createPortfolioArchive"
        );
    }

}

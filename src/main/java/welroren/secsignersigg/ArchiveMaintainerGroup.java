/*
 * Archive maintainer permission group granting four portfolio archive endpoints: create, get,
 * update processed status and make available. Its base enables it only when the licence has both
 * the signature portal archive flag and the archive licence flag.
 */
package welroren.secsignersigg;

import welroren.secsignerext.DefaultUserGroupName;

public class ArchiveMaintainerGroup extends PortfolioArchiveGroupBase {

    public ArchiveMaintainerGroup() {
        super(DefaultUserGroupName.SIGNATURE_GROUP_ARCHIVE_MAINTAINER, "50012612", "50012613",
                "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.createPortfolioArchive",
                "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive",
                "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.updatePortfolioArchiveProcessedStatus",
                "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.makePortfolioArchiveAvailable"
        );
    }

}

/*
 * Builds the XML for a list response in the tresorplus namespace, always in the non-1.2 form:
 * after the header, each entry contributes an AOID element followed by its VersionID elements.
 */
package welroren.secsignerext;

public class ArchiveListResponse extends ArchiveResponse {
    private ArchiveListEntry[] archiveEntries;

    public ArchiveListResponse(String requestId, String requestProfile, int resultMajor, Integer resultMinor, String resultMessage, ArchiveListEntry[] archiveEntries) {
        super(false, requestId, requestProfile, resultMajor, resultMinor, resultMessage);
        this.archiveEntries = archiveEntries;
    }

    @Override
    public XmlElement toXml() {
        XmlElement response = new XmlElement("tresorplus", "ArchiveListResponse");
        super.writeHeader(response, null);

        // Elements go directly under the response with no grouping element, so an AOID's versions
        // are the VersionID elements after it up to the next AOID; their order comes from
        // ArchiveListEntry.getVersionIds.
        if (null != archiveEntries) {
            for (ArchiveListEntry archiveListEntry : archiveEntries) {
                XmlElement aoidElement = new XmlElement("tresorplus", "AOID");
                response.addChild(aoidElement);
                aoidElement.addChild(new XmlText(archiveListEntry.getAoid()));

                String[] versionIds = archiveListEntry.getVersionIds();
                if (null != versionIds) {
                    for (String versionId : versionIds) {
                        XmlElement versionElement = new XmlElement("tresorplus", "VersionID");
                        response.addChild(versionElement);
                        versionElement.addChild(new XmlText(versionId));
                    }
                }
            }
        }

        return response;
    }
}

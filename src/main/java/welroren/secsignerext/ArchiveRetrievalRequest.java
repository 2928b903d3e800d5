/*
 * Parses a retrieval request into a list of AOIDs, each with the version IDs that follow it, plus
 * a flag saying whether evidence records are wanted. Children are read in document order, names
 * are matched without regard to case, and children with other names are ignored.
 */
package welroren.secsignerext;

import java.util.LinkedList;

public class ArchiveRetrievalRequest extends ArchiveRequest {
    private RetrievalEntry[] retrievalEntries;
    private boolean includeErs;

    public ArchiveRetrievalRequest(boolean version12, XmlElement requestNode) throws ArchiveRequestException {
        super(version12, requestNode, true);

        XmlElement[] children = requestNode.getChildrenByName(null);
        LinkedList<RetrievalEntry> entries = new LinkedList<>();
        String aoid = null;
        LinkedList<String> versionIds = null;

        // Each AOID closes the entry being built and starts a new one, e.g. AOID a, VersionID 1,
        // VersionID 2, AOID b gives (a, [1, 2]) and then (b, null).
        for (XmlElement child : children) {
            String value = child.getTextContent();
            String localName = child.getLocalName();

            if (localName.equalsIgnoreCase("AOID")) {
                if (null != aoid) {
                    entries.add(new RetrievalEntry(aoid, versionIds == null ? null : versionIds.toArray(new String[0])));
                }
                aoid = value;
                versionIds = null;
            } else if (localName.equalsIgnoreCase("VersionID")) {
                // A VersionID with no preceding AOID has nothing to attach to and fails with major
                // code 1 and minor code 5.
                if (null == aoid) {
                    throw new ArchiveRequestException(1, 5,
                            "ArchiveRetrievalRequest contains a VersionID node before a AOID node.");
                }
                if (null == versionIds) {
                    versionIds = new LinkedList<>();
                }
                versionIds.add(value);
            }
        }

        if (null == aoid) {
            throw new ArchiveRequestException(1, 5,
                    "ArchiveRetrievalRequest contains no AOID nodes. It must contain at least 1.");
        }

        // The last AOID is still pending after the loop and is added here; an entry without
        // VersionID children gets null, not an empty array.
        entries.add(new RetrievalEntry(aoid, versionIds == null ? null : versionIds.toArray(new String[0])));

        this.retrievalEntries = entries.toArray(new RetrievalEntry[0]);

        XmlElement optionalInputs = this.getOptionalInputs();
        if (null != optionalInputs) {
            XmlElement[] includeErsElements = optionalInputs.getChildrenByName("IncludeERS");
            // True when at least one IncludeERS element is present; stays false when there are no
            // optional inputs.
            this.includeErs = (null == includeErsElements ? 0 : includeErsElements.length) > 0;
        }
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.archisafe.ArchiSafeServer.processArchiveRetrievalRequest";
    }

    @Override
    public ArchiveResponse createResponse(String errorText, int errorCode) {
        return new ArchiveRetrievalResponse(this.isVersion12(), this.getRequestId(), this.getProfile(), 1, errorCode, errorText, null);
    }
}

/*
 * Validates a deletion request while building it and keeps the values it reads. The base
 * ArchiveRequest is built first, and its optional inputs are then searched for a ReasonOfDeletion.
 * The AOIDs are read next, and their allowed count depends on the version flag. Any rule broken
 * along the way throws ArchiveRequestException(1, 5, message), so no partly filled object is left
 * behind. createResponse turns an error into a matching ArchiveDeletionResponse.
 */
package welroren.secsignerext;

/**
 * Parses a deletion request: an optional ReasonOfDeletion and one or more AOIDs.
 */
public class ArchiveDeletionRequest extends ArchiveRequest {
    /**
     * Holds one entry per AOID element, in the order getChildrenByName returns them. After
     * construction it always has at least one entry.
     */
    private String[] aoids;
    /**
     * Stays null when no ReasonOfDeletion is present.
     */
    private String requestorName;
    private String requestInfo;

    public ArchiveDeletionRequest(boolean version12, XmlElement requestNode) throws ArchiveRequestException {
        // The base constructor has to run first, because getOptionalInputs below reads from it.
        super(version12, requestNode, true);

        XmlElement optionalInputs = this.getOptionalInputs();
        if (null != optionalInputs) {
            XmlElement[] deletionReasons = optionalInputs.getChildrenByName("ReasonOfDeletion");
            // A null result from getChildrenByName counts as zero, the same as an empty array.
            int count = null == deletionReasons ? 0 : deletionReasons.length;
            // ReasonOfDeletion may appear at most once. When it is present, it must hold exactly
            // one RequestorName and exactly one RequestInfo.
            if (count > 0) {
                if (count > 1) {
                    throw new ArchiveRequestException(1, 5,
                            "ArchiveDeletionRequest contains " + count + " ReasonOfDeletion nodes. It may contain 0 or 1.");
                }

                // Only the single allowed ReasonOfDeletion is examined, and count is reused for
                // the child checks.
                XmlElement[] nodes = deletionReasons[0].getChildrenByName("RequestorName");
                count = null == nodes ? 0 : nodes.length;
                if (count != 1) {
                    throw new ArchiveRequestException(1, 5,
                            "ArchiveDeletionRequest contains " + count + " RequestorName nodes. It must contain exactly one.");
                }

                this.requestorName = nodes[0].getTextContent();

                nodes = deletionReasons[0].getChildrenByName("RequestInfo");
                count = null == nodes ? 0 : nodes.length;
                if (count != 1) {
                    throw new ArchiveRequestException(1, 5,
                            "ArchiveDeletionRequest contains " + count + " RequestInfo nodes. It must contain exactly one.");
                }

                this.requestInfo = nodes[0].getTextContent();
            }
        }

        // AOIDs are direct children of the request node, not of the optional inputs.
        XmlElement[] aoidElements = requestNode.getChildrenByName("AOID");
        int aoidsCount = null == aoidElements ? 0 : aoidElements.length;

        // At least one AOID is always required. TR-ESOR 1.2.1 allows exactly one, while the newer
        // format allows several.
        if (aoidsCount < 1) {
            throw new ArchiveRequestException(1, 5,
                    "ArchiveDeletionRequest contains no AOID nodes. It must contain at least 1.");
        } else if (version12 && aoidsCount > 1) {
            throw new ArchiveRequestException(1, 5,
                    "ArchiveDeletionRequest contains " + aoidsCount + " AOID nodes. In TR-ESOR 1.2.1 it must contain exactly 1.");
        }

        // The array is sized to the element count. For example, three AOID nodes in the newer
        // format give three entries.
        this.aoids = new String[aoidsCount];
        for (int i = 0; i < aoidsCount; i++) {
            this.aoids[i] = aoidElements[i].getTextContent();
        }
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.archisafe.ArchiSafeServer.processArchiveDeletionRequest";
    }

    @Override
    public ArchiveResponse createResponse(String errorText, int errorCode) {
        // Error responses use result major 1 and carry no per-AOID deletion results.
        return new ArchiveDeletionResponse(this.isVersion12(), this.getRequestId(), this.getProfile(), 1, errorCode, errorText, null);
    }
}

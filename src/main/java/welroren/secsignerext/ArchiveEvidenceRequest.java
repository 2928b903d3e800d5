/*
 * Parses an evidence request node: after the base class reads the common parts, the node must hold
 * exactly one AOID and may hold any number of VersionID children, whose texts are kept in document
 * order.
 */
package welroren.secsignerext;

public class ArchiveEvidenceRequest extends ArchiveRequest {
    private String aoid;
    private String[] versionIds;

    public ArchiveEvidenceRequest(boolean version12, XmlElement requestNode) throws ArchiveRequestException {
        super(version12, requestNode, false);

        // AOID
        XmlElement[] elements = requestNode.getChildrenByName("AOID");
        int count = null == elements ? 0 : elements.length;
        // Zero AOIDs and several AOIDs both fail with major code 1 and minor code 5; a null child
        // list counts as zero.
        if (count != 1) {
            throw new ArchiveRequestException(1, 5,
                    "ArchiveEvidenceRequest contains " + count + " AOID nodes. It must contain exactly 1.");
        }

        this.aoid = elements[0].getTextContent();

        // VersionID
        elements = requestNode.getChildrenByName("VersionID");
        count = null == elements ? 0 : elements.length;

        // With no VersionID children versionIds stays null rather than becoming an empty array.
        if (count > 0) {
            this.versionIds = new String[count];
            for (int i = 0; i < count; i++) {
                this.versionIds[i] = elements[i].getTextContent();
            }
        }
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.archisafe.ArchiSafeServer.processArchiveEvidenceRequest";
    }

    @Override
    public ArchiveResponse createResponse(String errorText, int errorCode) {
        // Error responses carry major code 1, the given code as minor code, and no evidence
        // entries.
        return new ArchiveEvidenceResponse(this.isVersion12(), this.getRequestId(), this.getProfile(), 1, errorCode, errorText, null);
    }
}

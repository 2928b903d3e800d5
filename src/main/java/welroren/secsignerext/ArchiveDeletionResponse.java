/*
 * Builds the XML for an archive deletion response: the common header, then, outside the 1.2
 * layout, one DeletionResult per deleted object inside a DeletionResultSequence, each carrying its
 * own result and AOID.
 */
package welroren.secsignerext;

public class ArchiveDeletionResponse extends ArchiveResponse {
    private ArchiveDeletionResult[] deletionResults;

    public ArchiveDeletionResponse(boolean version12, String requestId, String requestProfile, int resultMajor, Integer resultMinor, String resultMessage, ArchiveDeletionResult[] deletionResults) {
        super(version12, requestId, requestProfile, resultMajor, resultMinor, resultMessage);
        this.deletionResults = deletionResults;
    }

    @Override
    public XmlElement toXml() {
        XmlElement response = new XmlElement("tresor", "ArchiveDeletionResponse");
        super.writeHeader(response, null);

        // In the 1.2 layout the per-object results are left out entirely, so the response is only
        // the header; a null result array likewise gives just the header.
        if (!this.isVersion12() && null != this.deletionResults) {
            XmlElement deletionResultSequence = new XmlElement("tresor", "DeletionResultSequence");
            response.addChild(deletionResultSequence);

            for (ArchiveDeletionResult deletionResult : this.deletionResults) {
                XmlElement node = new XmlElement("tresor", "DeletionResult");
                deletionResultSequence.addChild(node);

                writeResult(node, deletionResult.getResultMajor(), deletionResult.getResultMinor(), deletionResult.getResultMessage());

                XmlElement aoid = new XmlElement("tresor", "AOID");
                node.addChild(aoid);
                aoid.addChild(new XmlText(deletionResult.getAoid()));
            }
        }

        return response;
    }
}

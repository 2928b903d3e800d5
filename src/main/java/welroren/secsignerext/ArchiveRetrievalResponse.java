/*
 * Builds the XML for a retrieval response from result objects that already carry their data
 * element. The 1.2 layout allows at most one result and puts its data element directly below the
 * response, with no per-result status. Otherwise each result gets a ResponseData element in a
 * ResponseDataSequence, with its own result status.
 */
package welroren.secsignerext;

public class ArchiveRetrievalResponse extends ArchiveResponse {
    private ArchiveRetrievalResult[] responses;

    public ArchiveRetrievalResponse(boolean version12, String requestId, String requestProfile, int resultMajor, Integer resultMinor, String resultMessage, ArchiveRetrievalResult[] responses) {
        super(version12, requestId, requestProfile, resultMajor, resultMinor, resultMessage);
        this.responses = responses;
    }

    @Override
    public XmlElement toXml() {
        XmlElement response = new XmlElement("tresor", "ArchiveRetrievalResponse");
        super.writeHeader(response, null);

        if (null != this.responses) {
            // If a single Response has to be returned, the Response* entity is not put separately but rather with its outer Element ArchiveRetrievalResponse
            if (this.isVersion12()) {
                // More than one result cannot be expressed in this layout, so serialising fails;
                // zero results yield just the header, and a null data element is skipped.
                if (this.responses.length > 1) {
                    throw new IllegalStateException("TR-ESOR 1.2.1 ArchiveRetrievalResponse has " + this.responses.length + " single responses.");
                }

                if (this.responses.length == 1) {
                    XmlElement e = this.responses[0].getDataElement();
                    if (null != e) {
                        response.addChild(e);
                    }
                }
            } else {
                XmlElement responseSequence = new XmlElement("tresor", "ResponseDataSequence");
                response.addChild(responseSequence);

                for (ArchiveRetrievalResult res : this.responses) {
                    XmlElement responseData = new XmlElement("tresor", "ResponseData");
                    responseSequence.addChild(responseData);
                    writeResult(responseData, res.getResultMajor(), res.getResultMinor(), res.getResultMessage());
                    // The newer format writes the AOID, if present, followed by the data element
                    // for a result.
                    if (null != res.getAoid()) {
                        XmlElement aoid = new XmlElement("tresor", "AOID");
                        responseData.addChild(aoid);
                        aoid.addChild(new XmlText(res.getAoid()));
                        // When an AOID is present the data element is optional and is added only
                        // if it is non-null.
                        if (null != res.getDataElement()) {
                            responseData.addChild(res.getDataElement());
                        }
                    } else {
                        // Without an AOID the data element follows the result status directly.
                        responseData.addChild(res.getDataElement());
                    }
                }
            }
        }

        return response;
    }
}

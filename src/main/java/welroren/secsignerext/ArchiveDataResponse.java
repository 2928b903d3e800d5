/*
 * Builds the XML for an archive data response: the common header is written first, then the
 * per-object data entries in one of two layouts chosen by the version flag. In the 1.2 layout at
 * most one entry is allowed, and its XAIPData elements go straight under the response. Otherwise
 * each entry gets a ResponseDataElement holding its own result, AOID and an XAIPDataSequence. Both
 * layouts share appendDataEntry, which turns each data location into an XAIPData element.
 */
package welroren.secsignerext;

public class ArchiveDataResponse extends ArchiveResponse {
    private ArchiveDataResult[] dataEntries;

    public ArchiveDataResponse(boolean version12, String requestId, String requestProfile, int resultMajor, Integer resultMinor, String resultMessage, ArchiveDataResult[] dataEntries) {
        super(version12, requestId, requestProfile, resultMajor, resultMinor, resultMessage);
        this.dataEntries = dataEntries;
    }

    @Override
    public XmlElement toXml() {
        XmlElement response = new XmlElement("tresor", "ArchiveDataResponse");
        super.writeHeader(response, null);
        if (null != this.dataEntries) {
            if (this.isVersion12()) {
                // More than one entry cannot be expressed in the 1.2 layout, so serialising fails
                // rather than dropping entries; zero entries yield just the header.
                if (this.dataEntries.length > 1) {
                    throw new IllegalStateException("TR-ESOR 1.2.1 ArchiveDataResponse has " + this.dataEntries.length + " single responses.");
                }

                if (this.dataEntries.length == 1) {
                    appendDataEntry(this.dataEntries[0], response);
                }
            } else {
                XmlElement responseDataSequence = new XmlElement("tresor", "ResponseDataElementSequence");
                response.addChild(responseDataSequence);

                for (ArchiveDataResult dataEntry : this.dataEntries) {
                    XmlElement responseDataElement = new XmlElement("tresor", "ResponseDataElement");
                    responseDataSequence.addChild(responseDataElement);

                    writeResult(responseDataElement, dataEntry.getResultMajor(), dataEntry.getResultMinor(), dataEntry.getResultMessage());

                    XmlElement aoid = new XmlElement("tresor", "AOID");
                    responseDataElement.addChild(aoid);
                    aoid.addChild(new XmlText(dataEntry.getAoid()));

                    XmlElement xaipDataSequence = new XmlElement("tresor", "XAIPDataSequence");
                    responseDataElement.addChild(xaipDataSequence);

                    appendDataEntry(dataEntry, xaipDataSequence);
                }
            }
        }

        return response;
    }

    /**
     * Appends one XAIPData element per data location to the given parent, in array order; a null
     * location array adds nothing. The location's index, sequence and label go to writeResult, and
     * a DataLocation child carries the location's value as text with its type as the Type
     * attribute.
     */
    private static void appendDataEntry(ArchiveDataResult dataEntry, XmlElement parent) {
        DataLocation[] dataLocations = dataEntry.getDataLocations();
        if (null != dataLocations) {
            for (DataLocation location : dataLocations) {
                XmlElement xaipData = new XmlElement("tresor", "XAIPData");
                parent.addChild(xaipData);
                writeResult(xaipData, location.getIndex(), location.getSequence(), location.getLabel());

                XmlElement dataLocation = new XmlElement("tresor", "DataLocation");
                xaipData.addChild(dataLocation);
                dataLocation.addChild(new XmlText(location.getValue()));
                dataLocation.setAttribute("Type", location.getType());

                // Only a location with index 0 gets a Value element holding a copy of its node;
                // other locations carry just their result and DataLocation.
                if (location.getIndex() == 0) {
                    XmlElement value = new XmlElement("tresor", "Value");
                    xaipData.addChild(value);
                    // Clone the node and attach the copy below the Value element
                    XmlElement node = location.getNode().clone();
                    node.setParent(value);
                    value.addChild(node);
                }
            }
        }
    }
}

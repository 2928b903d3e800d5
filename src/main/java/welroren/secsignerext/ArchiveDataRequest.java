/*
 * Parses an archive data request element into one ArchiveDataEntry per requested AOID, each
 * holding that AOID's data locations. The version flag picks the layout. In the V1.2.1 layout the
 * AOID and the DataLocation elements sit directly under the request element. Otherwise each
 * RequestData inside a single RequestDataSequence gives one entry. Any missing or miscounted
 * element throws ArchiveRequestException with codes 1 and 5, so a request object exists only when
 * every entry parsed. Responses for it are built as ArchiveDataResponse with the request's
 * version, id and profile.
 */
package welroren.secsignerext;

import java.util.NavigableMap;

public class ArchiveDataRequest extends ArchiveRequest {
    private ArchiveDataEntry[] requestData;

    /**
     * Passing false as allowOptionalInputs makes the base constructor reject any OptionalInputs
     * child with sub code 10, before any AOID is read.
     */
    public ArchiveDataRequest(boolean version12, XmlElement baseNode) throws ArchiveRequestException {
        super(version12, baseNode, false);


        //a V1.2.1 request carries a single AOID with its data locations
        if(version12) {

            XmlElement[] aoids = baseNode.getChildrenByName("AOID");
            int aoidCount = null == aoids ? 0 : aoids.length;
            if (aoidCount < 1) {
                throw new ArchiveRequestException(1, 5, "ArchiveDataRequest V1.2.1 contains " + aoidCount
                        + " AOID nodes. It must contain exactly 1.");
            }
            // Only the first AOID element's text is used as the identifier.
            String aoid = aoids[0].getTextContent();

            // In this layout the request element itself acts as the DataLocationSequence, and the
            // label "V1.2.1" goes into any error message.
            DataLocation[] dls = parseDataLocations(baseNode, "V1.2.1");

            requestData = new ArchiveDataEntry[] {new ArchiveDataEntry(aoid, dls)};
        } else {
            // The non-1.2 layout: zero or several RequestDataSequence elements fail alike, while
            // RequestData must appear at least once.
            XmlElement[] retrievalRequests = baseNode.getChildrenByName("RequestDataSequence");
            int rrCount = null == retrievalRequests ? 0 : retrievalRequests.length;
            if(rrCount != 1) {
                throw new ArchiveRequestException(1, 5, "ArchiveDataRequest contains " + rrCount
                        + " RequestDataSequence nodes. It must contain exactly 1.");
            }

            XmlElement[] rElements = retrievalRequests[0].getChildrenByName("RequestData");
            int rCount = null == rElements ? 0 : rElements.length;
            if(rCount < 1) {
                throw new ArchiveRequestException(1, 5, "ArchiveDataRequest RequestDataSequence contains no RequestData nodes. It must contain at least 1.");
            }

            // The array has one slot per RequestData, so entry i always comes from the i-th
            // element in document order.
            requestData = new ArchiveDataEntry[rCount];
            for(int i=0;i<rCount;i++) {
                XmlElement retrieval = rElements[i];
                XmlElement[] aoidEs = retrieval.getChildrenByName("AOID");
                int aCount = null == aoidEs ? 0 : aoidEs.length;
                if(aCount < 1) {
                    // The zero-based index in the message points the sender at the failing
                    // element, e.g. "RequestData 2" for the third one.
                    throw new ArchiveRequestException(1, 5, "ArchiveDataRequest RequestData " + i + " contains "
                            + aCount + " AOID nodes. It must contain exactly 1.");
                }
                String aoid = aoidEs[0].getTextContent();

                XmlElement[] dataLocationSequences = retrieval.getChildrenByName("DataLocationSequence");
                int dlsCount = null == dataLocationSequences ? 0 : dataLocationSequences.length;
                // Unlike the V1.2.1 layout, here the locations must be wrapped in exactly one
                // DataLocationSequence per RequestData.
                if(dlsCount != 1) {
                    throw new ArchiveRequestException(1, 5, "ArchiveDataRequest RequestData " + i + " contains "
                            + dlsCount + " DataLocationSequence nodes. It must contain exactly 1.");
                }

                // The debug label "RequestData " plus the index ends up in any error from
                // parseDataLocations, e.g. "RequestData 0".
                DataLocation[] dls = parseDataLocations(dataLocationSequences[0], "RequestData " + i);

                requestData[i] = new ArchiveDataEntry(aoid, dls);
            }
        }
    }

    /**
     * Builds one DataLocation per DataLocation child, in document order. It requires at least one
     * child, and each child needs a Type attribute. With debugInfo "RequestData 0" and no Type,
     * the message reads "Type attribute missing in DataLocation of RequestData 0 of
     * ArchiveDataRequest."
     */
    private static DataLocation[] parseDataLocations(XmlElement dataLocationSequence, String debugInfo) throws ArchiveRequestException {
        XmlElement[] dataLocations = dataLocationSequence.getChildrenByName("DataLocation");
        int dlCount = null == dataLocations ? 0 : dataLocations.length;
        if(dlCount < 1) {
            throw new ArchiveRequestException(1, 5, "ArchiveDataRequest " + debugInfo + " DataLocationSequence contains no DataLocation nodes. It must contain at least 1.");
        }

        DataLocation[] dls = new DataLocation[dlCount];
        for(int j=0;j<dlCount;j++) {
            XmlElement dl = dataLocations[j];
            QualifiedName typeAttr = dl.getAttributeNode("Type");
            if(null == typeAttr) {
                throw new ArchiveRequestException(1, 5, "Type attribute missing in DataLocation of " + debugInfo + " of ArchiveDataRequest.");
            }
            String type = typeAttr.toString();
            // The location value is the element's text content, taken as is.
            String value = dl.getTextContent();

            // The element's namespace map is what DataLocation stores as its attribute map.
            NavigableMap<String, String> attributes = dl.getNamespaceMap();

            dls[j] = new DataLocation(type, value, attributes);
        }
        return dls;
    }

    @Override
    public String getRequestName() {
        // Fixed name string returned for every instance of this request type.
        return "welroren.secappserver.archisafe.ArchiSafeServer.processArchiveDataRequest";
    }

    @Override
    public ArchiveResponse createResponse(String msg, int errCode) {
        return new ArchiveDataResponse(this.isVersion12(), this.getRequestId(), this.getProfile(),
                /* resultMajor2: */ 1, /* resultMinor2: */ errCode, msg, null);
    }
}

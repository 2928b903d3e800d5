/*
 * Serializes a submission result to a tresor:ArchiveSubmissionResponse element. The superclass
 * writes the common header together with the optional outputs, and the AOID follows as a text
 * child.
 */
package welroren.secsignerext;

/**
 * Response to an archive submission: the result, optional outputs and the AOID the archive gave
 * the new container.
 */
public class ArchiveSubmissionResponse extends ArchiveResponse {
    private final String aoid;
    private final XmlElement optionalOutputs;

    public ArchiveSubmissionResponse(boolean version12, String requestId, String requestProfile, int resultMajor, Integer resultMinor, String resultMessage, String aoid, XmlElement optionalOutputs) {
        super(version12, requestId, requestProfile, resultMajor, resultMinor, resultMessage);
        this.aoid = aoid;
        this.optionalOutputs = optionalOutputs;
    }

    @Override
    public XmlElement toXml() {
        XmlElement response = new XmlElement("tresor", "ArchiveSubmissionResponse");
        super.writeHeader(response, this.optionalOutputs);
        // The AOID element is left out when aoid is null, as it is in the error responses that
        // ArchiveSubmissionRequest.createResponse builds.
        if (null != this.aoid) {
            XmlElement aoidElement = new XmlElement("tresor", "AOID");
            response.addChild(aoidElement);
            aoidElement.addChild(new XmlText(this.aoid));
        }
        return response;
    }
}

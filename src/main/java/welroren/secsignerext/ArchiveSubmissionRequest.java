/*
 * Builds a TR-ESOR archive submission request from its parsed XML node. The superclass first reads
 * the common request fields, and then the single XAIP child is wrapped in a XaipContainer. Any
 * other number of XAIP children stops construction with major code 1 and minor code 5.
 * createResponse turns an error text and code into a submission response that has no AOID.
 */
package welroren.secsignerext;

/**
 * TR-ESOR request to archive one XAIP container, which the request node must hold exactly once.
 */
public class ArchiveSubmissionRequest extends ArchiveRequest {
    private final XaipContainer xaipContainer;

    public ArchiveSubmissionRequest(boolean version12, XmlElement requestNode) throws ArchiveRequestException {
        super(version12, requestNode, true);

        XmlElement[] xaips = requestNode.getChildrenByName("XAIP");
        // A null child array counts as zero, so a missing XAIP and a repeated one both lead to the
        // same error.
        int count = null == xaips ? 0 : xaips.length;
        if (count != 1) {
            throw new ArchiveRequestException(1, 5, "ArchiveSubmissionRequest contains " + count
                    + " XAIP nodes. It must contain exactly one.");
        }
        this.xaipContainer = new XaipContainer(version12, xaips[0], "ArchiveSubmissionRequest", true);
    }

    public XaipContainer getXaipContainer() {
        return xaipContainer;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.archisafe.ArchiSafeServer.processArchiveSubmissionRequest";
    }

    @Override
    public ArchiveResponse createResponse(String errorText, int errorCode) {
        return new ArchiveSubmissionResponse(this.isVersion12(), this.getRequestId(), this.getProfile(), 1, errorCode, errorText, null, null);
    }
}

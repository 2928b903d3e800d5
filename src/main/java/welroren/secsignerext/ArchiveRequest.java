/*
 * Base for parsed archive requests, reading the attributes and children that every request type
 * shares. The constructor takes RequestID and Profile from the request element and at most one
 * OptionalInputs child. A subclass says whether OptionalInputs are allowed and reads them later
 * through getOptionalInputs. Subclasses supply createResponse. getErrorResponse routes through it,
 * so each request type answers errors with its own response class.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public abstract class ArchiveRequest extends SecPKIRequest {
    private String requestId;
    private String profile;
    private XmlElement optionalInputs;
    private boolean version12;

    /**
     * RequestID and Profile stay null when their attributes are absent.
     * ArchiveResponse.writeHeader then leaves them out of the reply.
     */
    protected ArchiveRequest(boolean version12, XmlElement baseNode, boolean allowOptionalInputs) throws ArchiveRequestException {
        this.version12 = version12;

        QualifiedName reqIdAttr = baseNode.getAttributeNode("RequestID");
        if(null != reqIdAttr){
            this.requestId = reqIdAttr.toString();
        }

        QualifiedName profileAttr = baseNode.getAttributeNode("Profile");
        if(null != profileAttr){
            this.profile = profileAttr.toString();
        }

        XmlElement[] optionalInputsNodes = baseNode.getChildrenByName("OptionalInputs");
        int optionalInputs = null == optionalInputsNodes ? 0 : optionalInputsNodes.length;
        // Two or more OptionalInputs fail with sub code 5, before the allowed flag is looked at.
        if (optionalInputs > 1) {
            throw new ArchiveRequestException(1, 5, "ArchiSafe request contains " + optionalInputs
                    + " OptionalInputs nodes. It must contain at most one.");
        }
        if (optionalInputs > 0) {
            // The node is stored before the allowed check, so a request that disallows it still
            // fails with the more specific sub code 10.
            this.optionalInputs = optionalInputsNodes[0];
            if(!allowOptionalInputs) {
                throw new ArchiveRequestException(1, 10, "OptionalInputs are not supported in this ArchiSafe request.");
            }
        }
    }

    public String getRequestId(){
        return this.requestId;
    }

    public String getProfile(){
        return this.profile;
    }

    protected XmlElement getOptionalInputs(){
        return this.optionalInputs;
    }

    public abstract ArchiveResponse createResponse(String msg, int errCode);

    public boolean isVersion12(){
        return version12;
    }

    /**
     * The result minor is fixed at 4 whatever code is passed; only msg reaches the response.
     */
    @Override
    public SecPKIResponse getErrorResponse(int code, String msg)  {
        //resultMinor 4 is internal error
        return createResponse(msg, 4);
    }
}

/*
 * Parses and validates a VerifyRequest that must carry exactly one XAIP inline in its input
 * document. Any other input form or signature placement fails. It always parses as the non-1.2
 * request version with OptionalInputs allowed. It then walks OptionalInputs,
 * VerifyUnderSignaturePolicy, DefaultPolicy and SignaturePolicyIdentifier, each exactly once, and
 * needs the fixed verify-xaip URL. Next it checks InputDocuments, Document and InlineXML and wraps
 * the XAIP in an XaipContainer. Every failure throws ArchiveRequestException with codes 1 and 5
 * and a message naming the offending node. A constructed instance therefore always holds a
 * container.
 */
package welroren.secsignerext;

/**
 * Supports only the verification of XAIP containers. The request must name the signature policy
 * http://www.bsi.bund.de/tr-esor/sigpolicy/verify-xaip in a SignaturePolicyIdentifier.
 *
 */
public class VerifyRequest extends ArchiveRequest{

    private XaipContainer xaipContainer;

    public VerifyRequest(XmlElement baseNode) throws ArchiveRequestException{
        // Version flag false; OptionalInputs allowed, since the policy check below needs them. The
        // base constructor has already rejected more than one OptionalInputs.
        super(false, baseNode, true);

        // Appended to the policy errors so the sender learns the one accepted form.
        String reqNoteStr = "This implementation of the VerifyRequests only supports XAIP containers. Therefore a node OptionalInputs/DefaultPolicy/SignaturePolicyIdentifier with the value http://www.bsi.bund.de/tr-esor/sigpolicy/verify-xaip is required.";

        //Check for the signature policy under which to verify
        XmlElement optionalInputs = this.getOptionalInputs();
        // Null here means the request had no OptionalInputs child at all.
        if (optionalInputs == null){
            throw new ArchiveRequestException(1, 5, "Missing OptionalInputs in VerifyRequest." + reqNoteStr);
        }

        XmlElement[] verifyUnderSigNodes = optionalInputs.getChildrenByName("VerifyUnderSignaturePolicy");
        XmlElement verifyUnderSigNode;
        // Zero and several VerifyUnderSignaturePolicy elements both give the same "Missing"
        // message.
        if(null != verifyUnderSigNodes && verifyUnderSigNodes.length == 1 ){
            verifyUnderSigNode = verifyUnderSigNodes[0];
        }else{
            throw new ArchiveRequestException(1, 5, "Missing VerifyUnderSignaturePolicy in VerifyRequest." + reqNoteStr);
        }

        XmlElement[] defaultPolicyNodes = verifyUnderSigNode.getChildrenByName("DefaultPolicy");
        XmlElement defaultPolicyNode;
        if(null != defaultPolicyNodes && defaultPolicyNodes.length == 1){
            defaultPolicyNode = defaultPolicyNodes[0];
        }else{
            throw new ArchiveRequestException(1, 5, "Missing DefaultPolicy in VerifyRequest." + reqNoteStr);
        }

        XmlElement[] sigIdNode = defaultPolicyNode.getChildrenByName("SignaturePolicyIdentifier");
        if(null == sigIdNode || sigIdNode.length != 1){
            throw new ArchiveRequestException(1, 5, "Missing SignaturePolicyIdentifier in VerifyRequest." + reqNoteStr);
        }else {
            String sigIdStr = sigIdNode[0].getTextContent();
            // Exact string comparison with equals, so the text content must be this URL and
            // nothing else.
            if(!"http://www.bsi.bund.de/tr-esor/sigpolicy/verify-xaip".equals(sigIdStr)){
                throw new ArchiveRequestException(1, 5, "Unsupported signature policy URL in SignaturePolicyIdentifier in VerifyRequest." + reqNoteStr);
            }
        }

        //check for inline or base64 encoded xaip
        XmlElement[] inputDocuments = baseNode.getChildrenByName("InputDocuments");
        int inputDocs = null == inputDocuments ? 0 : inputDocuments.length;
        if(inputDocs > 1){
            throw new ArchiveRequestException(1, 5, "VerifyRequest contains " + inputDocs + " InputDocuments nodes. It may contain at most 1.");
        }
        if(inputDocs > 0){
            XmlElement inputDocElem = inputDocuments[0];
            XmlElement[] documentObjects = inputDocElem.getChildrenByName("Document");
            int documentObjs = null == documentObjects ? 0 : documentObjects.length;
            // Two Document elements fail; none means the Document checks below are skipped.
            if(documentObjs > 1){
                throw new ArchiveRequestException(1, 5, "VerifyRequest contains " + documentObjs + " InputDocuments.Document nodes. It may contain at most 1.");
            }
            if(documentObjs > 0){
                XmlElement documentObj = documentObjects[0];
                documentObj.getAttributeNode("ID");

                //Only an InlineXML holding an XAIP is supported; the other document forms are rejected.
                String atMost1String = null;
                {
                    XmlElement[] inlineXMLs = documentObj.getChildrenByName("InlineXML");
                    int inlineXMLObjs = null == inlineXMLs ? 0 : inlineXMLs.length;

                    if (inlineXMLObjs > 1) {
                        throw new ArchiveRequestException(1, 5, "VerifyRequest contains " + inlineXMLObjs +
                        " InputDocuments.Document.InlineXML nodes. It may contain at most 1.");
                    }
                    if (inlineXMLObjs > 0) {
                        atMost1String = "InlineXML";
                        XmlElement inlineXMLObj = inlineXMLs[0];

                        XmlElement[] children = inlineXMLObj.getChildrenByName(null);
                        // The child list from the null-name lookup must hold exactly one element.
                        // Empty and crowded InlineXML give different messages.
                        if (children == null || children.length < 1){
                            throw new ArchiveRequestException(1, 5, "VerifyRequest contains an empty InputDocuments.Document.InlineXML node.");
                        }
                        //Only a single child element is allowed
                        if (children.length> 1) {
                            throw new ArchiveRequestException(1, 5, "VerifyRequest contains an InputDocuments.Document.InlineXML node with "
                                + children.length + " child element nodes.");
                        }

                        XmlElement[] xaipObjects = inlineXMLObj.getChildrenByName("XAIP");
                        int xaipObjs = null == xaipObjects ? 0 : xaipObjects.length;
                        // The single element must also be found under the name XAIP. Otherwise
                        // this fails even though the count check above passed.
                        if (xaipObjs != 1) {
                            throw new ArchiveRequestException(1, 5, "VerifyRequest is missing a InputDocuments.Document.InlineXML.XAIP node.");
                        }
                        XmlElement xaip = xaipObjects[0];

                        //Requirement: Namespace URIs of XAIP objects must comply with TR-ESOR:
                        // XAIP Version 1.1: Namespace http://bsi.bund.de/tr-esor/xaip/1.1
                        // XAIP Version 1.2: Namespace http://www.bsi.bund.de/tr-esor/xaip/1.2
                        String xaipNamespaceUri = xaip.resolveNamespaceUri(xaip.getPrefix());
                        boolean isV120 = "http://www.bsi.bund.de/tr-esor/xaip/1.2".equals(xaipNamespaceUri);
                        boolean isV110 = !isV120 && "http://bsi.bund.de/tr-esor/xaip/1.1".equals(xaipNamespaceUri);
                        if (!(isV120 || isV110)) {
                            throw new ArchiveRequestException(1, 5, "A received XAIP container found in an eCard VerifyRequest is " +
                            "neither version 1.1 nor 1.2. It has the unsupported name space URI: " + xaipNamespaceUri);
                        }

                        // The container receives the version found here, which can differ from the
                        // request's own version flag of false.
                        this.xaipContainer = new XaipContainer(isV120, xaip, "VerifyRequest", false);
                    }
                }

                {
                    XmlElement[] base64xmlObjects = documentObj.getChildrenByName("Base64XML");
                    int base64xmlObjs = null == base64xmlObjects ? 0 : base64xmlObjects .length;
                    // Any Base64XML fails; this check only picks the message. With an InlineXML,
                    // even one gives "must not contain any". Without one, two give "at most one"
                    // and a single one falls through to the "not supported" error below.
                    if (base64xmlObjs > (atMost1String == null ? 1 : 0)) {
                        throw new ArchiveRequestException(1, 5, "VerifyRequest contains " + base64xmlObjs
                        + " InputDocuments.Document.Base64XML nodes. " + (atMost1String == null ? "It may contain at most one."
                        : "It must not contain any, since it contains a " + atMost1String + " already."));
                    }
                    if (base64xmlObjs > 0) {
                        throw new ArchiveRequestException(1, 5, "VerifyRequest contains " + base64xmlObjs +
                        " InputDocuments.Document.Base64XML nodes. They are not supported.");
                    }
                }
                {
                    // For EscapedXML, Base64Data and AttachmentReference, a count above one raises
                    // a parameter error naming the form.
                    XmlElement[] escapedXMLobjects = documentObj.getChildrenByName("EscapedXML");
                    int escapedXMLobjs = null == escapedXMLobjects ? 0 : escapedXMLobjects.length;
                    if (escapedXMLobjs > 1) {
                        throw new ArchiveRequestException(1, 5, "VerifyRequest contains " + escapedXMLobjs +
                        " InputDocuments.Document.EscapedXML nodes. They are not supported.");
                    }
                }
                {
                    XmlElement[] base64DataObjects = documentObj.getChildrenByName("Base64Data");
                    int base64dataObjs = null == base64DataObjects ? 0 : base64DataObjects.length;
                    if (base64dataObjs > 1) {
                        throw new ArchiveRequestException(1, 5, "VerifyRequest contains " + base64dataObjs +
                        " InputDocuments.Document.Base64Data nodes. They are not supported.");
                    }
                }
                {
                    XmlElement[] attachmentRefObjects = documentObj.getChildrenByName("AttachmentReference");
                    int attachmentRefObjs = null == attachmentRefObjects ? 0 : attachmentRefObjects.length;
                    if (attachmentRefObjs > 1) {
                        throw new ArchiveRequestException(1, 5, "VerifyRequest contains " + attachmentRefObjs +
                        " InputDocuments.Document.AttachmentReference nodes. They are not supported.");
                    }
                }

            }

            {
                // TransformedData, DocumentHash and Other are looked up on InputDocuments, not on
                // Document, and any number above zero fails.
                XmlElement[] transformedDataObjects = inputDocElem.getChildrenByName("TransformedData");
                int transformedDataObjs = null == transformedDataObjects ? 0 : transformedDataObjects.length;
                if (transformedDataObjs > 0) {
                    throw new ArchiveRequestException(1, 5, "VerifyRequest contains " + transformedDataObjs +
                    " InputDocuments.TransformedData nodes. They are not supported.");
                }
            }
            {
                XmlElement[] DocumentHashObjects = inputDocElem.getChildrenByName("DocumentHash");
                int documentHashObjs = null == DocumentHashObjects ? 0 : DocumentHashObjects.length;
                if (documentHashObjs > 0) {
                    throw new ArchiveRequestException(1, 5, "VerifyRequest contains " + documentHashObjs +
                    " InputDocuments.DocumentHash nodes. They are not supported.");
                }
            }
            {
                XmlElement[] OtherObjects = inputDocElem.getChildrenByName("Other");
                int otherObjs = null == OtherObjects ? 0 : OtherObjects.length;
                if (otherObjs > 0) {
                    throw new ArchiveRequestException(1, 5, "VerifyRequest contains " + otherObjs +
                    " InputDocuments.Other nodes. They are not supported.");
                }
            }
        }

        // Signatures have to be inside the XAIP, so any SignatureObject directly under the request
        // fails, even when a valid XAIP was found.
        XmlElement[] signatureObjects = baseNode.getChildrenByName("SignatureObject");
        int sigObjs = null == signatureObjects ? 0 : signatureObjects.length;
        if (sigObjs > 0) {
            throw new ArchiveRequestException(1, 5, "VerifyRequest contains " + sigObjs +
            " SignatureObject nodes. It must not contain any. Signatures are only expected in an XAIP node in an "
            + "InputDocuments.Document.InlineXML node.");
        }
        // Reached without a container when InputDocuments, Document or InlineXML was absent, since
        // those paths raise no error of their own.
        if(xaipContainer == null){
            throw new ArchiveRequestException(1, 5, "VerifyRequest is missing a InputDocuments.Document.InlineXML.XAIP node which is the only supported option of the VerifyRequest..");
        }

    }

    @Override
    public String getRequestName(){
        // Fixed name string returned for every instance of this request type.
        return "welroren.secappserver.archisafe.ArchiSafeServer.processECardVerifyRequest";
    }

    @Override
    public ArchiveResponse createResponse(String msg, int errCode){
        // Error response with result major 1 and errCode as minor, with no container and no
        // signature count. The request's version is not passed on because VerifyResponse always
        // uses false.
        return new VerifyResponse(this.getRequestId(), this.getProfile(),
                /* resultMajor: */ 1, /* resultMinor: */ errCode, msg, null, null);
    }
}

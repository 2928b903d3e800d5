/*
 * Builds the dss VerifyResponse XML. It holds the Result, the fixed verify-xaip policy, an
 * optional copy of the XAIP container and an optional count of validated signatures. The response
 * version is always false, so declareNamespaces picks the 1.1 URIs. toXml writes the header first,
 * with OptionalOutputs passed in, then fills OptionalOutputs with VerifiedUnderSignaturePolicy, an
 * InlineXML Document and the count, in that order. Error responses from
 * VerifyRequest.createResponse pass null for both the container and the count. They still get the
 * policy element but no Document and no count.
 */
package welroren.secsignerext;

import java.util.HashMap;

/**
 * Name of the Signature Policy: http://www.bsi.bund.de/tr-esor/sigpolicy/verify-xaip. This implementation only
 * handles XAIP containers in VerifyRequests, therefore also the same container type is presented in this
 * response.
 *
 */
public class VerifyResponse extends ArchiveResponse {

    private XaipContainer xaipContainer;
    /**
     * Number of validated signatures
     */
    private Integer validatedSignatures;

    public VerifyResponse(String requestId, String profile, int resultMajor, Integer resultMinor, String statusMsg, XaipContainer xaipContainer, Integer validatedSignatures){
        super(false, requestId, profile, resultMajor, resultMinor, statusMsg);

        this.xaipContainer = xaipContainer;
        this.validatedSignatures = validatedSignatures;
    }

    @Override
    public XmlElement toXml() {
        XmlElement root = new XmlElement("dss", "VerifyResponse");
        XmlElement optionalOutputs = new XmlElement("dss", "OptionalOutputs");
        // OptionalOutputs is handed to writeHeader before it has children, and it is filled below.
        super.writeHeader(root, optionalOutputs);

        XmlElement verifiedUnderSig = new XmlElement("dss", "VerifiedUnderSignaturePolicy");
        optionalOutputs.addChild(verifiedUnderSig);
        XmlElement defaultPolicy = new XmlElement("dss", "DefaultPolicy");
        verifiedUnderSig.addChild(defaultPolicy);
        XmlElement signaturePolicyId = new XmlElement("dss", "SignaturePolicyIdentifier");
        defaultPolicy.addChild(signaturePolicyId);
        // The same policy URL that VerifyRequest requires is echoed back.
        signaturePolicyId.addChild(new XmlText("http://www.bsi.bund.de/tr-esor/sigpolicy/verify-xaip"));

        XmlElement xaipXml = null;
        if( null != this.xaipContainer ){
            XmlElement xaipElement = this.xaipContainer.getXmlElement();
            try {
                // The container's element is serialized and parsed again, and the parsed tree is
                // what goes into the response. If either step throws, the error is logged, the
                // Document is left out and the response is still returned.
                String xaipStr = xaipElement.serialize(null, new HashMap<>(), 3);
                xaipXml = XmlParser.parseText(xaipStr, null, null, false);
            } catch (Exception e1) {
                Logger.error(e1, "Cannot add the updated XAIP container to the VerifyResponse");
            }
        }

        if( null != xaipXml ){
            XmlElement document = new XmlElement("dss", "Document");
            optionalOutputs.addChild(document);

            XmlElement inlineXML = new XmlElement("dss", "InlineXML");
            document.addChild(inlineXML);
            inlineXML.addChild(xaipXml);
        }

        // Zero validated signatures still writes an element with text "0"; only null leaves it
        // out.
        if( null != this.validatedSignatures ){
            XmlElement validated = new XmlElement("tresorplus", "ValidatedSignaturesCount");
            optionalOutputs.addChild(validated);
            validated.addChild(new XmlText(this.validatedSignatures.toString()));
        }

        return root;
    }
}

/*
 * Base for archive responses. It holds the request id, profile, result codes and version, and
 * writes the shared parts of the reply XML. The constructor turns result major 0 into status code
 * 0 and anything else into -1, and stores the message as status text. Subclasses build their root
 * element in toXml and call writeHeader to add the RequestID and Profile attributes, the dss
 * Result block and any OptionalOutputs, in that order. resultUri maps the numeric codes of both
 * result major and result minor to result URI fragments through one shared table.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;

public abstract class ArchiveResponse extends SecPKIResponse {
    private String requestId;
    private String profile;
    private int resultMajor;
    /**
     * Boxed so that a null result minor leaves the ResultMinor element out entirely.
     */
    private Integer resultMinor;
    private boolean version12;

    protected ArchiveResponse(boolean version12, String requestId, String profile, int resultMajor, Integer resultMinor, String message){
        this.version12 = version12;
        this.requestId = requestId;
        this.profile = profile;
        this.resultMajor = resultMajor;
        this.resultMinor = resultMinor;

        // Only major 0 counts as success. Warning (2) and error (1) both give -1.
        this.setStatusCode(resultMajor == 0 ? 0 : -1);
        this.setStatusMsg(message);
    }

    /**
     * The version flag chooses between the 1.2 and 1.1 tresor and tresorxaip URIs. The two XAIP
     * URIs are the same ones VerifyRequest accepts on incoming containers.
     */
    public void declareNamespaces(XmlElement baseElem){
        baseElem.setNamespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
        baseElem.setNamespace("tresor", this.version12 ? "http://www.bsi.bund.de/tr-esor/api/1.2" : "http://www.bsi.bund.de/tr-esor/api/1.1");
        baseElem.setNamespace("tresorxaip", this.version12 ? "http://www.bsi.bund.de/tr-esor/xaip/1.2" : "http://bsi.bund.de/tr-esor/xaip/1.1");
        baseElem.setNamespace("dss", "urn:oasis:names:tc:dss:1.0:core:schema");
        baseElem.setNamespace("tresorplus", "http://s4plus.de/tr-esor/s4plus/1.0");
        baseElem.setNamespace("xades", "http://uri.etsi.org/01903/v1.3.2#");
        //for eCard requests
        baseElem.setNamespace("ec", "http://www.bsi.bund.de/ecard/api/1.1");
    }

    public abstract XmlElement toXml();

    /**
     * Attributes are written only when non-null. Result comes before OptionalOutputs, so
     * subclasses need not add their own Result.
     */
    protected void writeHeader(XmlElement root, XmlElement optionalOutputs){
        if (null != this.requestId){
            root.setAttribute("RequestID", this.requestId);
        }
        if (null != this.profile){
            root.setAttribute("Profile", this.profile);
        }
        writeResult(root, this.resultMajor, this.resultMinor, this.getStatusMsg());
        if (null != optionalOutputs) {
            root.addChild(optionalOutputs);
        }
    }

    /**
     * Builds dss:Result with a ResultMajor, then an optional ResultMinor and an optional
     * ResultMessage tagged xml:lang EN, each only when its value is non-null.
     */
    protected static void writeResult(XmlElement root, int resultMajor2, Integer resultMinor2, String message) {
        XmlElement result = new XmlElement("dss", "Result");
        root.addChild(result);
        XmlElement rmjr = new XmlElement("dss", "ResultMajor");
        result.addChild(rmjr);
        rmjr.addChild(new XmlText(resultUri(resultMajor2)));
        if (null != resultMinor2) {
            XmlElement rmir = new XmlElement("dss", "ResultMinor");
            result.addChild(rmir);
            rmir.addChild(new XmlText(resultUri(resultMinor2)));
        }

        if (null != message) {
            XmlElement rmsgn = new XmlElement("dss", "ResultMessage");
            result.addChild(rmsgn);
            rmsgn.setAttribute("xml:lang", "EN");
            rmsgn.addChild(new XmlText(message));
        }
    }

    /**
     * Major and minor codes share this one table. Major 1 gives "/resultmajor#error", and minor 11
     * gives "/resultminor/arl/unknownAOID".
     */
    protected static String resultUri(int code) {
        switch (code) {
            case 0:
                return "/resultmajor#ok";
            case 1:
                return "/resultmajor#error";
            case 2:
                return "/resultmajor#warning";
            case 3:
                return "/resultminor/al/common#noPermission";
            case 4:
                return "/resultminor/al/common#internalError";
            case 5:
                return "/resultminor/al/common#parameterError";
            case 6:
                return "/resultminor/arl/lowSpaceWarning";
            case 7:
                return "/resultminor/arl/noSpaceError";
            case 8:
                return "/resultminor/arl/existingAOID";
            case 9:
                return "/resultminor/arl/empty";
            case 10:
                return "/resultminor/arl/unknownOptionalInfo";
            case 11:
                return "/resultminor/arl/unknownAOID";
            case 12:
                return "/resultminor/arl/unknownLocation";
            case 13:
                return "/resultminor/arl/requestOnlyPartlySuccessfulWarning";
            case 14:
                return "/resultminor/arl/missingReasonOfDeletion";
            case 18:
                return "/resultminor/arl/XAIP_NOK";
            case 21:
                return "/resultminor/arl/XAIP_NOK_SIG";
            case 22:
                return "/resultminor/arl/XAIP_NOK_ER";

            // Any number not listed, such as 15, is written out as the text "illegal code" instead
            // of a URI.
            default:
                return "illegal code";
        }
    }

    protected boolean isVersion12() {
        return version12;
    }
}

/*
 * Serves a SOAP web service over a raw HTTP stream. The constructor fixes descriptors for two
 * operations, sign and verify, and handleRequest either answers with a generated WSDL or parses a
 * SOAP envelope and dispatches it to the SecSigner. The WSDL is built from those same descriptors,
 * so the parameter lists set in the constructor decide the advertised schema, while
 * processSoapRequest reads the same parameter names back out of requests by hand. After sign or
 * verify runs, buildSoapResponse frames either the result or the caught error as a complete
 * HTTP/1.1 response, with its own status line and Content-Length, written straight to the output
 * stream.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.TreeSet;

import welroren.secsigner.soap.SecSignerSoapResult;
import welroren.secsigner.soap.SignResult;
import welroren.secsigner.soap.VerifyResult;
import welroren.secsignersigg.SecSigner;
import welroren.secsignersigg.SecSignerException;
import welroren.secsignersigg.SecSignerVerifyResult;
import welroren.secsignersigg.SignatureRecord;

/**
 * Handles the SOAP requests.
 */
public class SoapRequestHandler {

    /**
     * Built once per handler. writeWsdl lists both descriptors, and buildSoapResponse is given the
     * one matching the dispatched operation so that the response element names match the published
     * schema.
     */
    private OperationDescriptor signOperation;
    private OperationDescriptor verifyOperation;
    /**
     * Only gates the per-parameter logging in buildParameterType; request and response dumps are
     * controlled by the debug files instead.
     */
    private boolean debugEnabled;

    /**
     * The order and names of the parameters here feed the xsd:all of each request type.
     * processSoapRequest looks up children by these same literal names, so renaming or adding one
     * here must be matched there.
     */
    public SoapRequestHandler(boolean debugEnabled) {
        signOperation = new OperationDescriptor("sign", new ParameterDescriptor[] {
                new ParameterDescriptor(SignatureRecord[].class, "SignatureRecord"),
                new ParameterDescriptor(byte[][].class, "CipherCert"),
                new ParameterDescriptor(byte[].class, "SignatureKey"),
                new ParameterDescriptor(byte[].class, "SignatureCert"),
                new ParameterDescriptor(byte[][].class, "AttributeCert"),
                new ParameterDescriptor(Boolean.class, "Modal"),
                new ParameterDescriptor(Boolean.class, "AlwaysOnTop"),
        }, SignResult.class);
        // Verify has five parameters and VerifyResult as its result class; the WSDL derives its
        // response type from that class under the base name plus Res.
        verifyOperation = new OperationDescriptor("verify", new ParameterDescriptor[] {
                new ParameterDescriptor(SignatureRecord[].class, "SignatureRecord"),
                new ParameterDescriptor(byte[][].class, "ExternSignersCertsDer"),
                new ParameterDescriptor(Boolean.class, "AllowSig"),
                new ParameterDescriptor(Boolean.class, "OfferFileOpenDlg"),
                new ParameterDescriptor(Boolean.class, "OcspMandatory"),
        }, VerifyResult.class);
        this.debugEnabled = debugEnabled;
    }

    /**
     * Handles the HTTP request.
     * @param requestInput request stream
     * @param responseOutput response stream
     * @param servletUrl the servlet URL that is published as service location in the WSDL
     * @param requestDebugFile file to which the HTTP request should be debug written or null for no debugging
     * @param responsedebugFile file to which the HTTP response should be debug written or null for no debugging
     * @param secSigner SecSigner to use for signing
     * @throws IOException handling error
     * @throws ServiceException client error
     * @throws UnsupportedEncodingException serious error, platform does not have UTF-8 support
     */
    public void handleRequest(InputStream requestInput, OutputStream responseOutput, String servletUrl, File requestDebugFile,
            File responsedebugFile, SecSigner secSigner) throws IOException, ServiceException, UnsupportedEncodingException {
        // Constructing the request consumes the request line and headers. The body stays in the
        // same stream and is pulled out later by readBody, so this must happen first.
        HttpRequest3 req = new HttpRequest3(requestInput);
        // Rebuilds the request head as method, URL, CRLF-joined headers and a blank line, encoded
        // as ISO-8859-1 so each header character maps to one byte; the body is dumped to the same
        // file further down.
        if (null != requestDebugFile)
            BytesFileDumper.dump(requestDebugFile, (req.getMethodName() + " " + req.getRequestUrl() + "\r\n" + String.join("\r\n", req.getHeaderLines()) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        Logger.debug("HTTP request URL " + req.getRequestUrl());
        // request type 1 asks for the WSDL
        if (req.getRequestType() == 1)
            writeWsdl(responseOutput, servletUrl);
        else {
            boolean preferResponseAsString = false;
            // The whole body is buffered in memory so that one byte array can be both dumped and
            // parsed.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            req.readBody(requestInput, baos, preferResponseAsString);
            byte[] requestBytes = baos.toByteArray();
            if (null != requestDebugFile)
                BytesFileDumper.dump(requestDebugFile, requestBytes);
            // The charset the request declares is passed by name and used to decode the XML body.
            processSoapRequest(requestBytes, req.getCharset().name(), responseOutput, responsedebugFile, secSigner);
        }
    }

    /**
     * Builds up the HTTP SOAP response.
     * @return the HTTP response bytes
     * @throws ServiceException no response object (no SignatureRecords)
     */
    private static byte[] buildSoapResponse(OperationDescriptor operationDescriptor, SecSignerSoapResult retObj, int returnCode, String errDescr) throws ServiceException {
        // A non-null errDescr alone selects the fault path. In that case retObj is ignored, and
        // returnCode is only used for faults.
        boolean isError = null != errDescr;
        byte[] envelope;
        if (isError)
            envelope = SoapEndpoint.buildFaultEnvelope(returnCode, errDescr, null);
        else
            envelope = buildSoapEnvelope(operationDescriptor, retObj);
        byte[] respBody;
        int len = 0;
        // If no envelope bytes come back, len stays 0 and only the header is sent, with
        // Content-Length: 0.
        if (null == envelope)
            respBody = null;
        else {
            // The XML declaration is prepended here rather than by the XML builder; it says utf-8,
            // matching how the envelope and header are encoded. For example, a 300-byte envelope
            // plus this 38-byte declaration gives len 338.
            byte[] xmlVer = "<?xml version=\"1.0\" encoding=\"utf-8\"?>".getBytes(StandardCharsets.UTF_8);
            respBody = new byte[envelope.length + xmlVer.length];
            System.arraycopy(xmlVer, 0, respBody, 0, xmlVer.length);
            System.arraycopy(envelope, 0, respBody, xmlVer.length, envelope.length);
            len = respBody.length;
        }
        // Content-Length counts body bytes only (len), not the header. Faults get status 500,
        // which is how SOAP 1.1 reports faults over HTTP. Connection: close tells the client that
        // nothing further follows on this connection.
        byte[] respHeader = ("HTTP/1.1 " + (isError ? "500 Internal Server Error" : "200 OK") +
                "\r\nServer: SecSigner/" + VersionInfo.getVersion() +
                "\r\nContent-Type: text/xml;charset=utf-8\r\nContent-Length: " + len + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8);
        // Header and body are joined into one array so the caller can write and debug-dump exactly
        // the same bytes.
        byte[] retVal = new byte[respHeader.length + len];
        System.arraycopy(respHeader, 0, retVal, 0, respHeader.length);
        if (null != respBody)
            System.arraycopy(respBody, 0, retVal, respHeader.length, len);
        return retVal;
    }

    /**
     * Converts the response object into an XML string.
     * @param operationDescriptor the description of the request operation
     * @param secSignerSoapResult the result of the invocation
     * @return the XML bytes
     */
    private static byte[] buildSoapEnvelope(OperationDescriptor operationDescriptor, SecSignerSoapResult secSignerSoapResult) throws ServiceException {
        // A null result means there is no success object to serialize. Callers pass null only
        // together with an error description, which takes the fault path instead, so reaching here
        // with null is treated as an error.
        if (null == secSignerSoapResult)
            throw new ServiceException("No SignatureRecords to return to client.");

        XmlElement envelope = new XmlElement("soapenv", "Envelope");
        envelope.setNamespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
        envelope.setNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        envelope.setNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
        // The empty prefix sets the default namespace, so the unprefixed result elements below
        // fall into the service namespace.
        envelope.setNamespace("", "http://welroren.de/ws/SecPKI/");
        XmlElement body = new XmlElement("soapenv", "Body");
        envelope.addChild(body);
        // The result bean is serialized under the base name plus Res and wrapped in the base name
        // plus Result, matching the element and type names that writeWsdl publishes for each
        // operation.
        XmlElement respObj = SoapBeanConverter.toXmlElement(secSignerSoapResult.getClass(), secSignerSoapResult, operationDescriptor.getBaseName() + "Res");
        XmlElement respOp = new XmlElement(null, operationDescriptor.getBaseName() + "Result");
        respOp.addChild(respObj);
        body.addChild(respOp);
        byte[] retVal;
        try {
            // Any failure during serialization, not only a parse error, is reported as a
            // ServiceException.
            retVal = envelope.toXmlString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new ServiceException("Could not encode response SOAP envelope: " + e, e);
        }
        return retVal;
    }

    /**
     * Writes a WSDL description of the servlet to the client.
     * @param respOut output stream to the client.
     * @param servletUrl the servlet URL it is deployed at, published as the service address.
     */
    private final void writeWsdl(OutputStream respOut, String servletUrl) throws UnsupportedEncodingException, IOException, ServiceException {
        // Both operations share one schema and one binding. The order in this array sets the order
        // of their types, operations and messages in the WSDL.
        OperationDescriptor[] operationDescriptors = new OperationDescriptor[] {signOperation, verifyOperation};
        Logger.info("Returning a web service definition of SecSigner to the client.");
        // Prefixes are declared here as plain xmlns attributes, whereas the SOAP envelope uses
        // setNamespace.
        XmlElement wsdl = new XmlElement("wsdl", "definitions");
        wsdl.setAttribute("targetNamespace", "http://welroren.de/ws/SecPKI/");
        wsdl.setAttribute("xmlns:tns", "http://welroren.de/ws/SecPKI/");
        wsdl.setAttribute("xmlns:wsdl", "http://schemas.xmlsoap.org/wsdl/");
        wsdl.setAttribute("xmlns:soapenv", "http://schemas.xmlsoap.org/wsdl/soap/");
        wsdl.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");

        // The service element is built first but appended last. The document therefore reads
        // types, messages, portType, binding and then service.
        XmlElement service = new XmlElement("wsdl", "service");
        service.setAttribute("name", "SecSigner");
        XmlElement port = new XmlElement("wsdl", "port");
        port.setAttribute("name", "SecSignerSoap");
        port.setAttribute("binding", "tns:SecSignerSoapBinding");
        service.addChild(port);
        XmlElement adr = new XmlElement("soapenv", "address");
        // servletUrl is published verbatim as the endpoint address that clients will call.
        adr.setAttribute("location", servletUrl);
        port.addChild(adr);

        XmlElement types = new XmlElement("wsdl", "types");
        wsdl.addChild(types);
        XmlElement schema = new XmlElement("xsd", "schema");
        // The same set is passed to every addSchemaType and buildSchemaElement call below, across
        // both operations, so that they can track which named types the schema already holds. For
        // example, SignatureRecord[] is a parameter of both sign and verify.
        TreeSet<String> objectsAlreadyAdded = new TreeSet<>();
        for (OperationDescriptor operationDescriptor : operationDescriptors) {
            // The operation element is added to the schema types
            XmlElement opParam = new XmlElement("xsd", "element");
            opParam.setAttribute("name", operationDescriptor.getElementName());
            SoapEndpoint.addSchemaType(schema, opParam, objectsAlreadyAdded);

            XmlElement reqComplexType = new XmlElement("xsd", "complexType");
            opParam.addChild(reqComplexType);
            XmlElement reqAll = new XmlElement("xsd", "all");
            reqComplexType.addChild(reqAll);
            XmlElement opParamReq = new XmlElement("xsd", "element");
            opParamReq.setAttribute("name", operationDescriptor.getElementName() + "Req");
            opParamReq.setAttribute("type", "tns:" + operationDescriptor.getBaseName() + "Req");
            opParamReq.setAttribute("minOccurs", "0");
            opParamReq.setAttribute("maxOccurs", "1");
            reqAll.addChild(opParamReq);
            // The input is a complex type which is generated here:
            opParamReq = buildParameterType(operationDescriptor, operationDescriptor.getBaseName() + "Req",
                    schema, objectsAlreadyAdded);
            SoapEndpoint.addSchemaType(schema, opParamReq, objectsAlreadyAdded);
            // The response side mirrors the request: an element named with the base name plus
            // Result wraps one optional element of the base name plus Res, whose type is generated
            // from the operation's result class.
            XmlElement opResultType = new XmlElement("xsd", "element");
            opResultType.setAttribute("name", operationDescriptor.getBaseName() + "Result");
            SoapEndpoint.addSchemaType(schema, opResultType, objectsAlreadyAdded);
            XmlElement resComplexType = new XmlElement("xsd", "complexType");
            opResultType.addChild(resComplexType);
            XmlElement resAll = new XmlElement("xsd", "all");
            resComplexType.addChild(resAll);
            XmlElement opResult = new XmlElement("xsd", "element");
            opResult.setAttribute("name", operationDescriptor.getBaseName() + "Res");
            opResult.setAttribute("type", "tns:" + operationDescriptor.getBaseName() + "Res");
            opResult.setAttribute("minOccurs", "0");
            opResult.setAttribute("maxOccurs", "1");
            resAll.addChild(opResult);
            XmlElement opRet = SoapEndpoint.buildSchemaElement(operationDescriptor.getResultClass(),
                    operationDescriptor.getBaseName() + "Res", schema, objectsAlreadyAdded);
            SoapEndpoint.addSchemaType(schema, opRet, objectsAlreadyAdded);
        }
        // Set after the loop. elementFormDefault qualified means that local elements in requests
        // are expected in the target namespace.
        schema.setAttribute("targetNamespace", "http://welroren.de/ws/SecPKI/");
        schema.setAttribute("elementFormDefault", "qualified");
        types.addChild(schema);

        XmlElement binding = new XmlElement("wsdl", "binding");
        binding.setAttribute("name", "SecSignerSoapBinding");
        binding.setAttribute("type", "tns:SecSignerSoapPortType");
        XmlElement soapBinding = new XmlElement("soapenv", "binding");
        // With document style and the literal bodies set below, the SOAP body carries the schema
        // element itself. That element is what processSoapRequest takes as the body's child.
        soapBinding.setAttribute("style", "document");
        soapBinding.setAttribute("transport", "http://schemas.xmlsoap.org/soap/http");
        binding.addChild(soapBinding);
        for (OperationDescriptor operationDescriptor : operationDescriptors) {
            XmlElement oper = new XmlElement("wsdl", "operation");
            oper.setAttribute("name", operationDescriptor.getElementName());
            binding.addChild(oper);
            XmlElement soapOper = new XmlElement("soapenv", "operation");
            // soapAction is set to the element name. processSoapRequest dispatches on the local
            // name of the body's child element, not on this value.
            soapOper.setAttribute("soapAction", operationDescriptor.getElementName());
            oper.addChild(soapOper);
            XmlElement opInput = new XmlElement("wsdl", "input");
            oper.addChild(opInput);
            XmlElement inputBody = new XmlElement( "soapenv" , "body" );
            inputBody.setAttribute("use", "literal");
            opInput.addChild(inputBody);
            XmlElement opOutput = new XmlElement("wsdl", "output");
            oper.addChild(opOutput);
            XmlElement outputBody = new XmlElement("soapenv", "body");
            outputBody.setAttribute("use", "literal");
            opOutput.addChild(outputBody);
        }

        XmlElement portType = new XmlElement("wsdl", "portType");
        portType.setAttribute("name", "SecSignerSoapPortType");
        for (OperationDescriptor operationDescriptor : operationDescriptors) {
            XmlElement oper = new XmlElement("wsdl", "operation");
            oper.setAttribute("name", operationDescriptor.getElementName());
            portType.addChild(oper);
            XmlElement inputType = new XmlElement("wsdl", "input");
            inputType.setAttribute("message", "tns:" + operationDescriptor.getBaseName() + "Req");
            oper.addChild(inputType);
            XmlElement outputType = new XmlElement("wsdl", "output");
            outputType.setAttribute("message", "tns:" + operationDescriptor.getBaseName() + "Res");
            oper.addChild(outputType);

            // "Messages" define the actual types:
            XmlElement message = new XmlElement("wsdl", "message");
            message.setAttribute("name", operationDescriptor.getBaseName() + "Req");
            wsdl.addChild(message);
            XmlElement messagePart = new XmlElement("wsdl", "part");
            messagePart.setAttribute("element", "tns:" + operationDescriptor.getElementName());
            messagePart.setAttribute("name", "parameters");
            message.addChild(messagePart);

            message = new XmlElement("wsdl", "message");
            message.setAttribute("name", operationDescriptor.getBaseName() + "Res");
            wsdl.addChild(message);
            messagePart = new XmlElement("wsdl", "part");
            messagePart.setAttribute("element", "tns:" + operationDescriptor.getBaseName() + "Result");
            messagePart.setAttribute("name", "parameters");
            message.addChild(messagePart);
        }

        wsdl.addChild(portType);
        wsdl.addChild(binding);
        wsdl.addChild(service);

        // The declaration says UTF-8 and the text is encoded as UTF-8 to match. Content-Length is
        // taken from the encoded byte count, not the character count, so non-ASCII characters in
        // servletUrl are counted correctly.
        StringBuilder wsdlStr = new StringBuilder();
        wsdlStr.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        try {
            wsdlStr.append(wsdl.toXmlString());
        } catch (ParseException e) {
            throw new IOException("Could not encode WSDL: " + e, e);
        }
        byte[] wsdlB = wsdlStr.toString().getBytes(StandardCharsets.UTF_8);
        byte[] resp = ("HTTP/1.1 200 OK\r\nServer: SecPKI/1.1" +
                "\r\nContent-Type: text/xml;charset=utf-8\r\nContent-Length: " + wsdlB.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8);
        byte[] retVal = new byte[resp.length + wsdlB.length];
        System.arraycopy(resp, 0, retVal, 0, resp.length);
        System.arraycopy(wsdlB, 0, retVal, resp.length, wsdlB.length);
        respOut.write(retVal);
    }

    /**
     * Builds a WSDL schema node for an operation parameter map type
     * @param operationDescriptor definition of the operation
     * @param name the type's name
     * @param schema the schema this is aggregated into
     * @param objectsAlreadyAdded set of elements already defined in the scheme
     * @return the XmlElement describing the type which must still be aggregated into the schema
     */
    private final XmlElement buildParameterType(OperationDescriptor operationDescriptor, String name, XmlElement schema, TreeSet<String> objectsAlreadyAdded)
            throws ServiceException {
        // All parameters go into one xsd:all, so a client may send them in any order and each at
        // most once.
        XmlElement req = new XmlElement("xsd", "complexType");
        req.setAttribute("name", name);
        XmlElement all = new XmlElement("xsd", "all");
        req.addChild(all);
        XmlElement type;
        for (ParameterDescriptor parameterDescriptor : operationDescriptor.getParameters()) {
            String parameterName = parameterDescriptor.getName();
            if (debugEnabled)
                Logger.info("WSDL describing SecSigner method's " + operationDescriptor.getElementName() + " parameter " + parameterName);
            // buildSchemaElement returns either a ready xsd:element, which is used as is, or some
            // other node. Any other node is stored in the schema as a type, and a reference
            // element of the same name takes its place. For example, a non-element node returned
            // for AttributeCert is added to the schema and replaced by an element with name
            // AttributeCert, type tns:AttributeCert, minOccurs 0 and maxOccurs 1.
            type = SoapEndpoint.buildSchemaElement(parameterDescriptor.getType(), parameterName,
                    schema, objectsAlreadyAdded);
            if (!type.getLocalName().equals("element")) {
                SoapEndpoint.addSchemaType(schema, type, objectsAlreadyAdded);
                type = new XmlElement("xsd", "element");
                type.setAttribute("name", parameterName);
                type.setAttribute("minOccurs", "0");
                type.setAttribute("maxOccurs", "1");
                type.setAttribute("type", "tns:" + parameterName);
            }
            all.addChild(type);
        }
        return req;
    }

    /**
     * Processes a SOAP request and returns a SOAP response.
     * @param requestBytes SOAP request to process
     * @param charset charset to use for decoding the SOAP body, or null to let the parser determine it
     * @param responseOutput stream to receive the response
     * @param responseDebugFile file to which responseBytes should be debug written or null for no debugging
     * @param secSigner SecSigner used for signing
     */
    private final void processSoapRequest(byte[] requestBytes, String charset, OutputStream responseOutput, File responseDebugFile, SecSigner secSigner) throws ServiceException, IOException, UnsupportedEncodingException {
        // Once it has been checked, envelope is narrowed to the Body element, so the code after
        // the try block only sees the body.
        XmlElement envelope;
        byte[] responseBytes;
        try {
            // A known charset decodes the bytes with that encoding; null falls back to UTF-8
            // parsing.
            if (null == charset)
                envelope = XmlParser.parseUtf8(requestBytes);
            else
                envelope = XmlParser.parseWithEncoding(requestBytes, charset);
            // Only the local name is compared, and case-insensitively, so any prefix is accepted;
            // no namespace URI is checked here.
            if (!envelope.getLocalName().equalsIgnoreCase("Envelope"))
                throw new ServiceException("No 'Envelope' element in XML Body.");
            envelope.getChild("Header");
            XmlElement body = envelope.getChild("Body");
            if (body == null)
                throw new ServiceException("No 'Body' element in 'Envelope'.");
            envelope = body;
        } catch (ParseException e) {
            throw new ServiceException("Could not parse the SOAP request: " + e, e);
        }

        XmlElement operation;
        try {
            // Passing null asks for a child regardless of its name. The local name of that child
            // then selects sign or verify.
            operation = envelope.getChild(null);
        } catch (ParseException e) {
            throw new ServiceException("Could not get XML child node of SOAP request: " + e, e);
        }
        if (null == operation)
            throw new ServiceException("No child node found in SOAP body");
        String relayElementId = operation.getLocalName();
        Logger.info("Incoming SOAP request '" + relayElementId + "'.");
        try {
            // The expected layout is Body, then the operation element (sign or verify), then the
            // request object. The individual parameters are children of that inner request object.
            operation = operation.getChild(null);
        } catch (ParseException e) {
            throw new ServiceException("Could not get XML child node of SOAP request " + relayElementId + ": " + e, e);
        }
        if (null == operation)
            throw new ServiceException("No request object found in SOAP request " + relayElementId);
        // Dispatch uses exact, case-sensitive local names, so a body child named Sign matches
        // neither operation.
        boolean handleOpSign = relayElementId.equals("sign");
        boolean handleOpVerify = relayElementId.equals("verify");
        if (handleOpSign) {
            // SignatureRecord is the one required parameter, read through readSignatureRecords.
            // The other parameters are read only when their child element is present.
            SignatureRecord[] sigRecs = readSignatureRecords(operation, relayElementId);
            XmlElement subElem;
            // Each optional parameter keeps its default (null for byte arrays, false for flags)
            // when its child is absent. If the child is present but cannot be converted, a
            // ServiceException goes to the caller and no SOAP fault is written.
            byte[][] cipherCert = null;
            try {
                subElem = operation.getChild("CipherCert");
            } catch (ParseException e) {
                throw new ServiceException("Could not get CipherCert XML child node of SOAP request " + relayElementId + ": " + e, e);
            }
            if (null != subElem){
                try {
                    cipherCert = SoapBeanConverter.fromXmlElement(byte[][].class, subElem);
                } catch (Exception e) {
                    throw new ServiceException("Could not instantiate the CipherCert parameter in " + relayElementId + ": " + e, e);
                }
            }
            byte[] signatureKey = null;
            try {
                subElem = operation.getChild("SignatureKey");
            } catch (ParseException e) {
                throw new ServiceException("Could not get SignatureKey XML child node of SOAP request " + relayElementId + ": " + e, e);
            }
            if (null != subElem){
                try {
                    signatureKey = SoapBeanConverter.fromXmlElement(byte[].class, subElem);
                } catch (Exception e) {
                    throw new ServiceException("Could not instantiate the signatureKey parameter in " + relayElementId + ": " + e, e);
                }
            }
            byte[] signatureCert = null;
            try {
                subElem = operation.getChild("SignatureCert");
            } catch (ParseException e) {
                throw new ServiceException("Could not get SignatureCert XML child node of SOAP request " + relayElementId + ": " + e, e);
            }
            if (null != subElem){
                try {
                    signatureCert = SoapBeanConverter.fromXmlElement(byte[].class, subElem);
                } catch (Exception e) {
                    throw new ServiceException("Could not instantiate the signatureCert parameter in " + relayElementId + ": " + e, e);
                }
            }
            byte[][] attributeCert = null;
            try {
                subElem = operation.getChild("AttributeCert");
            } catch (ParseException e) {
                throw new ServiceException("Could not get AttributeCert XML child node of SOAP request " + relayElementId + ": " + e, e);
            }
            if (null != subElem){
                try {
                    attributeCert = SoapBeanConverter.fromXmlElement(byte[][].class, subElem);
                } catch (Exception e) {
                    throw new ServiceException("Could not instantiate the attributeCert parameter in " + relayElementId + ": " + e, e);
                }
            }
            boolean modal = false;
            try {
                subElem = operation.getChild("Modal");
            } catch (ParseException e) {
                throw new ServiceException("Could not get Modal XML child node of SOAP sign request " + relayElementId + ": " + e, e);
            }
            if (null != subElem){
                try {
                    // The converted Boolean is unboxed into the primitive. A null Boolean would
                    // throw NullPointerException inside this try, which is then reported as a
                    // ServiceException.
                    modal = SoapBeanConverter.fromXmlElement(Boolean.class, subElem);
                } catch (Exception e) {
                    throw new ServiceException("Could not instantiate the modal parameter in " + relayElementId + ": " + e, e);
                }
            }
            boolean alwaysOnTop = false;
            try {
                subElem = operation.getChild("AlwaysOnTop");
            } catch (ParseException e) {
                throw new ServiceException("Could not get AlwaysOnTop XML child node of SOAP sign request " + relayElementId + ": " + e, e);
            }
            if (null != subElem){
                try {
                    alwaysOnTop = SoapBeanConverter.fromXmlElement(Boolean.class, subElem);
                } catch (Exception e) {
                    throw new ServiceException("Could not instantiate the alwaysOnTop parameter in " + relayElementId + ": " + e, e);
                }
            }
            try {
                // sign returns nothing. The response is built from the same sigRecs array after
                // the call, so the client receives whatever sign leaves in those records.
                secSigner.sign(sigRecs, cipherCert, signatureKey, signatureCert, attributeCert, modal, alwaysOnTop);
                SignResult signRes = new SignResult(sigRecs);
                responseBytes = buildSoapResponse(signOperation, signRes, 0, null);
            } catch (Exception e) {
                String errDescr = "SecSigner.sign() failed: " + e.getMessage();
                Logger.error(e, errDescr);
                // Defaults to -1 and is replaced only by a SecSignerException's status. For
                // example, a SecSignerException with status 5 yields a fault carrying 5, while a
                // NullPointerException yields -1.
                int returnCode = -1;
                if (e instanceof SecSignerException)
                    returnCode = ((SecSignerException)e).getStatus();
                responseBytes = buildSoapResponse(signOperation, null, returnCode, errDescr);
            }
        } else if (handleOpVerify) {
            SignatureRecord[] sigRecs = readSignatureRecords(operation, relayElementId);
            XmlElement subElem;
            byte[][] externSignersCertsDer = null;
            try {
                subElem = operation.getChild("ExternSignersCertsDer");
            } catch (ParseException e) {
                throw new ServiceException("Could not get ExternSignersCertsDer XML child node of SOAP request " + relayElementId + ": " + e, e);
            }
            if (null != subElem){
                try {
                    externSignersCertsDer = SoapBeanConverter.fromXmlElement(byte[][].class, subElem);
                } catch (Exception e) {
                    throw new ServiceException("Could not instantiate the externSignersCertsDer parameter in " + relayElementId + ": " + e, e);
                }
            }
            boolean allowSig = false;
            try {
                subElem = operation.getChild("AllowSig");
            } catch (ParseException e) {
                throw new ServiceException("Could not get AllowSig XML child node of SOAP request " + relayElementId + ": " + e, e);
            }
            if (null != subElem){
                try {
                    allowSig = SoapBeanConverter.fromXmlElement(Boolean.class, subElem);
                } catch (Exception e) {
                    throw new ServiceException("Could not instantiate the allowSig parameter in " + relayElementId + ": " + e, e);
                }
            }
            boolean offerFileOpenDlg = false;
            try {
                subElem = operation.getChild("OfferFileOpenDlg");
            } catch (ParseException e) {
                throw new ServiceException("Could not get OfferFileOpenDlg XML child node of SOAP request " + relayElementId + ": " + e, e);
            }
            if (null != subElem){
                try {
                    offerFileOpenDlg = SoapBeanConverter.fromXmlElement(Boolean.class, subElem);
                } catch (Exception e) {
                    throw new ServiceException("Could not instantiate the offerFileOpenDlg parameter in " + relayElementId + ": " + e, e);
                }
            }
            boolean ocspMandatory = false;
            try {
                subElem = operation.getChild("OcspMandatory");
            } catch (ParseException e) {
                throw new ServiceException("Could not get OcspMandatory XML child node of SOAP request " + relayElementId + ": " + e, e);
            }
            if (null != subElem){
                try {
                    ocspMandatory = SoapBeanConverter.fromXmlElement(Boolean.class, subElem);
                } catch (Exception e) {
                    throw new ServiceException("Could not instantiate the ocspMandatory parameter in " + relayElementId + ": " + e, e);
                }
            }
            try {
                // The last argument is fixed to false; it has no matching request parameter and
                // does not appear in the WSDL.
                SecSignerVerifyResult verifyRes = secSigner.verify(sigRecs, externSignersCertsDer, allowSig, offerFileOpenDlg, ocspMandatory, false);
                // The status from the verify result goes into the response together with the same
                // sigRecs array that the call received.
                VerifyResult verifyResult = new VerifyResult(verifyRes.getStatus(), sigRecs);
                responseBytes = buildSoapResponse(verifyOperation, verifyResult, 0, null);
            } catch (Exception e) {
                String errDescr = "SecSigner.verify() failed: " + e.getMessage();
                Logger.error(e, errDescr);
                int returnCode = -1;
                if (e instanceof SecSignerException)
                    returnCode = ((SecSignerException)e).getStatus();
                responseBytes = buildSoapResponse(verifyOperation, null, returnCode, errDescr);
            }
        } else
            throw new ServiceException("Unknown SOAP request: " + relayElementId);
        // The response is dumped before it is written. A failure to dump is only logged, so
        // debugging never keeps the answer from being sent.
        if (null != responseDebugFile)
            try {
                BytesFileDumper.dump(responseDebugFile, responseBytes);
            } catch (Exception e) {
                Logger.error("Could not write SOAP response to debug directory: " + e.getMessage());
            }
        // The flush pushes out the complete response; its Connection: close header tells the
        // client to expect nothing more.
        responseOutput.write(responseBytes);
        responseOutput.flush();
    }

    /**
     * A missing SignatureRecord child is not checked here; it is handed to fromXmlElement as it
     * is. A thrown exception or a null result is turned into a ServiceException, so the caller
     * never continues with a null array.
     */
    private static SignatureRecord[] readSignatureRecords(XmlElement operation, String relayElementId) throws ServiceException {
        XmlElement subElem;
        try {
            subElem = operation.getChild("SignatureRecord");
        } catch (ParseException e) {
            throw new ServiceException("Could not get SignatureRecord XML child node of SOAP request " + relayElementId + ": " + e, e);
        }
        SignatureRecord[] sigRecs;
        try {
            sigRecs = SoapBeanConverter.fromXmlElement(SignatureRecord[].class, subElem);
        } catch (Exception e) {
            throw new ServiceException("Could not instantiate the SignatureRecord parameter of SOAP request " + relayElementId + ": " + e, e);
        }
        if (null == sigRecs)
            throw new ServiceException("Null instance created of the SignatureRecord parameter of SOAP request " + relayElementId);
        return sigRecs;
    }

}

package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.SortedSet;
import java.util.TreeSet;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Provides service methods relevant to SOAP web services:
 * <ul>
 *   <li>parsing SOAP requests</li>
 *   <li>building SOAP fault and SOAP return envelopes</li>
 *   <li>generating WSDL schemas</li>
 *   <li>generating WSDL service definitions</li>
 * </ul>
 */
public class SoapEndpoint
{
  /** Prefixes of the packages in which the request and response classes are searched. */
  private static final String[] boPackagePrefixes =
    { "welroren.secpki.bo.",
      "welroren.bo.",
      "welroren.pintan.bo.",
      "welroren.user.bo.",
      "welroren.log.bo.",
      "welroren.secmessage.bo.",
      "welroren.trustcenter.bo.",
      "welroren.mobile.bo." };

  
  /**
   * Parses the HTTP request header and the SOAP request body and
   * returns the request object.
   * 
   * @param in    Provides the HTTP request.
   * @param out   Allows writing the HTTP response object to the client.
   * @param requestUrl   Service URL written into the WSDL.
   * @param soapLogFile   SOAP debug log file; null if not logging to file.
   * @return    Parsed SecPKI or Archive request object;
   *   null if a HTTP response with WSDL has already been sent.
   * @throws IOException in case of internal IO errors.
   * @throws ServiceException in case of general errors with potentially
   *   useful detail information for the client.
   * @throws ArchiveResponseException In case of parser errors when the
   *   parsed request is an ArchiSafe request, provides the ArchiSafe
   *   response object with an error message.
   */
  public static SecPKIRequest handleHttpRequest
      (InputStream in, OutputStream out,
       String requestUrl, File soapLogFile)
    throws IOException, ServiceException, ArchiveResponseException
  {
    // Parse HTTP headers of request
    HttpRequest3 request = new HttpRequest3(in);
    if (null != soapLogFile)
      FileUtils.writeLines(soapLogFile, request.getHeaderLines().toArray(new String[0]));
    Logger.info("HTTP request URL " + request.getRequestUrl());
    // Write web service definition (WSDL)
    if (request.getRequestType() == 1)
    {
      String[] appRefs = null;
      if (StringUtils.isNotBlank(request.getHeader("SecAppServer")))
        appRefs = StringUtils.split(request.getHeader("SecAppServer"), ',');
      writeWsdlResponse(out, requestUrl, appRefs);
      return null;
    }
  
    // Read HTTP body from the HTTP request, write it to a buffer
    long bufferSize = 
           request.isChunked() ? 32
      : request.getContentLength();
    BufferOutputStream buffer = new BufferOutputStream((int) bufferSize);
    request.readBody(in, buffer, false);
    byte[] body = buffer.toByteArray();
    
    // Write the HTTP body to the log file
    if (null != soapLogFile)
      BytesFileDumper.dump(soapLogFile, buffer.getBuffer());

    String charset = request.getCharset().name();
    return parseSoapRequest(body, buffer.getLength(), charset,
        request.getBasicAuthUser(), request.getBasicAuthPassword(),
        request.getOrganisation());
  }
  
  
  /**
   * Encodes a given response as a SOAP return envelope.
   * 
   * @param res    Parsed SecPKI or Archive response object.
   * @param addHttpHeader   True to prepend an HTTP response header;
   *   false for creating just the SOAP envelope without HTTP header.
   * @return    SOAP envelope for returning the response to the client.
   * @throws ServiceException in case of general error with detail message.
   */
  protected static byte[] encodeHttpResponse(SecPKIResponse res,
      boolean addHttpHeader)
    throws ServiceException
  {
    int statusCode = res.getStatusCode();
    boolean isError = (statusCode != 0);
    boolean isAuthError = (statusCode == 104);
    // Build SOAP return envelope
    byte[] content = SoapEndpoint.encodeSoapEnvelope(res);
    // Errors are returned as SOAP fault, unless SOAP wrapping is disabled
    // or the response is an archive response
    boolean isFault = (isError || content == null)
        && RequestContext.getCurrent().getServerSettings().isSoapWrapped()
        && !(res instanceof ArchiveResponse);
    if (isFault)
    {
      XmlElement contentElem =
          SoapBeanConverter.toXmlElement(res.getClass(), res, res.getClass().getName());
      XmlElement wrapElem = new XmlElement(null,
          res.getClass().getName() + "Result");
      wrapElem.addChild(contentElem);
      content = SoapEndpoint.buildFaultEnvelope(res.getStatusCode(),
          res.getStatusMsg(), wrapElem);
    }
    if (!addHttpHeader)
      return content;

    // Add HTTP header
    int contentLength = content == null ? 0 : content.length;
    byte[] headerData = ("HTTP/1.1 "
        + (isAuthError ? "401 Authorization Required"
        : (isFault ? "500 Internal Server Error" : "200 OK"))
        + "\r\nServer: SecPKI/1.1\r\nContent-Type: text/xml;charset=utf-8\r\nContent-Length: "
        + contentLength + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8);
    // Concatenate HTTP header with SOAP envelope
    byte[] responseData = new byte[headerData.length + contentLength];
    System.arraycopy(headerData, 0, responseData, 0, headerData.length);
    if (content != null)
      System.arraycopy(content, 0, responseData, headerData.length, contentLength);
    return responseData;
  }
  

  /**
   * Encodes a given response as a SOAP envelope.
   * 
   * @param res    Parsed SecPKI or Archive response object.
   * @return    SOAP envelope for returning the response to the client.
   * @throws ServiceException in case of general error with detail message.
   */
  protected static byte[] encodeSoapEnvelope(SecPKIResponse res)
    throws ServiceException
  {
    if (res == null)
      return null;

    // Build SOAP envelope
    XmlElement rootElem = new XmlElement("soapenv", "Envelope");
    if (res instanceof ArchiveResponse)
      ((ArchiveResponse) res).declareNamespaces(rootElem);
    else
    {
      rootElem.setNamespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
      rootElem.setNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
      rootElem.setNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
      rootElem.setNamespace("", "http://vendor.example/ws/SecPKI/");
    }

    XmlElement bodyElem = new XmlElement("soapenv", "Body");
    rootElem.addChild(bodyElem);

    // Response element
    XmlElement responseElem;
    if (res instanceof ArchiveResponse)
      responseElem = ((ArchiveResponse) res).toXml();
    else
    {
      XmlElement contentElem =
          SoapBeanConverter.toXmlElement(res.getClass(), res, res.getClass().getName());
      responseElem = new XmlElement(null, res.getClass().getName() + "Result");
      responseElem.addChild(contentElem);
    }
    bodyElem.addChild(responseElem);

    // Encode the envelope as XML
    byte[] responseData;
    try
    {
      responseData = rootElem.toBytes();
    }
    catch (Exception e)
    {
      throw new ServiceException(
          "Could not encode response SOAP envelope: " + e, e);
    }
    return responseData;
  }


  /**
   * Creates a SOAP fault response for the given status code and error details.
   * 
   * @param statusCode     Status code to return to the client.
   * @param statusMsg    Information to sent to the client.
   * @param soapErrorBody    Detail information usable by the client or support
   *   personal to identify the exact problem; may be null.
   * @return    SOAP envelope for returning a SecPKI fault to the client.
   * @throws ServiceException if the envelope cannot be encoded.
   */
  public static byte[] buildFaultEnvelope(int statusCode, String statusMsg,
      XmlElement soapErrorBody)
    throws ServiceException
  {
    // Build SOAP envelope
    XmlElement rootElem = new XmlElement("soapenv", "Envelope");
    rootElem.setNamespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
    rootElem.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
    rootElem.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
    XmlElement bodyElem = new XmlElement("soapenv", "Body");
    rootElem.addChild( bodyElem);
    XmlElement faultElem = new XmlElement("soapenv", "Fault");
    bodyElem.addChild(faultElem);
    XmlElement elem = new XmlElement(null, "faultcode");
    elem.addChild(new XmlText( Integer.toString(statusCode, 10)));
    faultElem.addChild(elem);
    elem = new XmlElement(null, "faultstring");
    elem.addChild(new XmlText( statusMsg, true));
    faultElem.addChild(elem);
    if (null != soapErrorBody)
    {
      XmlElement detailElem = new XmlElement(null, "detail");
      detailElem.addChild(soapErrorBody);
      faultElem.addChild(detailElem);
    }

    // Build XML with the fault
    byte[] responseData;
    try
    {
      responseData = rootElem.toBytes();
    }
    catch (ParseException e)
    {
      throw new ServiceException(
          "Could not encode fault SOAP envelope: " + e, e);
    }
    return responseData;
  }


  /**
   * Finds a suitable ProcessDescriptor with dataprocess name and package name
   * and request and response class. Throws an exception when the data process
   * name is not qualified, no request class for the data process is found,
   * or this request class has no response class.
   * 
   * @param qualifiedName    Data process name with package name.
   * @return    Found ProcessDescriptor, containing the packageName,
   *   dispatchName, requestClass and responseClass;
   *   null if the data process is a BL.
   * @throws ServiceException with details about any parsing exception.
   */
  static ProcessDescriptor findProcessDescriptor(String qualifiedName)
    throws ServiceException
  {
    // Find short name without package name
    int pos = qualifiedName.lastIndexOf('.');
    if (pos < 0)
      throw new ServiceException("Data process name not qualified: " + qualifiedName);
    String dispatchName = qualifiedName.substring(pos + 1);
    String shortName = dispatchName;
    if (qualifiedName.substring(0, pos).endsWith("BL"))
    {
      Logger.debug(qualifiedName + " is a BL and not to be called by the client.");
      return null;
    }

    // Find corresponding request class, trying alternative short names
    // until a class is found in one of the packages
    if (shortName.startsWith("req") && shortName.length() >= 4
        && Character.isUpperCase(shortName.charAt(3)))
      shortName = shortName.substring(3);
    Class<?> reqClazz = null;
    String resClazz = null;
    TreeSet<String> triedNames = new TreeSet<String>();
    while (shortName != null && null == reqClazz && triedNames.add(shortName))
    {
      char initalChar = Character.toUpperCase(shortName.charAt(0));
      shortName = initalChar + shortName.substring(1);
      for (String pText : boPackagePrefixes)
      {
        String fqReqClazz = pText + "Req" + shortName;
        try
        {
          reqClazz = Class.forName(fqReqClazz);
          resClazz = pText + "Res" + shortName;
        }
        catch (ClassNotFoundException e)
        {
          continue;
        }
        break;
      }
      shortName = nextCandidateName(shortName);
    }
    if (null == reqClazz)
    {
      ProcessDescriptor named = findNamedRequest(qualifiedName, dispatchName);
      if (null != named)
        return named;
      throw new ServiceException("No request class found for " + qualifiedName);
    }

    // Find corresponding response class
    Class<?> resClass;
    try
    {
      resClass = Class.forName(resClazz);
    }
    catch (ClassNotFoundException e)
    {
      throw new ServiceException("Response class " +
          resClazz + " for request class " + reqClazz.getName() + " not found: " + e, e);
    }

    // Build description and return
    ProcessDescriptor descr = new ProcessDescriptor(qualifiedName, dispatchName);
    descr.setRequestClass(reqClazz);
    descr.setResponseClass(resClass);
    return descr;
  }


  /**
   * Finds the request class of a data process among the SecPKI requests of this package and of
   * welroren.secsignersigg, which are not named after their data process: the one whose request name is the data process name.
   * Its response class is the class of its error response.
   * 
   * @param qualifiedName    Data process name with package name.
   * @param dispatchName    Data process short name.
   * @return    Found ProcessDescriptor; null if no request names the data process.
   */
  private static ProcessDescriptor findNamedRequest(String qualifiedName, String dispatchName)
  {
    Iterable<String> classNames;
    try
    {
      TreeSet<String> names = DaoFactory.classesOfPackage(SoapEndpoint.class);
      names.addAll(DaoFactory.classesOfPackage(welroren.secsignersigg.RequestAuthSessionRequest.class));
      classNames = names;
    }
    catch (ReflectiveOperationException e)
    {
      Logger.error(e);
      return null;
    }
    for (String className : classNames)
    {
      try
      {
        Class<?> clazz = Class.forName(className, false, SoapEndpoint.class.getClassLoader());
        if (!SecPKIRequest.class.isAssignableFrom(clazz) || Modifier.isAbstract(clazz.getModifiers()))
          continue;
        SecPKIRequest request = (SecPKIRequest) clazz.getDeclaredConstructor().newInstance();
        if (qualifiedName.equals(request.getRequestName()))
        {
          ProcessDescriptor descr = new ProcessDescriptor(qualifiedName, dispatchName);
          descr.setRequestClass(clazz);
          descr.setResponseClass(request.getErrorResponse(0, null).getClass());
          return descr;
        }
      }
      catch (ReflectiveOperationException | LinkageError | RuntimeException e)
      {
        // a class that cannot be loaded or made is no candidate
      }
    }
    return null;
  }


  /**
   * Helper method for finding request and response class names when the data
   * process name has a prefix different from the request and response class.
   * 
   * @param shortName    Data process short name.
   * @return    Request and response class short name trial,
   *   or null if no more trials can be made.
   */
  private static String nextCandidateName(String shortName)
  {
    if (shortName.length() < 2)
      return null;
    else if (shortName.toLowerCase().startsWith("read"))
      return "Get" + shortName.substring(4);
    else if (shortName.startsWith("GetAcc"))
      return "ReadAcc" + shortName.substring(6);
    else if (shortName.toLowerCase().startsWith("stop")
        && !shortName.toLowerCase().startsWith("stopp"))
      return "Stopp" + shortName.substring(4);
    else if (shortName.startsWith("GetPin"))
      return "GetPIN" + shortName.substring(6);
    else if (shortName.startsWith("GetTan"))
      return "GetTAN" + shortName.substring(6);
    else if (shortName.startsWith("PinAuth"))
    	return "PINAuth" + shortName.substring(7);
    
    for (int i = 1; i < shortName.length(); i++)
      if (Character.isUpperCase(shortName.charAt(i)))
        return shortName.substring(i);
    return null;
  }


  /**
   * Generates the WSDL web service definition.
   * 
   * @param serviceUrl    WSDL "soap:address" value.
   * @param appRefs    Package prefixes or name parts of the data processes
   *   to describe; null for all allowed data processes.
   * @return    WSDL web service definition.
   * @throws UnsupportedEncodingException in case of WSDL character encoding error.
   * @throws IOException in case of internal IO errors.
   */
  public static UploadedFile generateWsdl(String serviceUrl, String[] appRefs)
    throws UnsupportedEncodingException, IOException
  {
    Logger.notice("Returning web service definition to client.");

    // Build XML
    String[] processNames = LicenceInfo.getEnabledOptionNames();
    LinkedList<ProcessDescriptor> operations = new LinkedList<ProcessDescriptor>();
    for (String piName : processNames)
    {
      if (!RequestContext.getCurrent().getLicence()
          .isDataProcessAllowed(piName, true, false))
        continue;

      // Only include data processes matching the requested application references
      if (appRefs != null)
      {
        boolean isAccepted = false;
        for (String ref : appRefs)
          if (ref.startsWith("welroren."))
          {
            if (piName.startsWith(ref))
            {
              isAccepted = true;
              break;
            }
          }
          else
          {
            if (piName.contains(ref))
            {
              isAccepted = true;
              break;
            }
          }

        if (!isAccepted)
          continue;
      }

      Logger.debug("WSDL describing process " + piName);
      ProcessDescriptor descr = null;
      try
      {
        descr = findProcessDescriptor(piName);
      }
      catch (ServiceException e)
      {
        Logger.error(e);
        Logger.error("WSDL for data process " + piName + " could not be generated.");
      }
      if (null != descr)
        operations.add(descr);
    }
    XmlElement rootElem = new XmlElement("wsdl", "definitions");
    rootElem.setAttribute("targetNamespace", "http://vendor.example/ws/SecPKI/");
    rootElem.setAttribute("xmlns:tns", "http://vendor.example/ws/SecPKI/");
    rootElem.setAttribute("xmlns:wsdl", "http://schemas.xmlsoap.org/wsdl/");
    rootElem.setAttribute("xmlns:soapenv", "http://schemas.xmlsoap.org/wsdl/soap/");
    rootElem.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
    rootElem.setAttribute("xmlns:wsp", "http://schemas.xmlsoap.org/ws/2004/09/policy");
    rootElem.setAttribute("xmlns:wsu",
        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");

    XmlElement serviceElem = new XmlElement("wsdl", "service");
    serviceElem.setAttribute("name", "SecPKIApi");
    XmlElement portElem = new XmlElement("wsdl", "port");
    portElem.setAttribute("name", "SecPKISoap");
    portElem.setAttribute("binding", "tns:SecPKISoapBinding");
    serviceElem.addChild(portElem);
    XmlElement addressElem = new XmlElement("soapenv", "address");
    addressElem.setAttribute("location", serviceUrl);
    portElem.addChild(addressElem);
 
    XmlElement typesElem = new XmlElement("wsdl", "types");
    rootElem.addChild(typesElem);
    XmlElement schemaElem = new XmlElement("xsd", "schema");
    TreeSet<String> includedElements = new TreeSet<String>();
    for (Iterator<ProcessDescriptor> it = operations.iterator(); it.hasNext();)
    {
      ProcessDescriptor operation = it.next();
      // Work on copies, so that a failing operation leaves the schema unchanged
      TreeSet<String> tempIncluded = (TreeSet<String>) includedElements.clone();
      XmlElement tempSchemaElem = schemaElem.clone();

      try
      {
        XmlElement initElem = new XmlElement("xsd", "element");
        initElem.setAttribute("name", operation.getElementName());
        addSchemaType(tempSchemaElem, initElem, tempIncluded);
        XmlElement initComplexElem = new XmlElement("xsd", "complexType");
        initElem.addChild(initComplexElem);
        XmlElement initAllElem = new XmlElement("xsd", "all");
        initComplexElem.addChild(initAllElem);
  
        XmlElement initTypeElem = new XmlElement("xsd", "element");
        initTypeElem.setAttribute("name", operation.getRequestClass().getName());
        initTypeElem.setAttribute("type", "tns:" + operation.getRequestTypeName());
        initTypeElem.setAttribute("minOccurs", "0");
        initTypeElem.setAttribute("maxOccurs", "1");
        initAllElem.addChild(initTypeElem);
  
        XmlElement requestElem =
            buildSchemaElement(operation.getRequestClass(),
                operation.getRequestTypeName(), tempSchemaElem, tempIncluded);
        addSchemaType(tempSchemaElem, requestElem, tempIncluded);
  
        XmlElement initResElem = new XmlElement("xsd", "element");
        initResElem.setAttribute("name", operation.getResponseClass().getName() + "Result");
        addSchemaType(tempSchemaElem, initResElem, tempIncluded);
        XmlElement initResComplexElem = new XmlElement("xsd", "complexType");
        initResElem.addChild(initResComplexElem);
        XmlElement initResAllElem = new XmlElement("xsd", "all");
        initResComplexElem.addChild(initResAllElem);
        XmlElement initResTypeElem = new XmlElement("xsd", "element");
        initResTypeElem.setAttribute("name", operation.getResponseClass().getName());
        initResTypeElem.setAttribute("type", "tns:" + operation.getResponseTypeName());
        initResTypeElem.setAttribute("minOccurs", "0");
        initResTypeElem.setAttribute("maxOccurs", "1");
        initResAllElem.addChild(initResTypeElem);
  
        XmlElement responseElem =
            buildSchemaElement(operation.getResponseClass(),
                operation.getResponseTypeName(), tempSchemaElem, tempIncluded);
        addSchemaType(tempSchemaElem, responseElem, tempIncluded);
      }
      catch (ServiceException e)
      {
        it.remove();
        Logger.error(e, "Could not generate WSDL for type " + operation.getElementName());
        continue;
      }
      includedElements = tempIncluded;
      schemaElem = tempSchemaElem;
    }
    schemaElem.setAttribute("targetNamespace", "http://vendor.example/ws/SecPKI/");
    schemaElem.setAttribute("elementFormDefault", "qualified");
    typesElem.addChild(schemaElem);
 
    XmlElement policyElem = new XmlElement("wsp", "Policy");
    policyElem.setAttribute("wsu:Id", "SecPKISoapPolicy");
    rootElem.addChild(policyElem);
    XmlElement pushElem = new XmlElement("wsp", "ExactlyOne");
    policyElem.addChild(pushElem);
    XmlElement insideElem = new XmlElement("wsp", "All");
    pushElem.addChild(insideElem);
    pushElem = new XmlElement("sp", "TransportBinding");
    insideElem.addChild(pushElem);
    insideElem.setAttribute("xmlns:sp",
        "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702");
 
    insideElem = pushElem;
    pushElem = new XmlElement("wsp", "Policy");
    insideElem.addChild(pushElem);
    XmlElement transportPolicyElem = pushElem;
    insideElem = pushElem;
    pushElem = new XmlElement("sp", "TransportToken");
    insideElem.addChild(pushElem);
    insideElem = pushElem;
    pushElem = new XmlElement("wsp", "Policy");
    insideElem.addChild(pushElem);
    insideElem = pushElem;
    pushElem = new XmlElement("sp", "HttpsToken");
    insideElem.addChild(pushElem);
    insideElem = pushElem;
    pushElem = new XmlElement("wsp", "Policy");
    insideElem.addChild(pushElem);
    insideElem = pushElem;
    pushElem = new XmlElement("sp", "RequireClientCertificate");
    insideElem.addChild(pushElem);
 
    insideElem = transportPolicyElem;
    pushElem = new XmlElement("sp", "AlgorithmSuite");
    insideElem.addChild(pushElem);
    insideElem = pushElem;
    pushElem = new XmlElement("wsp", "Policy");
    insideElem.addChild(pushElem);
    insideElem = pushElem;
    pushElem = new XmlElement("sp", "Basic256");
    insideElem.addChild(pushElem);
 
    insideElem = transportPolicyElem;
    pushElem = new XmlElement("sp", "Layout");
    insideElem.addChild(pushElem);
    insideElem = pushElem;
    pushElem = new XmlElement("wsp", "Policy");
    insideElem.addChild(pushElem);
    insideElem = pushElem;
    pushElem = new XmlElement("sp", "Strict");
    insideElem.addChild(pushElem);
 
    XmlElement bindingElem = new XmlElement("wsdl", "binding");
    bindingElem.setAttribute("name", "SecPKISoapBinding");
    bindingElem.setAttribute("type", "tns:SecPKISoapPortType");
    insideElem = new XmlElement("wsp", "Policy");
    bindingElem.addChild(insideElem);
    pushElem = new XmlElement("wsp", "PolicyReference");
    pushElem.setAttribute("URI", "#SecPKISoapPolicy");
    insideElem.addChild(pushElem);
    pushElem = new XmlElement("soapenv", "binding");
    pushElem.setAttribute("style", "document");
    pushElem.setAttribute("transport", "http://schemas.xmlsoap.org/soap/http");
    bindingElem.addChild(pushElem);
 
    for (ProcessDescriptor operation : operations)
    {
      XmlElement operationElem = new XmlElement("wsdl", "operation");
      operationElem.setAttribute("name", operation.getOperationName());
      bindingElem.addChild(operationElem);
 
      pushElem = new XmlElement("soapenv", "operation");
      pushElem.setAttribute("soapAction", operation.getElementName());
      operationElem.addChild(pushElem);
 
      insideElem = new XmlElement("wsdl", "input");
      operationElem.addChild(insideElem);
      pushElem = new XmlElement("soapenv", "body");
      pushElem.setAttribute("use", "literal");
      insideElem.addChild(pushElem);
 
      insideElem = new XmlElement("wsdl", "output");
      operationElem.addChild(insideElem);
      pushElem = new XmlElement("soapenv", "body");
      pushElem.setAttribute("use", "literal");
      insideElem.addChild(pushElem);
    }
 
    XmlElement portTypeElem = new XmlElement("wsdl", "portType");
    portTypeElem.setAttribute("name", "SecPKISoapPortType");
    for (ProcessDescriptor operation : operations)
    {
      XmlElement operationElem = new XmlElement("wsdl", "operation");
      operationElem.setAttribute("name", operation.getOperationName());
      portTypeElem.addChild(operationElem);
      pushElem = new XmlElement("wsdl", "input");
      pushElem.setAttribute("message", "tns:" + operation.getRequestTypeName());
      operationElem.addChild(pushElem);
 
      pushElem = new XmlElement("wsdl", "output");
      pushElem.setAttribute("message", "tns:" + operation.getResponseTypeName());
      operationElem.addChild(pushElem);
 
      pushElem = new XmlElement("wsdl", "message");
      pushElem.setAttribute("name", operation.getRequestTypeName());
      rootElem.addChild(pushElem);
      insideElem = pushElem;
      pushElem = new XmlElement("wsdl", "part");
      pushElem.setAttribute("element", "tns:" + operation.getElementName());
      pushElem.setAttribute("name", "parameters");
      insideElem.addChild(pushElem);
 
      pushElem = new XmlElement("wsdl", "message");
      pushElem.setAttribute("name", operation.getResponseTypeName());
      rootElem.addChild(pushElem);
      insideElem = pushElem;
      pushElem = new XmlElement("wsdl", "part");
      pushElem.setAttribute("element", "tns:" + operation.getResponseClass().getName() + "Result");
      pushElem.setAttribute("name", "parameters");
      insideElem.addChild(pushElem);
    }
    rootElem.addChild(portTypeElem);
    rootElem.addChild(bindingElem);
    rootElem.addChild(serviceElem);

    StringBuilder sb = new StringBuilder();
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
    try
    {
      sb.append(rootElem.toXmlString());
    }
    catch (ParseException e)
    {
      throw new IOException("Could not encode WSDL: " + e, e);
    }

    // Return HTTP result
    Long creation = System.currentTimeMillis();
    UploadedFile uplFile =
        new UploadedFile(sb.toString().getBytes(StandardCharsets.UTF_8), creation, "UTF-8", null, null);
    uplFile.setLabel("text/xml");
    return uplFile;
  }
  
  
  /**
   * Writes the WSDL to the HTTP client.
   * 
   * @param out   Allows writing the HTTP response object to the client.
   * @param serviceUrl    WSDL "soap:address" value.
   * @param appRefs    Package prefixes or name parts of the data processes
   *   to describe; null for all allowed data processes.
   * @throws IOException in case of internal IO errors.
   * @throws UnsupportedEncodingException in case of WSDL character encoding error.
   */
  private static void writeWsdlResponse
      (OutputStream out, String serviceUrl, String[] appRefs)
    throws IOException, UnsupportedEncodingException
  {
    UploadedFile uplWsdl = generateWsdl(serviceUrl, appRefs);
    
    byte[] wsdlAsBytes = uplWsdl.getContent();
    byte[] headerData = ("HTTP/1.1 200 OK\r\nServer: SecPKI/1.1\r\nContent-Type: text/xml;charset=utf-8\r\nContent-Length: "
        + wsdlAsBytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8);
    // Concatenate HTTP header with WSDL
    byte[] responseData = new byte[headerData.length + wsdlAsBytes.length];
    System.arraycopy(headerData, 0, responseData, 0, headerData.length);
    System.arraycopy(wsdlAsBytes, 0, responseData, headerData.length, wsdlAsBytes.length);
    out.write(responseData);
  }
  

  /**
   * Creates an XSD element for primitive data types and complex object
   * types.
   * 
   * @param soapClazz    SOAP class from which an XSD element will be generated.
   * @param schemaName    Name for the generated schema element.
   * @param rootElement    Root WSDL element.
   * @param includedTypeList    List of already used type names.
   * @return    Resulting XSD schema element.
   * @throws ServiceException with details if the recursion cannot assemble a
   *   schema to a given object graph type.
   */
  public static XmlElement buildSchemaElement(Class<?> soapClazz, String schemaName,
      XmlElement rootElement, TreeSet<String> includedTypeList)
    throws ServiceException
  {
    String soapClassName = soapClazz.getName();
    if (soapClassName.startsWith("["))
    {
      if (soapClassName.equals("[B"))
      {
        XmlElement elem = new XmlElement("xsd", "element");
        elem.setAttribute("name", schemaName);
        elem.setAttribute("minOccurs", "0");
        elem.setAttribute("maxOccurs", "1");
        elem.setAttribute("type", "xsd:base64Binary");
        return elem;
      }
 
      Class<?> elemClass;
      switch (soapClassName)
      {
        case "[S": elemClass = Short.TYPE; break;
        case "[I": elemClass = Integer.TYPE; break;
        case "[J": elemClass = Long.TYPE; break;
        case "[F": elemClass = Float.TYPE; break;
        case "[D": elemClass = Double.TYPE; break;
        case "[C": elemClass = Character.TYPE; break;
        case "[Z": elemClass = Boolean.TYPE; break;

        default:
          String elemClassName;
          if (soapClassName.startsWith("[["))
            elemClassName = soapClassName.substring(1);
          else
            elemClassName = soapClassName.substring(2, soapClassName.length() - 1);
          try
          {
            elemClass = Class.forName(elemClassName);
          }
          catch (Exception e)
          {
            throw new ServiceException(
                "Array class " + elemClassName + " not found for WSDL: " + e);
          }
      }
      return buildArrayElement(elemClass, schemaName, rootElement, includedTypeList);
    }
    else if (soapClassName.equals("java.util.Vector"))
      throw new ServiceException(
          "Vector not supported in SOAP request, because the type of the elements is unknown. Use an array instead.");
    else if (soapClassName.startsWith("java.")
        || !soapClassName.contains("."))
    {
      XmlElement initTypeElem = new XmlElement("xsd", "element");
      initTypeElem.setAttribute("name", schemaName);
      initTypeElem.setAttribute("minOccurs", "0");
      initTypeElem.setAttribute("maxOccurs", "1");
      String dataType;
      switch (soapClassName)
      {
      case "java.util.Date":
        dataType = "xsd:dateTime";
        break;
      case "java.math.BigInteger":
        dataType = "xsd:integer";
        break;
      case "java.math.BigDecimal":
        dataType = "xsd:decimal";
        break;

      case "java.lang.Byte":
      case "byte":
        dataType = "xsd:byte";
        break;

      case "java.lang.Short":
      case "short":
        dataType = "xsd:short";
        break;

      case "java.lang.Integer":
      case "int":
        dataType = "xsd:int";
        break;

      case "java.lang.Long":
      case "long":
        dataType = "xsd:long";
        break;

      case "java.lang.Float":
      case "float":
        dataType = "xsd:float";
        break;

      case "java.lang.Double":
      case "double":
        dataType = "xsd:double";
        break;

      case "java.lang.Character":
      case "char":
      case "java.lang.String":
        dataType = "xsd:string";
        break;

      case "java.lang.Boolean":
      case "boolean":
        dataType = "xsd:boolean";
        break;

      default:
        throw new ServiceException("Class " + soapClassName +
            "  ::" + schemaName + ":: cannot be represented in WSDL.");
      }
      initTypeElem.setAttribute("type", dataType);
      return initTypeElem;
    }
    else
      return buildComplexType(soapClazz, schemaName, rootElement, includedTypeList);
  }


  private static XmlElement buildArrayElement(Class<?> elemClass, String schemaName,
      XmlElement rootXsiElem, TreeSet<String> includedTypeList)
    throws ServiceException
  {
    boolean isArray = elemClass.isArray();
    boolean isPrim = elemClass.isPrimitive();
    if (isArray)
      isPrim = elemClass.getComponentType().isPrimitive();

    // Generate type of array elements
    XmlElement schemaElem = buildSchemaElement(elemClass, schemaName, rootXsiElem, includedTypeList);
    String elemType;
    if (!schemaElem.getLocalName().equals("element"))
    {
      // Schema that was returned is a complex or simple type, not an element
      addSchemaType(rootXsiElem, schemaElem, includedTypeList);
      elemType = "tns:" + schemaName;
    }
    else
      elemType = schemaElem.getAttributeValue("type");

    // Define according array type
    String prefix = "";
    String typeName = "ArrayOf";
    if (isArray && !isPrim)
    {
      typeName = "ArrayOfArrayOf";
      prefix = "ArrayOf";
    }
    XmlElement insideElem = new XmlElement("xsd", "complexType");
    insideElem.setAttribute("name", typeName + schemaName);
    addSchemaType(rootXsiElem, insideElem, includedTypeList);

    XmlElement sequenceElem = new XmlElement("xsd", "sequence");
    insideElem.addChild(sequenceElem);
    insideElem = sequenceElem;
    XmlElement objectElem = new XmlElement("xsd", "element");
    objectElem.setAttribute("name", prefix + schemaName + "Elem");
    objectElem.setAttribute("minOccurs", "0");
    objectElem.setAttribute("maxOccurs", "unbounded");
    objectElem.setAttribute("nillable", "true");
    objectElem.setAttribute("type", elemType);
    insideElem.addChild(objectElem);
  
    // Return the according element of the new type
    XmlElement initTypeElem = new XmlElement("xsd", "element");
    initTypeElem.setAttribute("name", schemaName);
    initTypeElem.setAttribute("minOccurs", "0");
    initTypeElem.setAttribute("maxOccurs", "1");
    initTypeElem.setAttribute("type", "tns:" + typeName + schemaName);
    return initTypeElem;
  }


  /**
   * Defines the structure of the type belonging to the given schemaName
   * and returns the "complexType" element of it.
   * 
   * @param schemaClazz    SOAP class from which an XSD element will be generated.
   * @param schemaName    Name for the generated schema element.
   * @param rootSchemaElement    Root WSDL element.
   * @param includedTypeList    List of already used type names.
   * @return    Resulting XSD schema element of the defined complexType.
   * @throws ServiceException with details if the recursion cannot assemble a
   *   schema to a given object graph type.
   */
  private static XmlElement buildComplexType(Class<?> schemaClazz,
      String schemaName, XmlElement rootSchemaElement, TreeSet<String> includedTypeList)
    throws ServiceException
  {
    XmlElement complexElement = new XmlElement("xsd", "complexType");
    complexElement.setAttribute("name", schemaName);
    XmlElement insideElem = new XmlElement("xsd", "all");
    complexElement.addChild( insideElem);

    String[] allowedProps = SoapBeanConverter.getAllowedPropertyNames(schemaClazz);
    for (Method method : schemaClazz.getMethods())
    {
      String methodName = method.getName();
      int startIndex = 0;
      if (methodName.startsWith("get"))
        startIndex = 3;
      else if (methodName.startsWith("is"))
        startIndex = 2;
      if (startIndex > 0) // Is a getter method
      
      {
        // Do not render a deprecated method.
        if (method.isAnnotationPresent(Deprecated.class))
          continue;
        // Do not render a method which must be hidden from SOAP.
        if (method.isAnnotationPresent(SoapHidden.class))
          continue;

        // Check that the bean property is allowed
        if (!SoapBeanConverter.isPropertyAllowed(methodName, allowedProps))
          continue;

        // Do not render a getter method that needs argument parameters
        if (0 != method.getParameterCount())
          continue;

        String propertyName = methodName.substring(startIndex);
        Class<?> retClazz = method.getReturnType(); 

        XmlElement propertyElem =
            buildSchemaElement(retClazz, propertyName, rootSchemaElement, includedTypeList);
        if (!propertyElem.getLocalName().equals("element"))
        {
          // Schema that was returned is a complex or simple type, not an element
          addSchemaType(rootSchemaElement, propertyElem, includedTypeList);
          XmlElement elemChild = new XmlElement("xsd", "element");
          elemChild.setAttribute("name", propertyName);
          elemChild.setAttribute("minOccurs", "0");
          elemChild.setAttribute("maxOccurs", "1");
          elemChild.setAttribute("type", "tns:" + propertyName);
          insideElem.addChild( elemChild);
        }
        else
          // Schema that was returned is an element
          insideElem.addChild( propertyElem);
      }
    }
    return complexElement;
  }
  
 
  /**
   * Adds the given complex type or type definition to the rootSchemaElement, unless
   * a type of the same name is already in the schema.
   * 
   * @param rootSchemaElement    Root WSDL element.
   * @param typeElement    Current type (or simple definition) of the WSDL element.
   * @param includedTypeList    List of used type names.
   * @throws ServiceException if the type element has no name.
   */
  public static void addSchemaType(XmlElement rootSchemaElement, XmlElement typeElement,
      SortedSet<String> includedTypeList)
    throws ServiceException 
  {
    String includedName = typeElement.getAttributeValue("name");
    if (null == includedName)
      throw new ServiceException("No type name given.");

    if (!includedTypeList.contains(includedName))
    {
      includedTypeList.add(includedName);
      rootSchemaElement.addChild( typeElement);
    }
  }
 
 
  /**
   * Parses the given received SOAP message and returns the parsed request
   * object.
   * 
   * @param httpBody    Body of the received HTTP request; contains the SOAP XML.
   * @param bodyLength    Number of bytes of the body to parse.
   * @param encoding    Character encoding of the body, or null if
   *   this is not known.
   * @param username    In SOAP: Maybe a combination of client name and
   *   user name, separated by colon. If present, username and password
   *   are taken from the <code>wsse:UsernameToken</code> header of the
   *   SOAP request.
   * @param password    In SOAP: Password of the user.
   * @param clientName    Name of the sender's organisation. Can be null.
   * @return    Parsed SecPKI or Archive request object.
   * @throws ServiceException in case of a request parsing error.
   * @throws ArchiveResponseException In case of parser errors when the
   *   parsed request is an ArchiSafe request, provides the ArchiSafe
   *   response object with an error message.
   */
  public static SecPKIRequest parseSoapRequest
      (byte[] httpBody, long bodyLength, String encoding,
       String username, String password, String clientName)
    throws ServiceException, ArchiveResponseException
  {
    // Parse SOAP header and body with request
    XmlElement soapHeader, soapBody;
    try
    {
      Logger.debug("Parsing the SOAP request.");
      long s = System.currentTimeMillis();
      XmlElement rootElem;
      if (encoding == null || encoding.equalsIgnoreCase("UTF-8")
          || encoding.equalsIgnoreCase("ISO-8859-1"))
        rootElem = XmlParser.parseWithLength(httpBody, bodyLength, encoding);
      else
      {
        // Non-standard encoding that requires conversion of the whole body
        String xml = StringUtils.decode(httpBody, 0, (int) bodyLength, encoding);
        rootElem = XmlParser.parseText(xml, httpBody, encoding, false);
      }
      Logger.debug("Parsing the SOAP request took " + (System.currentTimeMillis() - s) + "ms.");
      if (!rootElem.getLocalName().equalsIgnoreCase("Envelope"))
        throw new ServiceException("No 'Envelope' element in XML Body.");

      soapHeader = rootElem.getChild("Header");
      soapBody = rootElem.getChild("Body");
      if (soapBody == null)
        throw new ServiceException("No 'Body' element in 'Envelope'.");
    }
    catch (ParseException e)
    {
      throw new ServiceException("Could not parse the SOAP request: " + e, e);
    }
    
    // Get username and password from the SOAP header
    if (null != soapHeader)
    {
      XmlElement soapSecurity;
      try
      {
        soapSecurity = soapHeader.getChild("Security");
      }
      catch (ParseException e)
      {
        throw new ServiceException(
            "Could not get security header node of SOAP request: " + e, e);
      }
      if (null != soapSecurity)
      {
        // Fetch username and password from header
        XmlElement soapUsernameToken;
        try
        {
          soapUsernameToken = soapSecurity.getChild("UsernameToken");
        }
        catch (ParseException e)
        {
          throw new ServiceException(
              "Could not get usernameToken from the security header node of SOAP request: " + e, e);
        }
        if (null != soapUsernameToken)
        {
          XmlElement elem;
          try
          {
            elem = soapUsernameToken.getChild("Username");
          }
          catch (ParseException e)
          {
            throw new ServiceException(
                "Could not get the Username from the usernameToken of SOAP request: " + e, e);
          }
          if (null == elem)
            throw new ServiceException(
                "Username missing in usernameToken of SOAP request.");
          if (null != username)
            Logger.warn(
                "Overwriting the user name found in the HTTP header with the one found in the SOAP request header.");
          username = elem.getTextContent();
        }
        if (null != soapUsernameToken)
        {
          XmlElement elem;
          try
          {
            elem = soapUsernameToken.getChild("Password");
          }
          catch (ParseException e)
          {
            throw new ServiceException(
                "Could not get the Password from the usernameToken of SOAP request: " + e, e);
          }
          if (null == elem)
            throw new ServiceException("Password missing in usernameToken of SOAP request.");
          if (null != password)
            Logger.warn(
                "Overwriting the password found in the HTTP header with the one found in the SOAP request header.");
          password = elem.getTextContent();
        }
      }
    }

    // If possible, split the combination of org short name and username into the two.
    if (clientName == null && username != null)
    {
      int pos = username.indexOf(':');
      if (0 < pos && pos < username.length() - 1)
      {
        clientName = username.substring(0, pos);
        username = username.substring(pos + 1);
        Logger.info("Request's username split into org short name \""
            + clientName + "\" and username \"" + username + "\".");
      }
    }
    
    // Get first child of SOAP body
    XmlElement reqElem;
    try
    {
      reqElem = soapBody.getChild(null);
    }
    catch (ParseException e)
    {
      throw new ServiceException(
          "Could not get XML child node of SOAP request: " + e, e);
    }
    if (null == reqElem)
      throw new ServiceException("No child node found in SOAP body");
    
    // Checks whether an ArchiSafe request is received.
    String reqObjName = reqElem.getLocalName();
    boolean isArchiveSubmissionReq = reqObjName.equals("ArchiveSubmissionRequest");
    boolean isArchiveRetrievalReq = reqObjName.equals("ArchiveRetrievalRequest");
    boolean isArchiveEvidenceReq = reqObjName.equals("ArchiveEvidenceRequest");
    boolean isArchiveDeletionReq = reqObjName.equals("ArchiveDeletionRequest");
    boolean isArchiveDataReq = reqObjName.equals("ArchiveDataRequest");
    boolean isArchiveUpdateReq = reqObjName.equals("ArchiveUpdateRequest");
    boolean isArchiveListReq = reqObjName.equals("ArchiveListRequest");
    boolean isVerifyReq = reqObjName.equals("VerifyRequest");

    SecPKIRequest secPkiRequest;
    if (!isArchiveSubmissionReq && !isArchiveRetrievalReq && !isArchiveEvidenceReq
        && !isArchiveDeletionReq && !isArchiveDataReq && !isArchiveUpdateReq
        && !isArchiveListReq && !isVerifyReq)
    {
        // Get request object (child of first child)
        XmlElement reqObjElem;
        try
        {
          reqObjElem = reqElem.getChild(null);
        }
        catch (ParseException e)
        {
          throw new ServiceException("Could not get XML child node of SOAP request "
              + reqObjName + ": " + e, e);
        }
        if (null == reqObjElem)
          throw new ServiceException(
              "No request object found in SOAP request " + reqObjName);

        long s = System.currentTimeMillis();
  
        // Create request object of correct type
        String reqClass = reqObjElem.getLocalName();
        Class<?> clazz;
        try
        {
          clazz = Class.forName(reqClass, false, SoapEndpoint.class.getClassLoader());
        }
        catch (Exception e)
        {
          throw new ServiceException("Could not instantiate the request object of class "
              + reqClass + " in " + reqObjName + ": " + e, e);
        }
        if (!SecPKIRequest.class.isAssignableFrom(clazz))
          throw new ServiceException(
              "The request object needs to inherit from SecPKIRequest: " + reqClass);
        Object reqObj;
        try
        {
          reqObj = SoapBeanConverter.fromXmlElement(clazz, reqObjElem);
        }
        catch (Exception e)
        {
          throw new ServiceException("Could not instantiate the request object of class "
              + reqClass + " in " + reqObjName + ": " + e, e);
        }
        if (null == reqObj)
          throw new ServiceException(
              "Null instance created of request object in " + reqObjName);
        if (!(reqObj instanceof SecPKIRequest))
          throw new ServiceException(
              "The request object needs to inherit from SecPKIRequest: " + reqClass);
        secPkiRequest = (SecPKIRequest) reqObj;

        Logger.debug("Decoding the SecPKI request from SOAP request took " + (System.currentTimeMillis() - s) + "ms.");
    }
    else
    {
      ArchiveResponse archiveRes = null;

      String archiveNsUri = reqElem.resolveNamespaceUri(reqElem.getPrefix());
      boolean isArchive12 = "http://www.bsi.bund.de/tr-esor/api/1.2".equals(archiveNsUri);
      boolean isArchive11 = !isArchive12
          && "http://www.bsi.bund.de/tr-esor/api/1.1".equals(archiveNsUri);
      boolean isECardApi = isArchive11 == false
          && !isArchive12 && "http://www.bsi.bund.de/ecard/api/1.1".equals(archiveNsUri);
      boolean isDSS = isECardApi == false
          && isArchive11 == false && !isArchive12 && "urn:oasis:names:tc:dss:1.0:core:schema".equals(archiveNsUri);

      ArchiveRequest req;
      try
      {
        if ((isArchiveSubmissionReq || isArchiveRetrievalReq || isArchiveEvidenceReq
            || isArchiveDeletionReq || isArchiveDataReq)
            && isArchive12 == false && isArchive11 == false)
          throw new ArchiveRequestException(1, 5, "The received ArchiSafe request is " +
              "neither version 1.1 nor 1.2. It has the unsupported name space URI: " + archiveNsUri);

        if (isArchiveSubmissionReq)
          req = new ArchiveSubmissionRequest(isArchive12, reqElem);
        else if (isArchiveRetrievalReq)
          req = new ArchiveRetrievalRequest(isArchive12, reqElem);
        else if (isArchiveEvidenceReq)
          req = new ArchiveEvidenceRequest(isArchive12, reqElem);
        else if (isArchiveDeletionReq)
          req = new ArchiveDeletionRequest(isArchive12, reqElem);
        else if (isArchiveListReq)
          req = new ArchiveListRequest(reqElem);
        else if (isVerifyReq)
        {
          if (isDSS == false && isECardApi == false)
            throw new ArchiveRequestException(1, 5, "The received eCard API " +
                  "verify request has the unsupported name space URI: " + archiveNsUri);
          req = new VerifyRequest(reqElem);
        }
        else if (isArchiveDataReq)
          req = new ArchiveDataRequest(isArchive12, reqElem);
        else
          throw new ServiceException("unknown ArchiSafe request object: " + reqObjName);
      }
      catch (ArchiveRequestException e)
      {
        // The request could not be parsed, e.g. because of an unsupported
        // name space URI. Hence, create a minimal error response object
        // of the matching type.
        String requestId = null;
        String version = null;
        if (isArchiveSubmissionReq)
          archiveRes = new ArchiveSubmissionResponse(
              isArchive12, requestId, version, e.getCode(), e.getSubCode(), e.getMessage(), null, null);
        else if (isArchiveRetrievalReq)
          archiveRes = new ArchiveRetrievalResponse(
              isArchive12, requestId, version, 1, e.getSubCode(), e.getMessage(), null);
        else if (isArchiveEvidenceReq)
          archiveRes = new ArchiveEvidenceResponse(
              isArchive12, requestId, version, 1, e.getSubCode(), e.getMessage(), null);
        else if (isArchiveDeletionReq)
          archiveRes = new ArchiveDeletionResponse(
              isArchive12, requestId, version, 1, e.getSubCode(), e.getMessage(), null);
        else if (isArchiveListReq)
          archiveRes = new ArchiveListResponse(
                requestId, version, 1, e.getSubCode(), e.getMessage(), null);
        else if (isVerifyReq)
          archiveRes = new VerifyResponse(requestId, version, 1, e.getSubCode(),
                e.getMessage(), null, null);
        else
          archiveRes = new ArchiveDataResponse(
              isArchive12, requestId, version, 1, e.getSubCode(), e.getMessage(), null);

        // Throw proper exception
        throw new ArchiveResponseException("Could not parse ArchiSafe request: "
            + e.getMessage(), archiveRes, e);
      }
      secPkiRequest = req;

      // API not supported because not enabled in licence file?
      if (! RequestContext.getCurrent().getLicence().hasArchisafeInterface())
      {
        String errMsg =
            "ArchiSafe request interface TR-ESOR S.4 is not enabled in your licence file. " +
            "Please call Examplesoft for a licence upgrade.";
        throw new ArchiveResponseException(errMsg, req.createResponse(errMsg, 3));
      }
    }
    
    if (null != username && null != password)
      secPkiRequest.setApplicationPINAuthentication(username, password, clientName);

    return secPkiRequest;
  }

}

package welroren.secsignerext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SamlAttrSrvProv;
import welroren.mobile.bo.SamlRespAttrib;
import welroren.mobile.bo.SamlServiceProv;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;

/**
 * Builds signed SAML 2.0 responses for IdP-initiated log-in. Instances keep an LDAP account cache,
 * so reusing one instance saves database lookups. Nothing here ever evicts entries from that
 * cache.
 */
public class SamlResponseGenerator {

	/**
	 * Cache of LDAP accounts by their ID.
	 */
	private HashMap<Long, LdapAccount> ldapServerCache  =  new HashMap<Long, LdapAccount>();

	/**
	 * Maps status codes to the corresponding SAML 2.0 URN names.
	 */
	private static Map<Integer, String> statusCodes = new HashMap<Integer, String>();
	
	static{
		// Keys are the status numbers passed to buildResponseElement, where 0 means success. The
		// same map resolves second-level codes. Any key not listed here makes buildResponseElement
		// throw IllegalArgumentException.
		statusCodes.put(0, "urn:oasis:names:tc:SAML:2.0:status:Success");
		statusCodes.put(1, "urn:oasis:names:tc:SAML:2.0:status:Requester");
		statusCodes.put(2, "urn:oasis:names:tc:SAML:2.0:status:Responder");
		statusCodes.put(3, "urn:oasis:names:tc:SAML:2.0:status:AuthnFailed");
		statusCodes.put(4, "urn:oasis:names:tc:SAML:2.0:status:RequestDenied");
	}
	
	/**
	 * Generates a SAML response with an assertion containing the NameID and
	 * attributes and signs it.
	 * 
	 * @param nameId
	 *            May not be null.
	 * @param nameIdFormat
	 *            May be null.
	 * @param attributes
	 *            May be null.
	 * @param inResponseTo
	 *            The ID of the corresponding request. May be null.
	 * @param spUrl
	 *            The Service Provider URL, set as recipient of the subject confirmation data.
	 *            May not be null.
	 * @param idpUrl
	 *            The URL of the IdP to set as issuer in the SAML response. May not be null.
	 * @param authnContext
	 *            The value of the AuthnContextClassRef. If this is null
	 *            "urn:oasis:names:tc:SAML:2.0:ac:classes:MobileTwoFactorContract" will be used.
	 * @param audience
	 *            Optional audience to restrict the assertion to.
	 * @param signUnitId
	 *            ID of the sign unit to sign the SAML response with.
	 * @param signatureAlgorithm
	 *            Signature algorithm for the SAML message, e.g. "SHA256".
	 * @param sign
	 *            Signing flag passed to the signature data set.
	 * @param connection
	 *            Database connection.
	 * @return The XML code of the SAML response without the XML declaration.
	 */
	public static String generateSamlResponse(@NotNull String nameId, String nameIdFormat, SamlAttribute2[] attributes, String inResponseTo, @NotNull String spUrl, @NotNull String idpUrl, String authnContext, String audience, Long signUnitId, String signatureAlgorithm, boolean sign, Connection connection) throws ServiceException{
	    // The @NotNull annotations are not enforced at run time, so these checks are what actually
	    // reject null input.
	    if(null==nameId) throw new NullPointerException("NameID to assert is null in generateSAMLResponse()");
	    if(null==spUrl) throw new NullPointerException("Service Provider URL is null in generateSAMLResponse()");
	    if(null==idpUrl) throw new NullPointerException("Identity Provider URL is null in generateSAMLResponse()");
	    RequestContext requestContext = RequestContext.getCurrent();
		// not-set values in non-error responses.
		final Integer secondStatusCode = null;
        final String statusMessage = null;
	    // Status 0 with no second-level code and no message gives a Status holding a single
	    // Success StatusCode.
	    final XmlElement samlResponse = buildResponseElement(0, secondStatusCode, statusMessage, inResponseTo, spUrl, idpUrl);
	    // The literal 'Z' is only correct because the next line sets GMT. SimpleDateFormat is not
	    // thread-safe, so a fresh instance is made per call.
	    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	    // One timestamp feeds IssueInstant, NotBefore and AuthnInstant so they match. The
	    // Response's own IssueInstant is taken separately in buildResponseElement and may differ
	    // by a few milliseconds.
	    final Date nowDate = new Date();
        final String nowStr = dateFormat.format(nowDate);
        // A null prefix puts these elements in the default namespace that is declared on Assertion
        // below.
        String xPrefix = null;
        // create required ID for <Assertion> element
        SecureRandom rnd = RequestContext.getSecureRandom();
        // ID = "_" + hex(SHA-256(32 random bytes + current millis)). The 32-byte digest gives 64
        // hex characters. The leading underscore keeps the ID from starting with a digit, which
        // XML IDs do not allow.
        byte randomBytes[] = new byte[32];
        rnd.nextBytes(randomBytes);
        byte[] nowBytes = ByteArrays.fromLong( System.currentTimeMillis() );
        Sha256Digest id = new Sha256Digest();
        id.update(randomBytes);
        id.update(nowBytes);
        byte[] idBytes = id.digest();
        String assertionId = "_"+HexUtil.toHex(idBytes);
        // create an Assertion subnode for the <samlp:Response> element.
        final XmlElement assertion = new XmlElement(xPrefix, "Assertion");
        // add the <Assertion> node as a child of the <samlp:Response> top-level element.
        samlResponse.addChild(assertion);
        // set namespace and attributes of the <Assertion> element.
        assertion.setNamespace("", "urn:oasis:names:tc:SAML:2.0:assertion");
        // The signature reference below points at this same assertionId, so the two must stay in
        // step.
        assertion.setAttribute("ID", assertionId);
        assertion.setAttribute("IssueInstant", nowStr);
        assertion.setAttribute("Version", "2.0");
        // create Issuer element for the Assertion element.
        final XmlElement issuer = new XmlElement(xPrefix, "Issuer");
        final XmlText issuerText = new XmlText(idpUrl);
        issuer.addChild(issuerText);
        assertion.addChild(issuer);
	// Create the Subject element for the Assertion element.
        final XmlElement subject = new XmlElement(xPrefix, "Subject");
        assertion.addChild(subject);
    // Create the NameID element for the Subject element.
        XmlElement nameIdElement = new XmlElement(xPrefix, "NameID");
        // Format is left out entirely rather than written empty when no format is given.
        if(null != nameIdFormat)
            nameIdElement.setAttribute("Format", nameIdFormat);
        subject.addChild(nameIdElement);
        XmlText nameIdText = new XmlText(nameId);
        nameIdElement.addChild(nameIdText);
    // Create the SubjectConfirmation element.
        final String notOnOrAfterStr = dateFormat.format(new Date(nowDate.getTime()+(3600*1000)));
        XmlElement subjectConfirmation = new XmlElement(xPrefix, "SubjectConfirmation");
        subject.addChild(subjectConfirmation);
        subjectConfirmation.setAttribute("Method", "urn:oasis:names:tc:SAML:2.0:cm:bearer");
    // Create a SubjectConfirmationData element for the SubjectConfirmation element.
        XmlElement subjectConfirmationData = new XmlElement(xPrefix, "SubjectConfirmationData");
        subjectConfirmation.addChild(subjectConfirmationData);
        // InResponseTo is omitted for unsolicited responses that have no request ID.
        if(null!=inResponseTo)
            subjectConfirmationData.setAttribute("InResponseTo", inResponseTo);
        subjectConfirmationData.setAttribute("NotOnOrAfter", notOnOrAfterStr);
        // Recipient repeats spUrl, which is also the Response Destination.
        subjectConfirmationData.setAttribute("Recipient", spUrl);
	// Create the Conditions element itself and add it to the assertion.
    	final String condNotOnOrAfterStr = dateFormat.format(new Date(nowDate.getTime()+(3600*1000)));
        XmlElement conditions = new XmlElement(xPrefix, "Conditions");
        assertion.addChild(conditions);
        conditions.setAttribute("NotBefore",   nowStr);
        conditions.setAttribute("NotOnOrAfter", condNotOnOrAfterStr);
        // Create an AudienceRestriction node under the Conditions node for the audience.
        if(null != audience) {
            final XmlElement audienceRestriction = new XmlElement(xPrefix, "AudienceRestriction");
            conditions.addChild(audienceRestriction);
            // Create and append the audience URI.
            final XmlElement audienceElement = new XmlElement(xPrefix, "Audience");
            audienceRestriction.addChild(audienceElement);
            final XmlText audienceText = new XmlText(audience);
            audienceElement.addChild(audienceText);
        }
    // Create the AuthnStatement node in the assertion.
        XmlElement authnStatement = new XmlElement(xPrefix, "AuthnStatement");
        assertion.addChild(authnStatement);
        authnStatement.setAttribute("AuthnInstant", nowStr);
	// Create an AuthnContext element for the AuthnStatement in the assertion.
        XmlElement authnContextElement = new XmlElement(xPrefix, "AuthnContext");
        authnStatement.addChild(authnContextElement);
	// Create an AuthnContextClassRef element for the AuthnContext in the assertion.
        XmlElement authnContextClassRef = new XmlElement(xPrefix, "AuthnContextClassRef");
        authnContextElement.addChild(authnContextClassRef);
	    // If no AuthnContext was given the default for two-factor sessions will be used.
        XmlText authnContextClassRefText = new XmlText(null == authnContext? "urn:oasis:names:tc:SAML:2.0:ac:classes:MobileTwoFactorContract" : authnContext);
        authnContextClassRef.addChild(authnContextClassRefText);
    // Create the AttributeStatement node for the assertion.
        XmlElement attributeStatement = new XmlElement(xPrefix, "AttributeStatement");
        // AttributeStatement is always added, and stays empty when attributes is null or empty.
        assertion.addChild(attributeStatement);
        // Add the given attributes to the SAML assertion
        if(null != attributes) {
            for(SamlAttribute2 attr : attributes) {
            	Logger.debug("Adding attribute " + attr + " to the SAML response.");
                XmlElement attrNode = new XmlElement(xPrefix, "Attribute");
                attributeStatement.addChild(attrNode);
                attrNode.setAttribute("Name", attr.getName());
                String format = attr.getNameFormat();
                if(null != format)
                    attrNode.setAttribute("NameFormat", format);
                // multi-valued attributes get one AttributeValue per comma-separated value
                if(attr.isMultiValued() && attr.getValue().contains(",")) {
                	String values[] = attr.getValue().split(",");
                	for(String singleValue : values) {
	                	XmlElement newNode = new XmlElement(xPrefix, "AttributeValue");
	                    attrNode.addChild(newNode);
	                    XmlText newText = new XmlText(singleValue);
	                    newNode.addChild(newText);
                	}
                } else {
                	XmlElement newNode = new XmlElement(xPrefix, "AttributeValue");
                    attrNode.addChild(newNode);
                    XmlText newText = new XmlText(attr.getValue());
                    newNode.addChild(newText);
                }
            }
        } 
        // sign SAML response.
        try{
	        String prefix = "ds";
	    	// The XML is serialized here, so anything added to samlResponse after this line would
	    	// not be part of the signed document.
	    	SignatureDataSet sigSet = new SignatureDataSet(samlResponse.toBytes(), connection);
	    	sigSet.setSign(sign);
	    	sigSet.setSignatureAlgorithm(signatureAlgorithm);
	    	sigSet.setCanonicalization(4);
	        sigSet.setAddObjectElement(false);
	        sigSet.setNamespacePrefix(prefix);
	        // This XPath depends on the structure built above: a samlp-prefixed Response root with
	        // an unprefixed Assertion child. Changing either prefix breaks the lookup.
	        sigSet.setXPath("/samlp:Response/Assertion");
	        sigSet.setReferenceType(Integer.valueOf(1));
	        // The reference uses the Assertion's ID, so the signature covers the Assertion.
	        sigSet.setReferenceId(assertionId);
	        sigSet.setAppendToSignature(true);
	        SoftSignUnit signUnit;
            SignUnitLoader signUnitProvider = requestContext.getSignUnitLoader();
            // This check sits inside the try, so its ServiceException is wrapped again by the
            // catch below.
            if(null==signUnitId)
            	throw new ServiceException("No sign-unit has been selected to sign SAML responses for the SAML SP.");
            SoftSignUnitDao soDao = new SoftSignUnitDao(requestContext,null);
            SoftSignUnit soSuDummy = new SoftSignUnit();
            soSuDummy.setId(signUnitId);
            List<SoftSignUnit> signUnits =   soDao.findByExample(soSuDummy, connection);
            int nSignUnits = signUnits.size();
            // Exactly one sign unit must match. Zero or several raise ConfigException, which is
            // also wrapped by the catch.
            if(1!=nSignUnits)
                throw new ConfigException(2, false,"Found "+nSignUnits+" sign units having the ID "+signUnitId+".");
            signUnit = signUnits.get(0);
            ActiveSignUnit activeSignUnit = new ActiveSignUnit(signUnitProvider.loadSoftKey(signUnit));
            try {
			activeSignUnit.sign(sigSet, null, true, null);//sign!
            } finally {
            // close sign unit.
            Logger.trace("Closing the temporary sign unit "+activeSignUnit+" since the SAML response has been signed.");
            activeSignUnit.close();
            }
            // return XML text.
            byte[] sigXmlBytes = sigSet.getSignedXml();
            // The declaration must match exactly, including the CRLF; otherwise ServiceException
            // is thrown.
            return stripXmlDeclaration(sigXmlBytes);
        }catch(Exception e){
            throw new ServiceException("Could not sign the SAML 2.0 response: "+e.getMessage(),e);
        }
	}
	
	/**
	 * Creates the root <code>samlp:Response</code> element of a login response.
	 * 
	 * @param statusCode
	 *            Key of the status code in the status code map, e.g. 0 for success.
	 * @param secondLevelStatusCode
	 *            A secondary status code. May be <code>null</code> if not defined.
	 * @param statusMessage
	 *            A human readable status message. May be <code>null</code>.
	 * @param inResponseTo
	 *            Added as "InResponseTo" attribute to the XMLElement if not null.
	 * @param destination
	 *            Added as "Destination" attribute to the XMLElement.
	 * @param issuerUrl
	 *            The URL of the IdP to set in the response.
	 * @return The element to build a SAML response in.
	 */
	private static XmlElement buildResponseElement(int statusCode, Integer secondLevelStatusCode, String statusMessage, String inResponseTo, String destination, String issuerUrl){
	    Logger.debug("Creating a SAML resonse with issuer: "+issuerUrl);
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	    String nowStr = dateFormat.format(new Date());
        // create required ID for the Response element
	    SecureRandom rnd = RequestContext.getSecureRandom();
        byte randomBytes[] = new byte[32];
        rnd.nextBytes(randomBytes);
        byte[] nowBytes = ByteArrays.fromLong( System.currentTimeMillis() );
        Sha256Digest id = new Sha256Digest();
        id.update(randomBytes);
        id.update(nowBytes);
        byte[] idBytes = id.digest();
        String responseId = "_"+HexUtil.toHex(idBytes);
		// The ds namespace is declared on the root so that the ds-prefixed signature elements
		// resolve anywhere in the document.
		XmlElement samlResponse = new XmlElement("samlp", "Response");
		samlResponse.setNamespace("samlp", "urn:oasis:names:tc:SAML:2.0:protocol");
		samlResponse.setNamespace("ds", "http://www.w3.org/2000/09/xmldsig#");
		samlResponse.setAttribute("ID", responseId);
		samlResponse.setAttribute("Version", "2.0");
		samlResponse.setAttribute("IssueInstant", nowStr);
		samlResponse.setAttribute("Destination", destination);
		if(null != inResponseTo) // Add "InResponseTo" attribute to samlp:response
	        samlResponse.setAttribute("InResponseTo", inResponseTo);
        final String xPrefix = null;
		// create Issuer element for the Response element.
        final XmlElement issuer = new XmlElement(xPrefix, "Issuer");
        // The root uses the samlp prefix, so Issuer declares the assertion namespace as its own
        // default.
        issuer.setNamespace("", "urn:oasis:names:tc:SAML:2.0:assertion");
        final XmlText issuerText = new XmlText(issuerUrl);
        issuer.addChild(issuerText);
        samlResponse.addChild(issuer);
		// Add status node as last node
		
		// map status code to urn string
		final String urn = statusCodes.get(statusCode);
		
		if (null == urn)
			throw new IllegalArgumentException("SAML status code " + statusCode + " not defined.");
	    // Status is appended here, before the caller appends the Assertion. This keeps the Issuer,
	    // Status, Assertion order that the SAML schema requires.
	    final XmlElement status = new XmlElement("samlp", "Status");
		samlResponse.addChild(status);
		
		final XmlElement statusCodeElement = new XmlElement("samlp", "StatusCode");
		statusCodeElement.setAttribute("Value", urn);
		status.addChild(statusCodeElement);

		if(secondLevelStatusCode != null) {
			// map 2nd status code to urn string
			final String urn2 = statusCodes.get(secondLevelStatusCode);
			if (null == urn2)
				throw new IllegalArgumentException("SAML 2nd level status code " + secondLevelStatusCode + " not defined.");
		    // The second-level code is nested inside the first StatusCode, not placed beside it.
		    final XmlElement statusCode2 = new XmlElement("samlp", "StatusCode");
			statusCode2.setAttribute("Value", urn2);
			statusCodeElement.addChild(statusCode2);
		}	  

		if(null != statusMessage) {
		    final XmlElement statusMessageElement = new XmlElement("samlp", "StatusMessage");
		    final XmlText statusMessageText = new XmlText(statusMessage);
		    statusMessageElement.addChild(statusMessageText);
			status.addChild(statusMessageElement);
		}
		return samlResponse;
	}
	
	/**
	 * Removes the XML declaration from the top of the signed XML.
	 * 
	 * @param sigXmlBytes
	 *            The signed XML.
	 * @return The XML text without the declaration.
	 */
	private static String stripXmlDeclaration(byte[] sigXmlBytes) throws ServiceException{
	    String sigXmlString = new String(sigXmlBytes, StandardCharsets.UTF_8);
	    String xmlDec = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
	    if(!sigXmlString.startsWith(xmlDec))
	        throw new ServiceException("XML prefix not found in the generated signature: "+sigXmlString);
	    return sigXmlString.substring(xmlDec.length());// remove XML declaration from top of file
	}
	

	
	/**
	 * Generates a SAML authentication response for Identity Provider initiated log-in.
	 * 
	 * @see #generateIdpSamlResponseDetailed(String, String, String, String, Long, boolean, Boolean, Connection)
	 */
	public String[] generateIdpSamlResponse(String samlSpId, String inResponseTo, String secSignId, String identityProviderUrl, Long orgId, boolean createMFId, Connection connection) throws ServiceException, WorkflowException, SamlException{
		return generateIdpSamlResponseDetailed(samlSpId, inResponseTo, secSignId, identityProviderUrl, orgId, createMFId, null, connection);
	}
	
	/**
	 * Generates a SAML authentication response for Identity Provider initiated log-in.
	 * 
	 * @param samlSpId
	 *            Identifier of the SAML Service Provider.
	 * @param inResponseTo
	 *            ID of the related SAML request. May be null.
	 * @param secSignId
	 *            The SecSign ID of the user.
	 * @param identityProviderUrl
	 *            Not used; the issuer URL is taken from the configuration.
	 * @param orgId
	 * @param createMFId
	 * @param secondaryFlag
	 *            If this is <code>true</code> the SecSign ID is looked up via the person data
	 *            before querying the LDAP.
	 * @param connection
	 * @return The Base64-encoded SAML response, the URL to post it to and the service provider URL.
	 * @throws ServiceException
	 * @throws WorkflowException 
	 * @see #generateSamlResponse(String, String, SamlAttribute2[], String, String, String, String, String, Long, String, boolean, Connection)
	 */
	public String[] generateIdpSamlResponseDetailed(String samlSpId, String inResponseTo, String secSignId, String identityProviderUrl, Long orgId, boolean createMFId, Boolean secondaryFlag, Connection connection) throws ServiceException, WorkflowException, SamlException {
		RequestContext requestContext = RequestContext.getCurrent();
		SamlServiceProv samlSrvProv;
		try {
	        samlSrvProv   =  ServiceLocator.getInstance().getSamlServiceProvDao().findServiceProvider(samlSpId, orgId);
		} catch (Exception e) {
			throw new ServiceException("Failed to retrieve the SAML service provider from the database: " + e.getMessage(), e);
		}
		// Both null and FALSE give false.
		boolean tmpEnable = (Boolean.TRUE).equals(secondaryFlag);
		// The access check runs before any attribute value is looked up.
		SamlLoginRequest.checkServiceProviderAccess(secSignId, orgId, samlSrvProv.getId(), requestContext, connection, null);
		Long nameIdFormatID = samlSrvProv.getNameIdFormatId();
		String nameIdFormatDsc = null;
		if(null != nameIdFormatID) {
			SamlServiceProvDao nameIdDao = new SamlServiceProvDao(requestContext, null);
			nameIdFormatDsc = nameIdDao.getNameIdFormatDescription(nameIdFormatID, connection);
		}
		boolean enablePID = false;
		final String remoteSrvUrl   = samlSrvProv.getSrvProvUrl(); 
		final String authnContext   = samlSrvProv.getAuthnContext();
		final String audienceUri    = samlSrvProv.getAudienceUri();
		// The signature algorithm is fixed here and not taken from the service provider settings.
		final String sigAlgo        = "SHA256";
        // Passed to generateSamlResponse as signUnitId. A null value makes signing fail.
        final Long signUnitId = samlSrvProv.getSignUnitId();
        // Query the value for the NameID attribute.
        SamlRespAttrib tempSamlAttribute = new SamlRespAttrib();
    	tempSamlAttribute.setOrganizationId(samlSrvProv.getOrganizationId());
		tempSamlAttribute.setAttribName(samlSrvProv.getNameIdName());
    	// With ldapServerId null the NameID is read from the internal database. isSamlNameID=true
    	// makes a missing value throw instead of returning null.
    	OidcAttributeValues sNameIdString = resolveNameIdValue(tempSamlAttribute, null, samlSrvProv.getOrganizationId(), null, secSignId, enablePID, true, createMFId, tmpEnable, connection);
    	// Array values are rejected because a NameID holds a single value.
    	if(sNameIdString.isArray()){
	    	throw new WorkflowException("The LDAP lookup of the attribute '"+samlSrvProv.getNameIdName()+"' has returned an array. Only a single value is supported as NameID in the SAML response.");
    	}
        String sNameId = sNameIdString.getValue();
		// query all SAML attributes of the service provider
        SamlRespAttrib tempSamlAttribute2 = new SamlRespAttrib();
        SamlAttributeDao attribDao = new SamlAttributeDao(requestContext, null);
        List<SamlRespAttrib>  attriList;
        try {
			SamlAttrSrvProv filterAttribSrvProvie = new SamlAttrSrvProv();
			filterAttribSrvProvie.setSrvProvId(samlSrvProv.getId()); 
			SamlAttrSrvProv filterAttribSrvProv=new SamlAttrSrvProv();
			filterAttribSrvProv.setProtBindingId(Long.valueOf(1L));
			filterAttribSrvProvie.setProtBindingId(filterAttribSrvProv.getProtBindingId());
			filterAttribSrvProvie.setResultColumns(new String[] {"samlRespAttribId"});
			tempSamlAttribute2.addCondition("SamlRespAttribId", Entity.IN, filterAttribSrvProvie);
			attriList = attribDao.findByExample(tempSamlAttribute2, connection);
        } catch (Exception e) {
			throw new ServiceException("Could not query the SAML attributes to add to SAML responses for the service provider with ID "+(null==samlSrvProv?null:samlSrvProv.getId())+" from the database for IdP initiated SAML log-in: "+e.getMessage(), e);
		}
        List<SamlAttribute2> samlAttrList = new LinkedList<SamlAttribute2>();
        // query attribute values and add SAML attribute
        if(!attriList.isEmpty()){
        	LdapAccountNameDao ldapAccountNameDao = new LdapAccountNameDao(requestContext, null);
			// "die" is the default when the setting cannot be read, so a missing attribute then
			// aborts the whole response.
			String ldapAttributeNotFoundAction = "die";
			try {
				ldapAttributeNotFoundAction = ldapAccountNameDao.getAttributeNotFoundAction(orgId, connection);
			} catch (SQLException e) {
				Logger.error(e);// ignore, use default
			}
			// Handling of missing values: "die" rethrows, "empty" sends "", "none" omits the
			// attribute, and any other setting also omits it. The setting applies only to errors
			// carrying the SAML_ATTR_NOT_FOUND marker; all other WorkflowExceptions propagate.
			for(SamlRespAttrib curAttrib : attriList) {
				String attribName    = curAttrib.getName();
				String sAttribValue = curAttrib.getStaticValue();
				try {
					if(null != sAttribValue) {// static value
						sAttribValue = sAttribValue;
					} else {
						// query the value 
						OidcAttributeValues arrValue = resolveNameIdValue(curAttrib, null, orgId, null, secSignId, enablePID, false, createMFId, tmpEnable, connection);
						if(null!=arrValue && arrValue.isArray()) {
					    	throw new WorkflowException("The LDAP lookup of the attribute '"+curAttrib.getAttribName()+"' has returned an array. Only a single value is supported in a SAML response.");
						}
						sAttribValue = (null==arrValue)? null : arrValue.getValue();
					}
				} catch(WorkflowException e) {
					// This marker is the message prefix thrown by the LDAP branch of
					// resolveNameIdValue.
					if(e.getMessage().contains("SAML_ATTR_NOT_FOUND: ")){
						if("die".equals(ldapAttributeNotFoundAction)){
							throw e;// forward
						}
						// continue: translate as null value!
						Logger.warn("No value found for the attribute '"+curAttrib.getAttribName()+"' for the user: '"+secSignId+"'");
						sAttribValue = null;
					} else {
						throw e;
					}
				}
				if(null==sAttribValue) {
					if("empty".equals(ldapAttributeNotFoundAction)){
						Logger.warn("No value found for the attribute '"+curAttrib.getAttribName()+"' for the user: '"+secSignId+"'! Will send an empty string as this attribute's value according to the SecSign ID Server's settings.");
						// Empty values are sent as single-valued, without the multi-valued flag.
						SamlAttribute2 samlAttr = new SamlAttribute2(attribName, null, "");
						samlAttrList.add(samlAttr);
					}
					if("none".equals(ldapAttributeNotFoundAction)){
						Logger.warn("No value found for the attribute '"+curAttrib.getAttribName()+"' for the user: '"+secSignId+"'! Will not include this attribute in the SAML Response following the SecSign ID Server's settings.");
					}
					continue;
				}
				SamlAttribute2 samlAttr = new SamlAttribute2(attribName, null, sAttribValue, curAttrib.isMultiValued());
				samlAttrList.add(samlAttr);
        	}
        }
		// The attribute order follows the order the database query returned.
		SamlAttribute2[] attrArray = samlAttrList.toArray(new SamlAttribute2[] {});
		// create the XML representation of the SAML response.
		// The issuer is the entity ID that the metadata publishes for the service provider, not the
		// identityProviderUrl parameter.
		String xmlResponse = generateSamlResponse(sNameId, nameIdFormatDsc, attrArray, inResponseTo, samlSrvProv.getSrvProvUrl(), SamlMetadataBuilder.getEntityId(samlSrvProv), authnContext, audienceUri, signUnitId, sigAlgo, false, connection);
		// write the SAML response to a file for debugging (if set in the properties file).
		ServerSettings srvSet = requestContext.getServerSettings();
		// The debug file name contains the SecSign ID. A failed write is logged and does not stop
		// the response.
		if(srvSet.isSamlDebugEnabled()){
            String srvDbgFolderName = srvSet.getDebugDirectory() == null ? null : srvSet.getDebugDirectory().getPath();
            if(null==srvDbgFolderName) {
        		Logger.warn("Cannot write the SAML response to the debug folder since no such folder was specified in the properties file.");
            } else {
				SimpleDateFormat fmtDebug = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
				File srvSamlResp = new File(new File(srvDbgFolderName), "SAMLResponse-"+fmtDebug.format(new Date())+"-"+secSignId+".xml");
				try {
					BytesFileDumper.write(srvSamlResp, xmlResponse.getBytes(StandardCharsets.UTF_8));
				} catch (Exception e) {
					Logger.error("Could not write the SAML response to the debug directory: "+e.getMessage());
				}
			}
		}// debug write to file
		// Base64-encode the response
		String base64Response = Base64Codec.encode(xmlResponse.getBytes(StandardCharsets.UTF_8));
		// Get the URL to post the response to
		String assertionUrl = samlSrvProv.getAssertionConsumerUrl();
		// build result.
		String[] result = new String[3];
		// Callers rely on this index order: response, assertion consumer URL, service provider
		// URL.
		result[0] = base64Response;
		result[1] = assertionUrl;
		result[2] = remoteSrvUrl;
		return result;
	}

	/**
	 * Queries the value of an attribute of the user for a given SecSign ID from the database
	 * or from an external LDAP directory.
	 * 
	 * @param samlResponseAttrib
	 *            The attribute whose name is looked up. Without <code>ldapServerId</code> the
	 *            names "secSignID", "email", "firstName", "lastName", "External GUID" and "group"
	 *            are supported; otherwise the name is used as LDAP attribute name.
	 * @param srcPersDataTypeId
	 *            The person data type ID to look up in the database. May be null.
	 * @param organizationID
	 *            ID of the organization of the user.
	 * @param ldapServerId
	 *            ID of the external LDAP server to query the attribute from. If this is null
	 *            the data is queried internally.
	 * @param secSignIdentifier
	 *            The SecSign ID of the user.
	 * @param useSecSignId
	 *            If this is <code>true</code> the value is read from the LDAP account by name
	 *            and SecSign ID instead of the search result.
	 * @param isSamlNameID
	 *            If this is <code>true</code> a missing internal value causes an exception.
	 * @param secondaryFlag
	 * @param tmpEnable
	 *            If this is <code>true</code> the SecSign ID is mapped via the person data before
	 *            querying the LDAP.
	 * @param connectionArg
	 *            Database connection.
	 * @return The value of the attribute or null if no internal value exists. Multiple group
	 *         names are comma-separated.
	 * @throws WorkflowException
	 *             e.g. if the attribute cannot be queried.
	 */
	public OidcAttributeValues resolveNameIdValue(SamlRespAttrib samlResponseAttrib, Long srcPersDataTypeId, Long organizationID, Long ldapServerId, String secSignIdentifier, boolean useSecSignId, boolean isSamlNameID, boolean secondaryFlag, boolean tmpEnable, Connection connectionArg) throws WorkflowException {
		// Returns null for a missing internal value unless isSamlNameID is set, in which case it
		// throws. LDAP failures throw with the SAML_ATTR_NOT_FOUND marker.
		RequestContext requestContext = RequestContext.getCurrent();
		String nameAttribute = samlResponseAttrib.getAttribName();
		// internal database
		if(null == ldapServerId){
			// Matched case-insensitively. The identifier is returned as given, without any
			// database lookup.
			if("secSignID".equalsIgnoreCase(nameAttribute)){
				return new OidcAttributeValues(secSignIdentifier);
			}
			EmailValidator validator = new EmailValidator(requestContext);
			// Get user ID and profile.
			final SecSignID secSignID;
			final IdProfile idProfile;
			try {
				secSignID = validator.findSecSignId(secSignIdentifier, organizationID,true, connectionArg);
				idProfile = validator.getIdProfile(secSignID, connectionArg);
			} catch (MailException e) {
				throw new WorkflowException("Could not find the authenticated SecSign ID in the database for IdP initiated SAML: "+e.getMessage(), 500, e);
			}
			// Get the value for the attribute.
			String nameIdVal;
			// A person data type ID takes precedence over the attribute name.
			if(null != srcPersDataTypeId){
				SecSignIdLookup personDataDao = new SecSignIdLookup(requestContext, null);
				final ExtPersonData nameIdData;
				try {
					nameIdData = personDataDao.findExtPerson(secSignIdentifier, organizationID, srcPersDataTypeId, connectionArg);
				}catch(Exception e) {
					throw new WorkflowException("Could not get the ExtPersonData value of type "+srcPersDataTypeId
							+ " SecSign ID "+secSignIdentifier+" from the SecSign ID Server's database: "+e.getMessage(), 500, e);
				}
				nameIdVal =(null==nameIdData)? null : nameIdData.getContent();
			} else if("email".equalsIgnoreCase(nameAttribute)){
				// The e-mail is used only when the verified flag is TRUE. A null or FALSE flag
				// gives null.
				nameIdVal = (null==idProfile)? null : (idProfile.getEmailAddressVerifd()==null)? null : idProfile.getEmailAddressVerifd()?idProfile.getEmailAddress():null;
				if(null!=idProfile && null!=idProfile.getEmailAddress() && Boolean.FALSE.equals(idProfile.getEmailAddressVerifd()))
					Logger.warn("The user has an e-mail address set but it will not be included into the SAML response or OAuth token because it has not been verified yet.");
			} else if("firstName".equalsIgnoreCase(nameAttribute)){
				nameIdVal = (null==idProfile)? null : idProfile.getFirstName();
			} else if("lastName".equalsIgnoreCase(nameAttribute)){
				nameIdVal = (null==idProfile)? null : idProfile.getLastName();
			} else if("External GUID".equalsIgnoreCase(nameAttribute)){
				ExtPersonDataDao persDataDao=new ExtPersonDataDao(requestContext,null);
			    // Only the first entry is used. An empty or null list gives null.
			    List<ExtPersonData> dataList=(null==idProfile)? null : persDataDao.getByType(idProfile.getId(), 11, connectionArg);
			    if(CollectionUtil.isEmpty(dataList))
			    	nameIdVal=null;
			    else
			    	nameIdVal=dataList.get(0).getContent();
			} else if("group".equalsIgnoreCase(nameAttribute)) {
				Logger.info("Get user groups of secsign id '" + secSignIdentifier + "'");
				final List<String> foundGroups = new ArrayList<String>();

				// execute internal group query
				if (Boolean.TRUE.equals(samlResponseAttrib.getIncludeInternalGroups())) {
					final UserGroupDao userGroupDao = new UserGroupDao(requestContext, null);
					try {
						final List<UserGroup> groupList = userGroupDao.findGroups(secSignID.getUserIdId(), false, true, connectionArg);
						if(!groupList.isEmpty()) {
							for (final UserGroup curGroup : groupList) {
								foundGroups.add(curGroup.getName());
							}
						}
					} catch (SQLException | ServiceException e) {
						throw new WorkflowException("Could not get the internal usergroups of '" + secSignIdentifier + "': " +e.getMessage(), 500, e);
					}
				}

				// execute external group query
				if(Boolean.TRUE.equals(samlResponseAttrib.getIncludeExternalGroups())) {
					final ExternalDirectory directoryService = ExternalDirectory.forOrg(organizationID)
							.withDirectory(DirectoryType.LDAP, 14)
							.withDirectoryType(DirectoryType.AZUREAD);
					List<ExternalGroup> externalGroups;
					try {
						externalGroups = directoryService.getUserGroups(secSignID.getSecSignId(), null, connectionArg, false);
						for (ExternalGroup curExtGroup: externalGroups) {
							if (curExtGroup.getGenericUserGroupId().isEmpty()) {
								foundGroups.add(curExtGroup.getName());
							}
						}
					} catch (ServiceException e) {
						throw new WorkflowException("Could not get external usergroups of '" + secSignIdentifier + "': " + e.getMessage(), 500, e);
					}
				}

				// execute mapped group query
				if(Boolean.TRUE.equals(samlResponseAttrib.getIncludeMappedGroups())) {
					final ExternalDirectory directoryService = ExternalDirectory.forOrg(organizationID)
							.withDirectory(DirectoryType.LDAP, 14)
							.withDirectoryType(DirectoryType.AZUREAD);
					List<ExternalGroup> externalGroups;
					try {
						externalGroups = directoryService.getUserGroups(secSignID.getSecSignId(), null, connectionArg, false);
						for (ExternalGroup curExtGroup: externalGroups) {
							if (curExtGroup.getGenericUserGroupId().isPresent()) {
								foundGroups.add(curExtGroup.getName());
							}
						}
					} catch (ServiceException e) {
						throw new WorkflowException("Could not get mapped usergroups of '" + secSignIdentifier + "': " + e.getMessage(), 500, e);
					}
				}
				// concat group names
				final StringBuilder allGroups = new StringBuilder("");
				for (final String curGroupName : foundGroups) {
					allGroups.append(curGroupName + ",");
				}
				// remove last ,
				nameIdVal = (allGroups.length() != 0) ? allGroups.substring(0, allGroups.length() - 1) : "";
			} else {
				throw new WorkflowException("Illegal SAML nameID source attribute name '"+nameAttribute+"' for SecSign ID Server's database.", 500);
			}
			if(null == nameIdVal) {
				if(isSamlNameID){
					throw new WorkflowException("Cannot generate a SAML response for SecSign ID '"+secSignIdentifier
						+"' because the '"+nameAttribute+"', srcPersDataTypeId="+srcPersDataTypeId+" shall be used as NameID in the SAML response but no such value for this user is stored in the database of the SecSign ID Server.", 500);
				}
				Logger.warn("Cannot include the SAML response source attribute '"+nameAttribute+"', srcPersDataTypeId="+srcPersDataTypeId
						+" for SecSign ID '"+secSignIdentifier+"' since no value for this attribute is stored in the database of the SecSign ID Server for this user.");
			}
			return (null==nameIdVal)?null:new OidcAttributeValues(nameIdVal);
		}
		
		// external LDAP server
		ExtLdapDirSqlDao ldapLookup = new ExtLdapDirSqlDao(requestContext, null);
	
		String accountAttrName;
		
		// Retrieve LDAP server entry (cached).
		LdapAccount ldapAccount;
		try {
			// The cache is keyed by server ID alone, not by organization. A null account is stored
			// but fetched again on the next call, because get then returns null.
			ldapAccount = this.ldapServerCache.get(ldapServerId);
			if (null == ldapAccount) {
				ldapAccount = ldapLookup.getConnector(ldapServerId, organizationID, true, connectionArg);
				this.ldapServerCache.put(ldapServerId, ldapAccount);
			}
		}catch(SQLException | ServiceException e) {
			throw new WorkflowException("Did not find a external LDAP server having ID "
					+ldapServerId+" in the database: "+e.getMessage(), 500, e);
		}
		
		// Get account name attribute to query the LDAP for the user.
		LdapAccountNameDao ldapaccountDao = new LdapAccountNameDao(requestContext, null);
		try {
			accountAttrName = ldapaccountDao.getAccountNameAttribute(organizationID, connectionArg);
		} catch (SQLException e) {
			throw new WorkflowException("Could not query the account name attribute for '"+secSignIdentifier+"' at the LDAP at '"+ldapAccount.getHost()+"': "+e.getMessage(), 500, e);
		}
		
		if (null == accountAttrName) {
			// LDAP default account name.
            accountAttrName = "sAMAccountName";
		}
	
		// The identifier is replaced only when the person data type exists and its content is not
		// null.
		if (tmpEnable) {
			// Use the SecSign ID stored in the person data for the LDAP query if present.
			String fallbackSecIdAttr = SamlLoginRequest.ldapSecSignIdDataType;
            SecSignIdLookup personDataDao = new SecSignIdLookup(requestContext, null);
			PersonDataTypeDao personDataTypeDao = new PersonDataTypeDao(requestContext, null);
			Long personDataTypeId;
			try {
				personDataTypeId = personDataTypeDao.getIdByName(connectionArg, fallbackSecIdAttr);
			} catch (SQLException e) {
				throw new WorkflowException("Could not read the person data type '" + fallbackSecIdAttr + "': " + e.getMessage(), 500, e);
			}
			if(null != personDataTypeId) {
				try {
					ExtPersonData personData = personDataDao.findExtPerson(secSignIdentifier, organizationID, (long) personDataTypeId.intValue(), connectionArg);
					String userSecSignId = (null==personData)? null : personData.getContent();
					if(userSecSignId != null){
						secSignIdentifier = userSecSignId;
					}
				} catch (ValidationException | SQLException e) {
					throw new WorkflowException("Could not find an LDAP user for the SecSignID: "+secSignIdentifier, 500, e);
				}
			}
		}
		OidcAttributeValues arrValue;
		try {
			String attrValue;

			// get value(s) stored in ldap.
			LdapEntry ldapResult = ldapAccount.search(accountAttrName, secSignIdentifier, nameAttribute);

			attrValue = LdapAccount.joinValues((List) ldapResult.getAttributes().get(nameAttribute), nameAttribute);

			if(useSecSignId) {
	            attrValue = ldapAccount.lookupValue(nameAttribute, secSignIdentifier);
	            arrValue = new OidcAttributeValues(attrValue);
			} else {
				arrValue = new OidcAttributeValues(attrValue);
			}
		} catch (Exception e) {
			// Keep this prefix exactly as written: generateIdpSamlResponseDetailed matches it to
			// apply the not-found setting.
			throw new WorkflowException("SAML_ATTR_NOT_FOUND: Could not query the attribute '"+nameAttribute+"' at the LDAP at '"+ldapAccount.getHost()
					+"' for the user '"+secSignIdentifier+"' with the attribute name '"+accountAttrName+"': "+e.getMessage(), 500, e);
		}
		Logger.debug("The LDAP user having SecSign ID '"+secSignIdentifier+"' has '"+nameAttribute+"'='"+arrValue+"'.");
		return arrValue;
	}

}

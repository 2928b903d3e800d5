package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Country;

/**
 * Instances exist only through createClient, since the constructor is private; each instance pairs
 * fixed endpoint and HTTP basic credentials with an access token that several methods replace over
 * the session's life.
 */
final class SignMeApiSession {
    /**
     * Id of the account to which this session belongs.
     * May be null if unknown.
     */
    private final Long accountId;
    /** Time when this session was started (read only). */
    private final Date sessionStart;
    /** Time when this session's access token was granted or refreshed (thus is valid). */
    private Date lastRefreshTime;
    
    /** The sign-me access token for this session. */
    private String accessToken;
    /** The client IP address used to obtain the access token. */
    private final String clientIp;

    /** The API endpoint URL of sign-me. */
    private final String endpointUrl;
    /** The username for HTTP basic authentication to sign-me. */
    private final String username;
    /** The PIN for HTTP basic authentication to sign-me or null. */
    private final String pin;
    
    
    /**
     * Receives the token already granted by the second login step; username and pin here are the
     * HTTP basic credentials for the endpoint, not the account login, and every later sendRequest
     * call reuses them unchanged.
     */
    private SignMeApiSession(final String accessToken,
            final String clientIp,
            final String endpointUrl,
            final String username,
            final String pin,
            final Long accountId) {
        // Only the form produced by StringUtils.truncate with 7 goes into the log, together with
        // the endpoint URL.
        Logger.debug("Create new SignMeApiSession"
                + " with access token '" + StringUtils.truncate(accessToken, 7)
                + "' for api end point '" + endpointUrl + "'.");
        this.accessToken = accessToken;
        this.clientIp = clientIp;
        this.endpointUrl = endpointUrl;
        this.username = username;
        this.pin = pin;
        this.accountId = accountId;
        // Both fields start at the same instant; later refreshes assign a new Date to
        // lastRefreshTime instead of changing the shared object, so sessionStart keeps the
        // creation time.
        this.sessionStart = lastRefreshTime = new Date();
    }
    
    /**
     * Creates and initializes a session with a sign-me endpoint.
     * 
     * <p>Logs in with the HTTP basic credentials {@code endpointUser} and {@code endpointPin} and
     * then login using a sign-me account. A new access token is granted.</p>
     * @param endpointUrl the sign-me URL
     * @param endpointUser the HTTP basic user account name
     * @param endpointPin the HTTP basic PIN code associated with the {@code endpointUser} or null
     * @param username the user account name
     * @param password the user account password
     * @param role the name of the user's role under which to perform the login
     * @param accountId the id of the account to which the session belongs or null
     * @return the prepared session object
     * @throws WorkflowException when a workflow related error occured
     * @throws SignMeApiException when the remote API call failed outside the workflow
     */
    static synchronized SignMeApiSession createClient(final String endpointUrl,
            final String endpointUser,
            final String endpointPin,
            final String username,
            final String password,
            final String role,
            final Long accountId)
                    throws WorkflowException, SignMeApiException {
        // The method is static synchronized, so it locks on the class and concurrent logins
        // through it run one after another, independent of the instance locks held by the other
        // methods.
        Logger.info("Create signme client for '" + endpointUrl
                + "' using http basic auth account '" + endpointUser + "'.");
        
        // select auth token type
        final String clientIpAddress = "127.0.0.1";
        // These fixed values are sent verbatim in the first Login request; the client address
        // above is also handed to the new session, so every later security header repeats the same
        // address.
        final String authenticationTokenType = "UIDPW";
        final String requiredIfRevision = "9310";

        // The Login element receives clientIpAddress, roleName, authenticationTokenSelector and
        // requiredIfRevision in that order; the selector nests the token type and the account
        // username, both with the signme-types prefix, while the outer children carry no prefix.
        final XmlElement loginElement = new XmlElement("signme", "Login");
        
        final XmlElement clientIpElement = new XmlElement(null, "clientIpAddress");
        clientIpElement.addChild(new XmlText(clientIpAddress));
        loginElement.addChild((XmlNode) clientIpElement);
        
        final XmlElement roleElement = new XmlElement(null, "roleName");
        roleElement.addChild(new XmlText(role));
        loginElement.addChild((XmlNode) roleElement);
        
        // The selector is added to Login first and filled afterwards with the token type and the
        // username.
        final XmlElement tokenSelectorElement = new XmlElement(null, "authenticationTokenSelector");
        loginElement.addChild((XmlNode) tokenSelectorElement);
        
        final XmlElement tokenTypeElement = new XmlElement("signme-types", "authenticationTokenType");
        tokenTypeElement.addChild(new XmlText(authenticationTokenType));
        tokenSelectorElement.addChild((XmlNode) tokenTypeElement);
        
        final XmlElement usernameElement = new XmlElement("signme-types", "username");
        usernameElement.addChild(new XmlText(username, true));
        tokenSelectorElement.addChild((XmlNode) usernameElement);
        
        final XmlElement requiredIfRevisionElement = new XmlElement(null, "requiredIfRevision");
        requiredIfRevisionElement.addChild(new XmlText(requiredIfRevision));
        loginElement.addChild((XmlNode) requiredIfRevisionElement);
        
        // No session exists yet, so the static sender is called with the endpoint credentials
        // directly; it returns the SOAP Body element, and transport errors or SOAP faults arrive
        // as SignMeApiException without reaching the checks below.
        final XmlElement responseEnvelope = sendSoapRequest(loginElement, endpointUrl, endpointUser, endpointPin);
        
        final XmlElement responseElement;
        try {
            // Each lookup distinguishes two failures, getChild throwing ParseException and
            // getChild returning null; both become WorkflowException carrying the whole response
            // text, while remote faults were already raised by sendSoapRequest. The same pattern
            // repeats for every response parsed in this class.
            responseElement = responseEnvelope.getChild("LoginResponse");
        } catch(final ParseException exc) {
            throw new WorkflowException("Could not parse the LoginResponse node in sign-me's LoginResponse '"
                    + responseEnvelope + "': " + exc.getMessage(), exc);
        }
        if (null == responseElement) {
            throw new WorkflowException("LoginResponse node not found in the sign-me's LoginResponse '"
                    + responseEnvelope + "'.");
        }

        final XmlElement tokenGrantElement;
        try {
            tokenGrantElement = responseElement.getChild("accessTokenGrant");
        } catch(final ParseException exc) {
            throw new WorkflowException("Could not read the accessTokenGrant node in sign-me's LoginResponse '"
                    + responseEnvelope + "': " + exc.getMessage(), exc);
        }
        if (null == tokenGrantElement) {
            throw new WorkflowException("accessTokenGrant node not found in the sign-me's LoginResponse '"
                    + responseEnvelope + "'.");
        }
        
        final AccessTokenGrant grant;
        // AccessTokenGrant parses the grant element; the token it holds authenticates only the
        // LoginStep2 call below and is never stored in the session.
        try { grant = new AccessTokenGrant(tokenGrantElement); } catch(final ParseException exc) {
            throw new WorkflowException("Could not parse the accessTokenGrant node in sign-me's LoginResponse '"
                    + responseEnvelope + "': " + exc.getMessage(), exc);
        }
        
        final String accessToken = grant.getAccessToken();
        Logger.debug("Sign-me login returned the access token '" + StringUtils.truncate(accessToken, 7)
                + "' for step 2 which was granted " + (grant.getTokenGrantedAtMillis() - System.currentTimeMillis())
                + " ms ago and is valid for " + grant.getValidityDurationMillis() + " ms.");
        
        // get password salt
        final String authenticationData = grant.getAuthenticationData();
        // The first grant's authenticationData carries the Base64 password salt; a null result
        // from decoding is reported as an absent salt, so the second step is never attempted
        // without one.
        final byte[] passwordSalt = Base64Codec.decode(authenticationData);
        if (null == passwordSalt) {
            throw new WorkflowException("authenticationData node (password node) not found in the sign-me's accessTokenGrant '" + tokenGrantElement + "'.");
        }
        // The salt is logged in hex at debug level; neither the password nor its digest is logged.
        Logger.debug("Password salt for sign-me LoginStep2: " + HexUtil.toHex(passwordSalt));
        
        // hash password
        final XmlElement loginStep2Element = new XmlElement("signme", "LoginStep2");
        
        // LoginStep2 is authenticated with the first-step token and the same client address that
        // the Login request sent, matching the address that the security header documents as the
        // one used during login.
        final XmlElement securityHeader = createSecurityHeader(accessToken, clientIpAddress);
        loginStep2Element.addChild((XmlNode) securityHeader);
        
        // The SHA-256 digest input is the decoded salt followed by the UTF-8 bytes of the password, and
        // the order must stay salt first. Example: a 16-byte salt and the password "abc" feed 19
        // bytes into the digest. Only the Base64 form of the digest is sent, never the password
        // itself.
        final Sha256Digest mdb = new Sha256Digest();
        mdb.update(passwordSalt);
        mdb.update(password.getBytes(StandardCharsets.UTF_8));
        
        final XmlElement authenticationDataElement = new XmlElement(null, "authenticationData");
        // Whatever the password length, the SHA-256 digest is 32 bytes, so the authenticationData
        // sent here has a fixed size and is the only proof of the password in the request.
        authenticationDataElement.addChild(new XmlText(Base64Codec.encode(mdb.digest())));
        loginStep2Element.addChild((XmlNode) authenticationDataElement);
        
        // Second round trip, again through the static sender with the endpoint credentials; its
        // body must contain LoginStep2Response with a new accessTokenGrant, checked with the same
        // null and ParseException handling as the first step.
        final XmlElement loginStep2EnvelopeElement = sendSoapRequest(loginStep2Element, endpointUrl, endpointUser, endpointPin);
        
        final XmlElement loginStep2Response;
        try {
            loginStep2Response = loginStep2EnvelopeElement.getChild("LoginStep2Response");
        } catch(final ParseException exc) {
            throw new WorkflowException("Could not parse the LoginResponse node in sign-me's LoginStep2Response '"
                    + loginStep2EnvelopeElement + "': " + exc.getMessage(), exc);
        }
        if (null == loginStep2Response) {
            throw new WorkflowException("LoginResponse node not found in the sign-me's LoginStep2Response '"
                    + loginStep2EnvelopeElement + "'.");
        }

        final XmlElement loginStep2TokenGrantElement;
        try {
            loginStep2TokenGrantElement = loginStep2Response.getChild("accessTokenGrant");
        } catch(final ParseException exc) {
            throw new WorkflowException("Could not read the accessTokenGrant node in sign-me's LoginStep2Response '"
                    + loginStep2EnvelopeElement + "': " + exc.getMessage(), exc);
        }
        if (null == loginStep2TokenGrantElement) {
            throw new WorkflowException("accessTokenGrant node not found in the sign-me's LoginStep2Response '"
                    + loginStep2EnvelopeElement + "'.");
        }
        
        final AccessTokenGrant loginStep2Grant;
        try { loginStep2Grant = new AccessTokenGrant(loginStep2TokenGrantElement); } catch(final ParseException exc) {
            throw new WorkflowException("Could not parse the accessTokenGrant node in sign-me's LoginStep2Response '" + loginStep2EnvelopeElement + "': " + exc.getMessage(), exc);
        }
        
        // Only this second-step token is stored in the session; every later security header
        // carries it until refreshSession or the authorization methods replace it.
        final String loginStep2AccessToken = loginStep2Grant.getAccessToken();
        Logger.debug("Sign-me login returned the access token '" + StringUtils.truncate(loginStep2AccessToken, 7) 
        + "' which was granted " + (loginStep2Grant.getTokenGrantedAtMillis() - System.currentTimeMillis())
        + " ms ago and is valid for " + loginStep2Grant.getValidityDurationMillis() + " ms.");
        
        // endpointUser and endpointPin become the session's username and pin fields for HTTP basic
        // authentication; the account username and password passed in are not kept anywhere in the
        // session.
        return new SignMeApiSession(loginStep2AccessToken, clientIpAddress, endpointUrl, endpointUser, endpointPin, accountId);
    }
    
    /**
     * Creates the SOAP header element for the sign-me security header.
     * @param accessToken the non-null access token
     * @param clientIp the client IP address as used during login
     * @return the header element for all authenicated requests to sign-me
     */
    private static XmlElement createSecurityHeader(final String accessToken, final String clientIp) {
        Logger.debug("Create security header for access token '" + StringUtils.truncate(accessToken, 7) + "'.");

        // Every operation in this class except the first Login adds this element as its first
        // child; the element itself has no prefix while accessToken and clientIpAddress use
        // signme-types.
        final XmlElement securityHeader = new XmlElement(null, "securityHeader");
        
        final XmlElement accessTokenElement = new XmlElement("signme-types", "accessToken");
        accessTokenElement.addChild(new XmlText(accessToken));
        securityHeader.addChild((XmlNode) accessTokenElement);

        final XmlElement clientIpElement = new XmlElement("signme-types", "clientIpAddress");
        clientIpElement.addChild(new XmlText(clientIp));
        securityHeader.addChild((XmlNode) clientIpElement);
        return securityHeader;
    }
    
    /**
     * Routes an operation element through sendSoapRequest with the session's stored endpoint and
     * HTTP basic credentials; it adds nothing to the element, so the caller must already have
     * attached the security header with the current token.
     */
    private final XmlElement sendRequest(final XmlElement requestElement) throws WorkflowException, SignMeApiException {
        return sendSoapRequest(requestElement, endpointUrl, username, pin);
    }
    
    /**
     * Static so that createClient can use it before a session exists. It wraps the element in an
     * envelope, serializes it behind an XML declaration, POSTs it with optional Basic
     * authorization, parses the reply and returns the SOAP Body element after extractSoapBody has
     * turned any fault into SignMeApiException. Checked failures all leave this method as
     * SignMeApiException, never as WorkflowException.
     */
    private static XmlElement sendSoapRequest(final XmlElement requestElement,
            final String endpointUrl,
            final String username,
            final String pin) throws SignMeApiException {
        // The envelope declares the soapenv, signme and signme-types prefixes that the request
        // elements built elsewhere in this class use.
        final XmlElement soapEnvelope = new XmlElement("soapenv", "Envelope");
        soapEnvelope.setNamespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
        soapEnvelope.setNamespace("signme", "https://www.sign-me.de/api/v2");
        soapEnvelope.setNamespace("signme-types", "https://www.sign-me.de/api/v2/types");
        
        final XmlElement soapBody = new XmlElement("soapenv", "Body");
        soapEnvelope.addChild((XmlNode) soapBody);
        
        // The caller's element is attached directly under Body, so the passed element becomes part
        // of this envelope.
        soapBody.addChild((XmlNode) requestElement);
        
        final StringBuilder request = new StringBuilder();
        // The declaration names UTF-8, matching the getBytes encoding and the content type used
        // when sending below.
        request.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        try {
            // Any serialization failure, checked or not, is wrapped as SignMeApiException before
            // anything is sent.
            request.append(soapEnvelope.toXmlString());
        } catch(final Exception exc) {
            throw new SignMeApiException("Could not encode the SOAP envelope for sign-me: " + exc.getMessage(), exc);
        }
        
        final Map<String, String> headers = new HashMap<String, String>();
        // The Authorization header is added only when a PIN is configured; with a null PIN the
        // request goes out without HTTP authentication even though a username is stored. Example:
        // username api and PIN 1234 are joined as api:1234, encoded from their UTF-8 bytes and
        // sent after the word Basic.
        if (null != pin) {
            Logger.info("Adding PIN auth to a SOAP request to sign-me.");
            final String usernameAndPin = username + ":" + pin;
            final byte[] usernameAndPinBytes = usernameAndPin.getBytes(StandardCharsets.UTF_8);
            final String authHeader = "Basic " + new String(Base64Codec.encode(usernameAndPinBytes, false), StandardCharsets.UTF_8);
            headers.put("Authorization", authHeader);
        }
        headers.put("Accept", "text/xml, multipart/related");
        // SOAPAction is sent as a pair of double quotes, an empty quoted value, while Accept
        // allows both plain XML and multipart responses.
        headers.put("SOAPAction", "\"\"");
        
        // the request body is not logged since it may contain passwords and access tokens
        Logger.trace("Sending a SOAP request to sign-me at '" + endpointUrl + "'.");
        final UploadedFile response;
        // Server settings and proxy host, port and credentials come from the current
        // RequestContext, so this method relies on being called where a current context exists.
        final RequestContext requestContext = RequestContext.getCurrent();
        
        try {
            // The body is the serialized envelope as UTF-8 bytes, posted with content type
            // text/xml and charset utf-8; the remaining literal flags and the null argument are
            // passed to HttpRequest.send as they stand.
            response = HttpRequest.send(endpointUrl, "POST",  headers, request.toString().getBytes(StandardCharsets.UTF_8),
                    "text/xml; charset=utf-8", false,
                    requestContext.getServerSettings().isUseJdkUrlConnection(), requestContext.getProxyHost(),
                    requestContext.getProxyPort(), requestContext.getProxyCredentials(), null, false);
        } catch(final HttpStatusException exc) {
            
            // try to parse the body of the non 200 response to get full error details
            try { extractSoapBody(parseSoapEnvelope(exc.getResponse()), endpointUrl); }
            catch(final ParseException parseException) { Logger.error(parseException); }
            
            // Reached only when the error body held no SOAP fault or could not be parsed: when it
            // does hold a fault, extractSoapBody already threw a SignMeApiException with the
            // remote message and error id, which leaves this catch block before the generic
            // exception here.
            throw new SignMeApiException("Could not send a SOAP request to sign-me at '"
                    + endpointUrl + "': " + exc.getMessage(), exc);
        } catch(final Exception exc) {
            // Any other failure while sending is wrapped with the endpoint URL in the message.
            throw new SignMeApiException("Could not send a SOAP request to sign-me at '"
                    + endpointUrl + "': " + exc.getMessage(), exc);
        }
        final XmlElement responseEnvelopeElement;
        // The reply is parsed with the charset the HTTP response reports; any exception here,
        // checked or not, becomes SignMeApiException.
        try { responseEnvelopeElement = parseSoapEnvelope(response); } catch(final Exception exc) {
            throw new SignMeApiException("Could not parse the SOAP response envelope from sign-me at '"
                    + endpointUrl + "': " + exc.getMessage(), exc);
        }
        
        Logger.trace("sign-me's SOAP response:\n" + responseEnvelopeElement);
        
        try {
            // The returned element is the Body itself, not its child, so callers look up their
            // expected response element by name. The body must hold exactly one child: an empty
            // body or one with two elements raises ParseException, which is rewrapped as
            // SignMeApiException below.
            final XmlElement response1 = extractSoapBody(responseEnvelopeElement, endpointUrl);
            if (1 != response1.getChildren().size()) {
                throw new ParseException("The SOAP body from sign-me does not contain exactly ony child: "
                        + response1, 0);
            }
            return response1;
        } catch(final ParseException exc) {
            throw new SignMeApiException("Could not parse the SOAP response body from sign-me at '"
                    + endpointUrl + "': " + exc.getMessage(), exc);
        }
    }
    
    /**
     * Parses the SOAP response envelope element from an HTTP response.
     * 
     * @param response the HTTP response
     * @return the parsed SOAP response envelope of the sign-me endpoint
     * @throws ParseException when parsing failed
     */
    private static XmlElement parseSoapEnvelope(final UploadedFile response) throws ParseException {
        // Serves both successful replies and the bodies of HTTP error responses, reading the raw
        // content with the charset taken from the response.
        return XmlParser.parseChecked(response.getContent(), response.getCharset(), true);
    }
    
    /**
     * Returns the Body element of a parsed envelope when it holds no Fault; otherwise it always
     * throws, SignMeApiException for a fault and ParseException for a null envelope or an absent
     * Body. Children are looked up by unprefixed names such as Body and Fault.
     */
    private static XmlElement extractSoapBody(final XmlElement responseEnvelopeElement, final String endpointUrl) throws ParseException, SignMeApiException {
        if (null == responseEnvelopeElement) {
            throw new ParseException("SOAP response envelope from sign-me at '" + endpointUrl + "' is null.", 0);
        }
        final XmlElement soapBody = responseEnvelopeElement.getChild("Body");
        if (null == soapBody) {
            throw new ParseException("Did not find the body node in the SOAP response envelope from sign-me at '"
                    + endpointUrl + "'.", 0);
        }
        
        final XmlElement faultElement = soapBody.getChild("Fault");
        if (null == faultElement) {
            // no fault but return success response such as LoginResponse
            return soapBody;
        }
        
        // Collects whichever of faultcode, faultstring and detail exist into one log text.
        // Example: faultcode soap:Server and faultstring Invalid token with no detail give
        // "faultcode: soap:Server, faultstring: Invalid token"; without a faultcode the text
        // starts with the comma.
        final StringBuilder faultDescription = new StringBuilder();
        
        final XmlElement fault_faultcodeElement = faultElement.getChild("faultcode");
        if (null != fault_faultcodeElement) {
            faultDescription.append("faultcode: ");
            faultDescription.append(fault_faultcodeElement.getText());
            fault_faultcodeElement.getText();
        }
        
        String faultString = null;
        final XmlElement fault_faultstringElement = faultElement.getChild("faultstring");
        if (null != fault_faultstringElement) {
            faultDescription.append(", faultstring: ");
            faultDescription.append(fault_faultstringElement.getText());
            faultString = fault_faultstringElement.getText();
        }
        
        // The SignMeException element inside detail is optional; detailedErrorId and errorMessage
        // stay null unless that element and the respective child exist.
        String errorMessage = null;
        String detailedErrorId = null;
        final XmlElement fault_detailElement = faultElement.getChild("detail");
        if (null != fault_detailElement) {
            faultDescription.append(", detail: ");
            faultDescription.append(fault_detailElement);
            
            final XmlElement detail_signMeExceptionElement = fault_detailElement.getChild("SignMeException");
            if (null != detail_signMeExceptionElement) {
                final XmlElement detail_detailedErrorIdElement = detail_signMeExceptionElement.getChild("detailedErrorId");
                if (null != detail_detailedErrorIdElement) {
                    detailedErrorId = detail_detailedErrorIdElement.getText();
                }
                final XmlElement detail_errorMessageElement = detail_signMeExceptionElement.getChild("errorMessage");
                if (null != detail_errorMessageElement) {
                    errorMessage = detail_errorMessageElement.getText();
                }
            }
        }
        
        // With a detailedErrorId the exception carries that id and prefers errorMessage, falling
        // back to faultstring, which may itself be null; without an id the whole fault description
        // is wrapped under a fixed generic error id, so the thrown exception carries an id in both
        // branches.
        if (null != detailedErrorId) {
            // error has been parsed successfully
            Logger.warn("Received a SOAP fault with detailedErrorId " + detailedErrorId
                    + " from sign-me at '" + endpointUrl + "': " + faultDescription);
            throw new SignMeApiException(null != errorMessage ? errorMessage : faultString, detailedErrorId);
        } else {
            // produce generic errors for E001 Workflow
            throw new SignMeApiException("Received a SOAP fault from sign-me at '" + endpointUrl
                    + "': " + faultDescription, "E001.000.02/040002");
        }
    }
    
    /**
     * Returns false when the session has no token or its last refresh lies more than ten minutes
     * back; otherwise returns true, first renewing the token through RefreshLogin when
     * forceRefresh is set. A false result means no request was sent and nothing changed.
     */
    final synchronized boolean refreshSession(final boolean forceRefresh) throws WorkflowException, SignMeApiException {
        if (lastRefreshTime == null || accessToken == null) {
            return false;
        }
        
        // Stale only when strictly more than 600000 ms have passed. Example: last refresh at t, a
        // call at t plus 599999 ms or exactly 600000 ms keeps the session, while t plus 600001 ms
        // rejects it. The clock starts at creation and restarts at each refresh or authorization
        // step.
        if (lastRefreshTime.getTime() + 10L /*minutes*/ * 60000L /*millis*/ < System.currentTimeMillis()) {
            Logger.debug("Sign-me API session is older than ten minutes and cannot be used any more. (last refresh time=" + lastRefreshTime + ")");
            return false;
            
        } else if (forceRefresh) {
            Logger.debug("Sign-me API session is not older than ten minutes and can be refreshed. (last refresh time=" + lastRefreshTime + ")");
            
            // RefreshLogin carries nothing but the security header with the current token and the
            // login address.
            final XmlElement refreshLoginElement = new XmlElement("signme", "RefreshLogin");
            final XmlElement securityHeader = createSecurityHeader(accessToken, clientIp);
            refreshLoginElement.addChild((XmlNode) securityHeader);
            
            // A failure in this call or in the parsing below propagates before the assignments at
            // the end, so accessToken and lastRefreshTime keep their old values when a refresh
            // fails.
            final XmlElement refreshLoginResponse = sendRequest(refreshLoginElement);
            
            final XmlElement responseElement;
            try {
                responseElement = refreshLoginResponse.getChild("RefreshLoginResponse");
            } catch(final ParseException exc) {
                throw new WorkflowException("Could not parse the RefreshLoginResponse node in sign-me's RefreshLoginResponse '"
                        + refreshLoginResponse + "': " + exc.getMessage(), exc);
            }
            if (null == responseElement) {
                throw new WorkflowException("RefreshLoginResponse node not found in the sign-me's RefreshLoginResponse '"
                        + refreshLoginResponse + "'.");
            }

            final XmlElement tokenGrantElement;
            try {
                tokenGrantElement = responseElement.getChild("accessTokenGrant");
            } catch(final ParseException exc) {
                throw new WorkflowException("Could not read the accessTokenGrant node in sign-me's RefreshLoginResponse '"
                        + refreshLoginResponse + "': " + exc.getMessage(), exc);
            }
            if (null == tokenGrantElement) {
                throw new WorkflowException("accessTokenGrant node not found in the sign-me's RefreshLoginResponse '"
                        + refreshLoginResponse + "'.");
            }
            
            final AccessTokenGrant grant;
            try {
                grant = new AccessTokenGrant(tokenGrantElement);
            } catch(final ParseException exc) {
                throw new WorkflowException("Could not parse the accessTokenGrant node in sign-me's RefreshLoginResponse '"
                        + refreshLoginResponse + "': " + exc.getMessage(), exc);
            }

            // The new token replaces the old one and the ten-minute clock restarts only after the
            // grant parsed completely.
            this.accessToken = grant.getAccessToken();
            lastRefreshTime = new Date();
            Logger.debug("Sign-me refresh-login returned the access token '" + StringUtils.truncate(accessToken, 7)
            + "' which was granted " + (grant.getTokenGrantedAtMillis() - System.currentTimeMillis())
            + " ms ago and is valid for " + grant.getValidityDurationMillis() + " ms.");
        } else {
            // Without forceRefresh a session inside the window is reported usable without any
            // remote call.
            Logger.debug("Sign-me API session is not older than ten minutes and can still be used. (last refresh time=" + lastRefreshTime + ")");
        }
        return true;
    }
    
    /**
     * Gets the id of the account to which this session belongs.
     * @return the account id or null
     */
    final Long getAccountId() { return accountId; }
    
    /**
     * Builds one CreateSignatureProcess request for all documents and returns the parsed process.
     * Child order is security header, signatureType, the optional signer username, signer identity
     * id and token id, one itemsToBeProcessed per document, redirect URLs and suppressFinalDialog.
     * The documents list must be non-null; an empty list produces no items.
     */
    final synchronized SignatureProcess createSignatureProcess(final String username, final String signerIdentityId, final String tokenId, final List<HashEntry> documents, final SignatureCallbacks callbacks) throws WorkflowException, SignMeApiException {
        final LinkedList<XmlElement> documentItems = buildDocumentItems(documents);
        // The whole process uses the first non-empty signature type in list order, and later
        // documents with other types do not change it. Example: types null, empty, X, Y give X.
        // When no document has one, signatureType stays null.
        final String signatureType = documents.stream()
                .map(HashEntry::getSignatureType)
                .filter(StringUtils::isNotEmpty)
                .findFirst().orElse(null);
        
        final XmlElement createElement = new XmlElement("signme", "CreateSignatureProcess");
        
        final XmlElement securityHeader = createSecurityHeader(accessToken, clientIp);
        createElement.addChild((XmlNode) securityHeader);
        
        final XmlElement signatureTypeElement = new XmlElement(null, "signatureType");
        signatureTypeElement.addChild(new XmlText(signatureType));
        createElement.addChild((XmlNode) signatureTypeElement);
        
        if (null != username) {
            final XmlElement signerUsernameElement = new XmlElement(null, "signerUsername");
            signerUsernameElement.addChild(new XmlText(username, true));
            createElement.addChild((XmlNode) signerUsernameElement);
        }
        if (null != signerIdentityId) {
            final XmlElement signerIdentityIdElement = new XmlElement(null, "signerIdentityId");
            signerIdentityIdElement.addChild(new XmlText(signerIdentityId));
            createElement.addChild((XmlNode) signerIdentityIdElement);
        }
        if (null != tokenId) {
            final XmlElement tokenIdElement = new XmlElement(null, "tokenId");
            tokenIdElement.addChild(new XmlText(tokenId));
            createElement.addChild((XmlNode) tokenIdElement);
        }
        
        for(final XmlElement documentItem : documentItems) { createElement.addChild((XmlNode) documentItem); }
        
        // Redirect targets come from the callbacks, with the account's default URL filling any
        // gaps as createRedirectUrls resolves them.
        createElement.addChild((XmlNode) createRedirectUrls(callbacks, getAccountId()));
        
        // Always true here, written as the text true.
        final boolean suppressFinalDialog = true;
        final XmlElement suppressFinalDialogElement = new XmlElement(null, "suppressFinalDialog");
        suppressFinalDialogElement.addChild(new XmlText(Boolean.valueOf(suppressFinalDialog).toString()));
        createElement.addChild((XmlNode) suppressFinalDialogElement);
        
        final XmlElement createResponse = sendRequest(createElement);
        final XmlElement signatureProcessResponse;
        try {
            signatureProcessResponse = createResponse.getChild("CreateSignatureProcessResponse");
        } catch(final ParseException exc) {
            throw new WorkflowException("Could not parse the CreateSignatureProcessResponse node in sign-me's CreateSignatureProcessResponse '"
                    + createResponse + "': " + exc.getMessage(), exc);
        }
        if (null == signatureProcessResponse) {
            throw new WorkflowException("GetSignerStatusResponse node not found in the sign-me's CreateSignatureProcessResponse '"
                    + createResponse + "'.");
        }
        
        final XmlElement signatureProcessElement;
        try {
            signatureProcessElement = signatureProcessResponse.getChild("signatureProcess");
        } catch(final ParseException exc) {
            throw new WorkflowException("Could not read the signatureProcess node in sign-me's CreateSignatureProcessResponse '"
                    + createResponse + "': " + exc.getMessage(), exc);
        }
        if (null == signatureProcessElement) {
            throw new WorkflowException("signatureProcess node not found in the sign-me's CreateSignatureProcessResponse '"
                    + createResponse + "'.");
        }

        try {
            // The process is labelled with the username when given, otherwise with the signer
            // identity id, which is null when neither was supplied.
            return new SignatureProcess(signatureProcessElement, username != null ? username : signerIdentityId);
        } catch(final ParseException exc) {
            throw new WorkflowException("Could not parse the signatureProcess node in sign-me's CreateSignatureProcessResponse '"
                    + createResponse + "': " + exc.getMessage(), exc);
        }
    }
    
    /**
     * Builds the list of items to be processed by sign-me.
     * @param documents the documents plus meta data to be signed
     * @return the list of item elements to be processed
     */
    private final LinkedList<XmlElement> buildDocumentItems(final List<HashEntry> documents) {
        // The document name mode is read per account from the signature configuration service; on
        // ServiceException or RestException it is logged and STANDARD applies, while other
        // exceptions propagate.
        DocumentNameType privacyMode;
        try {
            privacyMode = ServiceLocator.getInstance().getSignatureConfigService().getDocumentNameType(getAccountId());
        } catch(ServiceException | RestException exc) {
            Logger.error(exc);
            privacyMode = DocumentNameType.STANDARD;
        }
        // Only MASKED and ANONYMIZED change names; every other mode, STANDARD included, keeps the
        // sanitized name and only shortens it when longer than 80 characters. The branches below
        // are exclusive, so masked or anonymized names are never shortened.
        final boolean isMaskNames = privacyMode == DocumentNameType.MASKED,
                isAnonymizeNames = privacyMode == DocumentNameType.ANONYMIZED;
        
        int documentNumber = 0;
        final LinkedList<XmlElement> documentItems = new LinkedList<>();
        for(final HashEntry document : documents) {
            // get file name and content of the document
            final String filename = document.getName();
            final byte[] content = document.getDocumentBytes();
            String itemName;
            // A null or empty name gets the fixed placeholder document.ext, which then passes
            // through the same masking, anonymizing or length rules.
            if (StringUtils.isEmpty(filename)) {
                itemName = "document.ext";
            } else {
                // In the name part returned by FileUtils.getFileName, each of the characters ! ? =
                // : + , ; & % $ is replaced by an underscore. Example: a:b?c.pdf becomes
                // a_b_c.pdf.
                itemName = FileUtils.getFileName(filename).replaceAll("([!?=:+,;&%$])", "_");
            }
            if (isMaskNames) {
                itemName = StringUtils.mask(itemName, 7, true, '*', 6);
            } else if (isAnonymizeNames) {
                // Anonymized names use the 1-based position in the list plus the extension of the
                // sanitized name. Example: the third document, documentNumber 2, becomes
                // document-3 followed by that extension.
                itemName = "document-" + (documentNumber + 1) + FileUtils.getExtension(itemName);
            } else if (itemName.length() > 80) {
            	// shorten long names
            	final String extension = FileUtils.getExtension(itemName);
            	final String name = FileUtils.getBaseName(itemName);
            	// The base name is cut to 79 minus the extension length and the extension
            	// appended, giving exactly 79 characters. Example: a 100-character name whose
            	// extension has 4 characters keeps 75 base characters plus those 4.
            	itemName = name.substring(0, 79 - extension.length()) + extension;
            }
            
            // add item to request
            final XmlElement documentItem = new XmlElement(null, "itemsToBeProcessed");
            {
                // add item name
                final XmlElement name = new XmlElement("signme-types", "name");
                name.addChild(new XmlText(itemName, true));
                documentItem.addChild((XmlNode) name);
                
                // add document content
                final XmlElement contentElement = new XmlElement("signme-types", "content");
                // The full document bytes are embedded inline as Base64, so the request grows by
                // roughly a third over the summed document sizes and is built completely in memory
                // before sending.
                contentElement.addChild(new XmlText(Base64Codec.encode(content)));
                documentItem.addChild((XmlNode) contentElement);
            }
            
            documentItems.add(documentItem);
            // The counter advances for every document in every mode, so anonymized numbers match
            // list positions.
            ++documentNumber;
        }
        return documentItems;
    }
    
    /**
     * Fetches one signature process by id; the three flags are sent as the strings true or false
     * to choose whether content, verification report and signer identity come back. The result
     * carries no username, unlike the one from createSignatureProcess.
     */
    final synchronized SignatureProcess getSignatureProcess(final String signatureProcessId,
            final boolean isGetContent,
            final boolean isGetVerificationProcess,
            final boolean isGetSignerIdentity) throws WorkflowException, SignMeApiException {
        Logger.info("Get signature creation process '" + signatureProcessId
                + "' with content=" +  isGetContent + ", verificationprocess=" + isGetVerificationProcess
                + ", signeridentity=" + isGetSignerIdentity + ".");
        
        final XmlElement getElement = new XmlElement("signme", "GetSignatureProcess");        
        final XmlElement securityHeader = createSecurityHeader(accessToken, clientIp);
        getElement.addChild((XmlNode) securityHeader);
        final XmlElement idElement = new XmlElement(null, "signatureProcessId");
        idElement.addChild(new XmlText(signatureProcessId));
        getElement.addChild((XmlNode) idElement);
        
        final XmlElement isGetContentElement = new XmlElement(null, "getContentOrSignedContent");
        isGetContentElement.addChild(new XmlText(String.valueOf(isGetContent)));
        getElement.addChild((XmlNode) isGetContentElement);
        final XmlElement isGetVerificationProcessElement = new XmlElement(null, "getVerificationReport");
        isGetVerificationProcessElement.addChild(new XmlText(String.valueOf(isGetVerificationProcess)));
        getElement.addChild((XmlNode) isGetVerificationProcessElement);
        final XmlElement isGetSignerIdentityElement = new XmlElement(null, "getSignerIdentity");
        isGetSignerIdentityElement.addChild(new XmlText(String.valueOf(isGetSignerIdentity)));
        getElement.addChild((XmlNode) isGetSignerIdentityElement);
        
        final XmlElement getResponse = sendRequest(getElement);
        
        final XmlElement responseElement;
        try {
            responseElement = getResponse.getChild("GetSignatureProcessResponse");
        } catch(final ParseException exc) {
            throw new WorkflowException("Could not parse the GetSignatureProcessResponse node in sign-me's GetSignatureProcessResponse '"
                    + getResponse + "': " + exc.getMessage(), exc);
        }
        if (null == responseElement) {
            throw new WorkflowException("GetSignerStatusResponse node not found in the sign-me's GetSignatureProcessResponse '"
                    + getResponse + "'.");
        }
        
        final XmlElement signatureProcessElement;
        try {
            signatureProcessElement = responseElement.getChild("signatureProcess");
        } catch(final ParseException exc) {
            throw new WorkflowException("Could not read the signatureProcess node in sign-me's GetSignatureProcessResponse '"
                    + getResponse + "': " + exc.getMessage(), exc);
        }
        if (null == signatureProcessElement) {
            throw new WorkflowException("signatureProcess node not found in the sign-me's GetSignatureProcessResponse '"
                    + getResponse + "'.");
        }
        
        try {
            return new SignatureProcess(signatureProcessElement, null);
        } catch(final ParseException exc) {
            throw new WorkflowException("Could not parse the signatureProcess node in sign-me's GetSignatureProcessResponse '"
                    + getResponse + "': " + exc.getMessage(), exc);
        }
    }
    
    /**
     * Sends CancelSignatureProcess and only checks that the response element is present; nothing
     * is returned, and remote faults surface as SignMeApiException from sendSoapRequest.
     */
    final synchronized void cancelSignatureProcess(final String signatureProcessId)
            throws WorkflowException, SignMeApiException {
        Logger.info("Cancel signature creation process '" + signatureProcessId + "'.");
        
        final XmlElement cancelElement = new XmlElement("signme", "CancelSignatureProcess");        
        final XmlElement securityHeader = createSecurityHeader(accessToken, clientIp);
        cancelElement.addChild((XmlNode) securityHeader);
        final XmlElement idElement = new XmlElement(null, "signatureProcessId");
        idElement.addChild(new XmlText(signatureProcessId));
        cancelElement.addChild((XmlNode) idElement);
        
        final XmlElement cancelResponse = sendRequest(cancelElement);
        
        final XmlElement responseElement;
        try {
            responseElement = cancelResponse.getChild("CancelSignatureProcessResponse");
        } catch(final ParseException exc) {
            throw new WorkflowException("Could not parse the CancelSignatureProcessResponse node in sign-me's CancelSignatureProcessResponse '"
                    + cancelResponse + "': " + exc.getMessage(), exc);
        }
        if (null == responseElement) {
            throw new WorkflowException("CancelSignatureProcessResponse node not found in the sign-me's CancelSignatureProcessResponse '"
                    + cancelResponse + "'.");
        }
    }
    
    /**
     * First half of a challenge-response authorization for a process. It asks for a grant with the
     * SIDTK token type for the given username and role, stores the granted token in the session
     * and returns the decoded challenge; the caller derives the response and passes it to
     * authorizeProcessStep2 on the same session, whose request then carries the token stored here.
     */
    final synchronized byte[] authorizeProcess(final String username,
            final String role,
            final String processId)
                    throws WorkflowException, SignMeApiException {
        
        final XmlElement authorizeProcessElement = new XmlElement("signme", "AuthorizeProcess");
        final XmlElement securityHeader = createSecurityHeader(accessToken, clientIp);
        authorizeProcessElement.addChild((XmlNode) securityHeader);
        
        // select role
        final XmlElement roleNameElement = new XmlElement(null, "roleName");
        roleNameElement.addChild(new XmlText(role));
        authorizeProcessElement.addChild((XmlNode) roleNameElement);
        
        // select auth token type
        final XmlElement authenticationTokenSelectorElement = new XmlElement(null, "authenticationTokenSelector");
        authorizeProcessElement.addChild((XmlNode) authenticationTokenSelectorElement);
        
        // select type
        final String authenticationTokenType = "SIDTK";
        final XmlElement authenticationTokenTypeElement = new XmlElement("signme-types", "authenticationTokenType");
        authenticationTokenTypeElement.addChild(new XmlText(authenticationTokenType));
        authenticationTokenSelectorElement.addChild((XmlNode) authenticationTokenTypeElement);
        
        // add username for hash token
        final XmlElement usernameElement = new XmlElement("signme-types", "username");
        usernameElement.addChild(new XmlText(username));
        authenticationTokenSelectorElement.addChild((XmlNode) usernameElement);
        
        // add processId
        final XmlElement processIdElement = new XmlElement(null, "processId");
        processIdElement.addChild(new XmlText(processId));
        authorizeProcessElement.addChild((XmlNode) processIdElement);
        
        // Like every later request, this one is authenticated with the session's current token,
        // which the grant below then replaces.
        final XmlElement authorizeProcessResponse = sendRequest(authorizeProcessElement);
        
        final XmlElement responseElement;
        try {
            responseElement = authorizeProcessResponse.getChild("AuthorizeProcessResponse");
        } catch(final ParseException exc) {
            throw new WorkflowException("Could not parse the AuthorizeProcessResponse node in sign-me's AuthorizeProcessResponse '"
                    + authorizeProcessResponse + "': " + exc.getMessage(), exc);
        }
        if (null == responseElement) {
            throw new WorkflowException("AuthorizeProcessResponse node not found in the sign-me's AuthorizeProcessResponse '"
                    + authorizeProcessResponse + "'.");
        }

        final XmlElement tokenGrantElement;
        try {
            tokenGrantElement = responseElement.getChild("accessTokenGrant");
        } catch(final ParseException exc) {
            throw new WorkflowException("Could not read the accessTokenGrant node in sign-me's AuthorizeProcessResponse '"
                    + responseElement + "': " + exc.getMessage(), exc);
        }
        if (null == tokenGrantElement) {
            throw new WorkflowException("accessTokenGrant node not found in the sign-me's AuthorizeProcessResponse '"
                    + responseElement + "'.");
        }
        
        final AccessTokenGrant grant;
        try {
            grant = new AccessTokenGrant(tokenGrantElement);
        } catch(final ParseException exc) {
            throw new WorkflowException("Could not parse the accessTokenGrant node in sign-me's AuthorizeProcessResponse '"
                    + responseElement + "': " + exc.getMessage(), exc);
        }
        
        // The token and refresh time are replaced before the challenge is checked, so a grant
        // without usable authenticationData still leaves the new token in the session when the
        // WorkflowException below is thrown.
        accessToken = grant.getAccessToken();
        lastRefreshTime = new Date();
        Logger.debug("Sign-me AuthorizeProcess returned the access token '" + StringUtils.truncate(accessToken, 7)
                + "' which was granted " + (grant.getTokenGrantedAtMillis() - System.currentTimeMillis())
                + " ms ago and is valid for " + grant.getValidityDurationMillis() + " ms.");
        
        // get challenge
        final String authenticationData = grant.getAuthenticationData();
        // A null decode result is treated as an absent challenge; otherwise the bytes are logged
        // in hex and returned as they are.
        final byte[] challenge = Base64Codec.decode(authenticationData);
        if (null == challenge) {
            throw new WorkflowException("authenticationData node (challenge) not found in the sign-me's accessTokenGrant '" + tokenGrantElement + "'.");
        }
        Logger.debug("Challenge for sign-me AuthorizeProcessStep2: " + HexUtil.toHex(challenge));
        
        return challenge;
    }
    
    /**
     * Second half of the authorization started by authorizeProcess: sends the caller's challenge
     * response Base64-encoded, authenticated with the token stored by that first call, and on
     * success replaces the token and restarts the ten-minute clock again. Nothing is returned; the
     * new token serves the following requests.
     */
    final synchronized void authorizeProcessStep2(final byte[] challengeResponse) throws WorkflowException, SignMeApiException {
        final XmlElement authorizeProcessStep2Element = new XmlElement("signme", "AuthorizeProcessStep2");

        final XmlElement securityHeader = createSecurityHeader(accessToken, clientIp);
        authorizeProcessStep2Element.addChild((XmlNode) securityHeader);
        
        final XmlElement authenticationDataElement = new XmlElement(null, "authenticationData");
        authenticationDataElement.addChild(new XmlText(Base64Codec.encode(challengeResponse)));
        authorizeProcessStep2Element.addChild((XmlNode) authenticationDataElement);
        
        final XmlElement authorizeProcessStep2Response = sendRequest(authorizeProcessStep2Element);
        
        final XmlElement responseElement;
        try {
            responseElement = authorizeProcessStep2Response.getChild("AuthorizeProcessStep2Response");
        } catch(final ParseException exc) {
            throw new WorkflowException("Could not parse the AuthorizeProcessStep2Response node in sign-me's AuthorizeProcessStep2Response '"
                    + authorizeProcessStep2Response + "': " + exc.getMessage(), exc);
        }
        if (null == responseElement) {
            throw new WorkflowException("AuthorizeProcessStep2Response node not found in the sign-me's AuthorizeProcessStep2Response '"
                    + authorizeProcessStep2Response + "'.");
        }

        final XmlElement tokenGrantElement;
        try {
            tokenGrantElement = responseElement.getChild("accessTokenGrant");
        } catch(final ParseException exc) {
            throw new WorkflowException("Could not read the accessTokenGrant node in sign-me's AuthorizeProcessStep2Response '"
                    + responseElement + "': " + exc.getMessage(), exc);
        }
        if (null == tokenGrantElement) {
            throw new WorkflowException("accessTokenGrant node not found in the sign-me's AuthorizeProcessStep2Response '"
                    + responseElement + "'.");
        }

        final AccessTokenGrant grant;
        try {
            grant = new AccessTokenGrant(tokenGrantElement);
        } catch(final ParseException exc) {
            throw new WorkflowException("Could not parse the accessTokenGrant node in sign-me's AuthorizeProcessStep2Response '"
                    + responseElement + "': " + exc.getMessage(), exc);
        }
        
        // As in refreshSession, the session changes only after the grant parsed, so a failure
        // earlier leaves the token from authorizeProcess in place.
        accessToken = grant.getAccessToken();
        lastRefreshTime = new Date();
        Logger.debug("Sign-me AuthorizeProcessStep2 returned the access token '" + StringUtils.truncate(accessToken, 7) 
        + "' which was granted " + (grant.getTokenGrantedAtMillis() - System.currentTimeMillis())
        + " ms ago and is valid for " + grant.getValidityDurationMillis() + " ms.");
    }
    
    /**
     * Gets information about an identity that has been verified earlier.
     * 
     * @param username the username of the verified identity or null
     * @param signerIdentityId the signer identity id of the verified identity or null
     * @return information about the verified identity or null if the response contains no person
     * @throws WorkflowException indicates a workflow related error
     * @throws SignMeApiException indicates a workflow unrelated error with the signing
     *          service at sign-me
     */
    final synchronized Identity getIdentity(final String username, final String signerIdentityId)
            throws WorkflowException, SignMeApiException {
        // Looks up a verified identity by exactly one of username or identity id;
        // createIdentitySelector rejects both or neither before anything is sent.
        Logger.info("Get identity for user '" + username + "' or identity id '" + signerIdentityId + "'.");
        
        final XmlElement getIdentityElement = new XmlElement("signme", "GetIdentity");
        final XmlElement securityHeader = createSecurityHeader(this.accessToken, clientIp);
        getIdentityElement.addChild((XmlNode) securityHeader);
        // The selector wraps the chosen field in identitySelector with signme-types prefixes,
        // unlike manageIdentity, which puts unprefixed fields directly under its request element.
        final XmlElement identitySelector = createIdentitySelector(username, signerIdentityId);
        getIdentityElement.addChild((XmlNode) identitySelector);
        final XmlElement getIdentityResponse = sendRequest(getIdentityElement);
        
        final XmlElement responseElement;
        try {
            responseElement = getIdentityResponse.getChild("GetIdentityResponse");
        } catch(final ParseException exc) {
            throw new WorkflowException("Could not parse the GetIdentityResponse node in sign-me's GetIdentityResponse '"
                    + getIdentityResponse + "': " + exc.getMessage(), exc);
        }
        if (null == responseElement) {
            throw new WorkflowException("GetIdentityResponse node not found in the sign-me's GetIdentityResponse '"
                    + getIdentityResponse + "'.");
        }
        
        final XmlElement personElement;
        try {
            personElement = responseElement.getChild("person");
        } catch(final ParseException exc) {
            throw new WorkflowException("Could not read the person node in sign-me's GetIdentityResponse '"
                    + getIdentityResponse + "': " + exc.getMessage(), exc);
        }
        
        try {
            // A response without a person element yields null rather than an exception; a person
            // element that Identity cannot parse becomes WorkflowException.
            return null == personElement ? null : new Identity(personElement);
        } catch(final SignMeParseException exc) {
            throw new WorkflowException("Could not parse the person node in sign-me's GetIdentityResponse '"
                    + getIdentityResponse + "': " + exc.getMessage(), exc);
        }
    }

    /**
     * Enforces that exactly one selector value is given. Example: a username alone gives an
     * identitySelector holding one username element; both values or neither throw
     * WorkflowException.
     */
    private final XmlElement createIdentitySelector(final String username, final String signerIdentityId)
            throws WorkflowException {
        if (null == username && null == signerIdentityId) {
            throw new WorkflowException("Cannot create identity selector for a sign-me request element. "
                    + "Neither a username nor a signer identity id are provided.");
        }
        if (null != username && null != signerIdentityId) {
            throw new WorkflowException("Cannot create identity selector for a sign-me request element. "
                    + "Either a username or a signer identity id may be provided but not both.");
        }
        
        final XmlElement identitySelectorElement = new XmlElement(null, "identitySelector");
        addIdentityFields(identitySelectorElement, username, signerIdentityId, true);
        
        return identitySelectorElement;
    }

    /**
     * Appends a username element and then an identityId element, each only when non-null;
     * isSignMeNs chooses between the signme-types prefix and no prefix. Callers that need exactly
     * one field must check that themselves, as createIdentitySelector does.
     */
    private final void addIdentityFields(final XmlElement parent,
            final String username,
            final String signerIdentityId,
            final boolean isSignMeNs) {
        if (null != username) {
            final XmlElement usernameElement = new XmlElement((isSignMeNs ? "signme-types" : null), "username");
            usernameElement.addChild(new XmlText(username, true));
            parent.addChild((XmlNode) usernameElement);
        }
        if (null != signerIdentityId) {
            final XmlElement signerIdentityIdElement = new XmlElement((isSignMeNs ? "signme-types" : null), "identityId");
            signerIdentityIdElement.addChild(new XmlText(signerIdentityId));
            parent.addChild((XmlNode) signerIdentityIdElement);
        }
    }
    
    /**
     * Change person's attributes of an already verified identity.
     * 
     * @param usernameOrIdentityId the username or identity id of the user
     * @param signmePerson the new values of the person to be updated
     * @param storedIdentity the stored identity whose place of residence decides whether it is sent along
     * @param cx the database connection to resolve country codes
     * @throws WorkflowException indicates errors in the workflow, for example unmet preconditions
     * @throws SignMeApiException indicated errors in the API calls at sign-me side
     */
    final synchronized void manageIdentity(final String usernameOrIdentityId,
            final @NotNull SignMePerson signmePerson,
            final @NotNull Identity storedIdentity,
            final Connection cx) throws WorkflowException, SignMeApiException {
        // These checks throw NullPointerException with their messages before any request is built;
        // storedIdentity and cx are not checked here.
        Objects.requireNonNull(usernameOrIdentityId, "Cannot manage idenity. Username or identity id is null.");
        Objects.requireNonNull(signmePerson, "Cannot manage idenity. Person values is null.");
        
        Logger.info("Manage identity for user or identity id '" + usernameOrIdentityId + "'.");
        
        final XmlElement manageIdentityElement = new XmlElement("signme", "ManageIdentity");
        
        final XmlElement securityHeader = createSecurityHeader(this.accessToken, clientIp);
        manageIdentityElement.addChild((XmlNode) securityHeader);

        // The single string decides the field: whatever SignMeRemoteSigner.isSha256Hex accepts is
        // sent as identityId, anything else as username.
        final UserSelector userSelector = new UserSelector(usernameOrIdentityId);
        
        // The false flag writes username or identityId without prefix directly under
        // ManageIdentity, not inside an identitySelector.
        addIdentityFields(manageIdentityElement, userSelector.getUsername(), userSelector.getIdentityId(), false);
        
        // Every exception from building the change set, WorkflowException included, is rewrapped
        // into a new WorkflowException whose message names the change set.
        try {
            manageIdentityElement.addChild((XmlNode) createChangeSet(signmePerson, storedIdentity, cx));
        } catch(final Exception exc) {
            throw new WorkflowException("Could not create the ManageIdentityChangeSet object for sign-me's ManageIdentity: "
                    + exc.getMessage(), exc);
        }
        
        // The response body is not inspected; success means only that sendSoapRequest returned
        // without a fault or transport error.
        sendRequest(manageIdentityElement);
    }
    
    /**
     * Builds a change set holding only the groups whose source values are set: email, phone number
     * and name attributes. Example: a person with only an email yields a changeSet holding just
     * emailAddressToChange, and a person with none of these yields an empty changeSet.
     */
    private static XmlElement createChangeSet(final @NotNull SignMePerson signmePerson,
            final @NotNull Identity storedIdentity,
            final Connection cx) throws WorkflowException {
        final XmlElement changeSetElement = new XmlElement(null, "changeSet");
        
        if (null != signmePerson.getEmail()) {
            final XmlElement emailAddressToChangeElement = new XmlElement("signme-types", "emailAddressToChange");
            emailAddressToChangeElement.addChild(new XmlText(Objects.toString(signmePerson.getEmail(), ""), true));
            changeSetElement.addChild((XmlNode) emailAddressToChangeElement);
        }
        
        // Either number triggers PhoneNumberChoice, which throws unless exactly one of mobile and
        // landline is non-empty; the chosen number, landline or not, goes into
        // mobilePhoneNumberToChange, and no SMS PIN is sent in this path.
        if (null != signmePerson.getMobile() || null != signmePerson.getPhone()) {
            final PhoneNumberChoice phoneNumberChoice = new PhoneNumberChoice(signmePerson);
            final XmlElement mobilePhoneNumberToChangeElement = new XmlElement("signme-types", "mobilePhoneNumberToChange");
            mobilePhoneNumberToChangeElement.addChild(new XmlText(phoneNumberChoice.getPhoneNumber(), true));
            changeSetElement.addChild((XmlNode) mobilePhoneNumberToChangeElement);
        }
        
        // Either name triggers sending both names, a missing one as an empty string. Example: only
        // the last name Doe gives familyNames Doe and an empty givenNames. This group also
        // requires the email address and may add the residence address.
        if (null != signmePerson.getFirstName() || null != signmePerson.getLastName()) {
            final XmlElement personAttributesToChangeElement = new XmlElement("signme-types", "personAttributesToChange");
            
            final XmlElement familyNamesElement = new XmlElement("signme-types", "familyNames");
            familyNamesElement.addChild(new XmlText(Objects.toString(signmePerson.getLastName(), ""), true));
            personAttributesToChangeElement.addChild((XmlNode) familyNamesElement);
            
            final XmlElement givenNamesElement = new XmlElement("signme-types", "givenNames");
            givenNamesElement.addChild(new XmlText(Objects.toString(signmePerson.getFirstName(), ""), true));
            personAttributesToChangeElement.addChild((XmlNode) givenNamesElement);
            
            // the email address must be sent along with the name attributes
            if (null == signmePerson.getEmail()) {
                throw new WorkflowException("Cannot update person values in manage identity. " +
                        "The email address is not given.");
            }
            final XmlElement emailAddressElement = new XmlElement("signme-types", "emailAddress");
            emailAddressElement.addChild(new XmlText(Objects.toString(signmePerson.getEmail(), ""), true));
            personAttributesToChangeElement.addChild((XmlNode) emailAddressElement);
            
            // add the place of residence only if the stored identity lacks it
            if (null == storedIdentity.getPlaceOfResidence()
                    || null == storedIdentity.getPlaceOfResidence().getCountry()) {
                // The address comes entirely from the street, city, country and postal code of
                // signmePerson; the stored identity only decides whether it is added.
                addPlaceOfResidence(signmePerson, personAttributesToChangeElement, cx);
            }
            changeSetElement.addChild((XmlNode) personAttributesToChangeElement);
        }
        
        return changeSetElement;
    }
    
    /**
     * Creates a person element for a request to sign-me.
     * 
     * <p>Username and password are optional.</p>
     * 
     * @param username optional username
     * @param password optional password
     * @param signmePerson person attribute values
     * @param cx database connection required to resolve country codes
     * @return the person element
     * @throws ParseException when parsing internal values fails
     * @throws WorkflowException when creation of the XML data fails
     */
    private static XmlElement createPersonElement(final String username,
            final String password,
            final SignMePerson signmePerson,
            final Connection cx) throws ParseException, WorkflowException {
        // Elements follow a fixed order: optional username and passwd, emailAddress, the two flags
        // for password-less requests, indoctrination, optional preferredLanguage, familyNames,
        // givenNames, optional dateOfBirth, placeOfBirth, placeOfResidence, optional nationality,
        // mobilePhoneNumber and, for landlines, smsPin. The phone rules throw WorkflowException,
        // so a person without exactly one number is never sent.
        final XmlElement personElement = new XmlElement(null, "person");
        
        if (null != username) {
            final XmlElement usernameElement = new XmlElement("signme-types", "username");
            usernameElement.addChild(new XmlText(username, true));
            personElement.addChild((XmlNode) usernameElement);
        }
        
        if (null != password) {
            final XmlElement passwdElement = new XmlElement("signme-types", "passwd");
            passwdElement.addChild(new XmlText(password, true));
            personElement.addChild((XmlNode) passwdElement);
        }
        
        final XmlElement emailAddressElement = new XmlElement("signme-types", "emailAddress");
        emailAddressElement.addChild(new XmlText(Objects.toString(signmePerson.getEmail(), ""), true));
        personElement.addChild((XmlNode) emailAddressElement);
        
        // Without a password, as for shadow accounts and verifications started without one, both
        // allowExtendedEmailAddressUse and publishRequest are sent as true; with a password
        // neither element appears.
        if (null == password) {
            Boolean allowExtendedEmailAddressUse = true;
            final XmlElement allowExtendedEmailAddressUseElement = new XmlElement("signme-types", "allowExtendedEmailAddressUse");
            allowExtendedEmailAddressUseElement.addChild(new XmlText(allowExtendedEmailAddressUse.toString()));
            personElement.addChild((XmlNode) allowExtendedEmailAddressUseElement);
            
            final Boolean isPublishRequest = true;
            final XmlElement publishRequestElement = new XmlElement("signme-types", "publishRequest");
            publishRequestElement.addChild(new XmlText(isPublishRequest.toString()));
            personElement.addChild((XmlNode) publishRequestElement);
        }
        
        // Always sent as true, whatever the person values contain.
        final Boolean isDoctrination = true;
        final XmlElement indoctrinationElement = new XmlElement("signme-types", "indoctrination");
        indoctrinationElement.addChild(new XmlText(isDoctrination.toString()));
        personElement.addChild((XmlNode) indoctrinationElement);
        
        // The language is trimmed and left out entirely when empty, so blank input sends no
        // preferredLanguage element.
        final String preferredLanguage = StringUtils.trim(Objects.toString(signmePerson.getPreferredLanguage(), ""));
        if (StringUtils.isNotEmpty(preferredLanguage)) {
            final XmlElement preferredLanguageElement = new XmlElement("signme-types", "preferredLanguage");
            preferredLanguageElement.addChild(new XmlText(preferredLanguage, true));
            personElement.addChild((XmlNode) preferredLanguageElement);
        }
        
        final XmlElement familyNamesElement = new XmlElement("signme-types", "familyNames");
        familyNamesElement.addChild(new XmlText(Objects.toString(signmePerson.getLastName(), ""), true));
        personElement.addChild((XmlNode) familyNamesElement);
        
        final XmlElement givenNamesElement = new XmlElement("signme-types", "givenNames");
        givenNamesElement.addChild(new XmlText(Objects.toString(signmePerson.getFirstName(), ""), true));
        personElement.addChild((XmlNode) givenNamesElement);
        
        Date dateOfBirth_;
        // A null date of birth becomes the empty string here, and any ParseException from
        // DateUtil.parseDate is swallowed, so an unreadable or absent date simply omits
        // dateOfBirth instead of failing the request.
        try {
            dateOfBirth_ = DateUtil.parseDate(Objects.toString(signmePerson.getDateOfBirth(), ""));
        } catch (final ParseException e) {
            dateOfBirth_ = null;
        }
        if (null != dateOfBirth_) {
            // Formatted as a four-digit year, two-digit month and two-digit day without
            // separators, in the default time zone that SimpleDateFormat uses, and nested as
            // dateString inside dateOfBirth.
            final String dateOfBirth = new SimpleDateFormat("yyyyMMdd").format(dateOfBirth_);
            final XmlElement dateOfBirthElement = new XmlElement("signme-types", "dateOfBirth");
            personElement.addChild((XmlNode) dateOfBirthElement);
            
            final XmlElement dateStringElement = new XmlElement("signme-types", "dateString");
            dateStringElement.addChild(new XmlText(dateOfBirth, true));
            dateOfBirthElement.addChild((XmlNode) dateStringElement);
        }
        
        // placeOfBirth is always sent, holding a freetextPlace that is empty when no place of
        // birth is given.
        final XmlElement placeOfBirthElement = new XmlElement("signme-types", "placeOfBirth");
        personElement.addChild((XmlNode) placeOfBirthElement);
        
        final XmlElement freetextElement = new XmlElement("signme-types", "freetextPlace");
        freetextElement.addChild(new XmlText(Objects.toString(signmePerson.getPlaceOfBirth(), ""), true));
        placeOfBirthElement.addChild((XmlNode) freetextElement);
        
        // The residence block is always added here, with empty strings for absent address parts
        // and the country resolved through the database.
        addPlaceOfResidence(signmePerson, personElement, cx);
        
        final String nationalityCode = Objects.toString(signmePerson.getNationality(), "");
        // Nationality goes through the same country resolution as the residence country and is
        // then trimmed; an empty result omits the element.
        final String nationality = StringUtils.trim(resolveCountryCode(nationalityCode, cx));
        if (StringUtils.isNotEmpty(nationality)) {
            final XmlElement nationalityElement = new XmlElement("signme-types", "nationality");
            nationalityElement.addChild(new XmlText(nationality, true));
            personElement.addChild((XmlNode) nationalityElement);
        }
        
        // The chosen number is written as mobilePhoneNumber even when it is a landline; the
        // landline flag only decides whether an SMS PIN follows.
        final PhoneNumberChoice phoneNumberChoice = new PhoneNumberChoice(signmePerson);
        final XmlElement mobilePhoneNumberElement = new XmlElement("signme-types", "mobilePhoneNumber");
        mobilePhoneNumberElement.addChild(new XmlText(phoneNumberChoice.getPhoneNumber(), true));
        personElement.addChild((XmlNode) mobilePhoneNumberElement);
        
        // A landline needs an SMS PIN of exactly four characters after trimming. Example: " 1234 "
        // is accepted as 1234, while 123 or 12345 throw WorkflowException, as does an absent PIN.
        if (phoneNumberChoice.isLandline()) {
            final String pin = StringUtils.trim(Objects.toString(signmePerson.getSmsPin(), null));
            if (!StringUtils.isNotEmpty(pin)) {
                throw new WorkflowException("A landline number was specified. But the SMS PIN is missing.");
            } else if (pin.length() != 4) {
                throw new WorkflowException("The SMS PIN must be of length 4.");
            } else {
                Logger.debug("User set PIN (" + pin.length() + "digits/chars) for the telefon number "
                        + phoneNumberChoice.getPhoneNumber() + ".");
            }
            final XmlElement smspinElement = new XmlElement("signme-types", "smsPin");
            smspinElement.addChild(new XmlText(pin, true));
            personElement.addChild((XmlNode) smspinElement);
        }
        
        return personElement;
    }

    /**
     * Adds placeOfResidence with street, city, country and zipCode in that order, always all four;
     * absent values become empty strings, and the country is resolved through resolveCountryCode
     * with the given connection.
     */
    private static void addPlaceOfResidence(final  @NotNull SignMePerson signmePerson, @NotNull final XmlElement personOrChangeSetElement, final Connection cx) {
        final XmlElement placeOfResidenceElement = new XmlElement("signme-types", "placeOfResidence");
        personOrChangeSetElement.addChild((XmlNode) placeOfResidenceElement);
        
        final XmlElement streetElement = new XmlElement("signme-types", "street");
        streetElement.addChild(new XmlText(Objects.toString(signmePerson.getStreet(), ""), true));
        placeOfResidenceElement.addChild((XmlNode) streetElement);
        
        final XmlElement cityElement = new XmlElement("signme-types", "city");
        cityElement.addChild(new XmlText(Objects.toString(signmePerson.getCity(), ""), true));
        placeOfResidenceElement.addChild((XmlNode) cityElement);
        
        final String country = resolveCountryCode(Objects.toString(signmePerson.getCountry(), ""), cx);
        
        final XmlElement countryElement = new XmlElement("signme-types", "country");
        countryElement.addChild(new XmlText(country));
        placeOfResidenceElement.addChild((XmlNode) countryElement);
        
        final XmlElement zipCodeElement = new XmlElement("signme-types", "zipCode");
        zipCodeElement.addChild(new XmlText(Objects.toString(signmePerson.getPostalCode(), ""), true));
        placeOfResidenceElement.addChild((XmlNode) zipCodeElement);
    }

    /**
     * Maps a country code for requests. Empty input is returned unchanged; DEU or DE in any case
     * becomes D; another two-letter code is uppercased and looked up by ISO code, returning the
     * first match's country code; any other value is returned as given. Example: de gives D, fr is
     * looked up as FR, FRA passes through unchanged.
     */
    private static String resolveCountryCode(final String countryCode, final Connection cx) {
        String country;
        if (StringUtils.isEmpty(countryCode)) {
            country = countryCode;
        } else if (countryCode.equalsIgnoreCase("DEU") || countryCode.equalsIgnoreCase("DE")) {
            country = "D";
        } else if (countryCode.length() == 2) {
            final Country countrySearch = new Country();
            countrySearch.setIsoCode(countryCode.toUpperCase());
            List<Country> countries = null;
            try {
                // A SQLException is logged and handled like an empty result, so the original code
                // is returned in its original case rather than failing the request.
                countries = DaoFactory.getDao(CountryDao.class).findByExample(countrySearch, cx);
            } catch(final SQLException exc) {
                Logger.error(exc);
            }
            // Only the first match counts when several rows share the ISO code.
            if (null != countries && !countries.isEmpty()) {
                final Country countryFound = countries.get(0);
                Logger.debug("Found country '" + countryFound.getName() + "' in database for '" + countryCode + "'.");
                country = countryFound.getCountryCode();
            } else {
                Logger.error("Did not find country instance in database for '" + countryCode + "'.");
                country = countryCode;
            }
        } else {
            country = countryCode;
        }
        return country;
    }

    /**
     * Creates a process for re-identifying a known sign-me user.
     * 
     * @param identificationType the preferred type of identification (may vary with country and such)
     * @param usernameOrIdentityId the username or identity id to re-identify
     * @param callbacks the callbacks for redirection upon success, cancel, and error
     * @param cx the database connection
     * @return the result object with id and web url
     * @throws WorkflowException indicates errors in the workflow, for example unmet preconditions
     * @throws SignMeApiException indicated errors in the API calls at sign-me side
     */
    @NotNull
    final synchronized IdentityVerificationProcess createReidentificationProcess(final String identificationType,
    		final String usernameOrIdentityId,
            final SignatureCallbacks callbacks,
            final Connection cx) throws WorkflowException, SignMeApiException {
        // Re-identification sends no person data and no password: the caller's string becomes
        // either the username or the identityId element, so startIdentityVerification skips the
        // person element and attaches the signer status for that user.
        Logger.info("Creating a sign-me re-identification verification process for '" + usernameOrIdentityId + "'.");
        
        final String username = null;
        final String password = null;
        final SignMePerson personValues = null;
        
        final UserSelector userSelector = new UserSelector(usernameOrIdentityId);
        return startIdentityVerification(identificationType, userSelector.getUsername(), userSelector.getIdentityId(), username, password, personValues, callbacks, cx);
    }
    
    /**
     * Creates a normal identity verification process for a user account which may include an optional username and password.
     * 
     * @param identificationType the preferred type of identification (may vary with country and such)
     * @param username the optional username
     * @param password the optional password
     * @param personValues the person values
     * @param callbacks the callbacks for redirection upon success, cancel, and error
     * @param cx the database connection
     * @return the result object with id and web url
     * @throws WorkflowException indicates errors in the workflow, for example unmet preconditions
     * @throws SignMeApiException indicated errors in the API calls at sign-me side
     */
    @NotNull
    final synchronized IdentityVerificationProcess createIdentityVerificationProcess(final String identificationType,
            final String username,
            final String password,
            final SignMePerson personValues,
            final SignatureCallbacks callbacks,
            final Connection cx)
                    throws WorkflowException, SignMeApiException {
        // personValues must be non-null, since toMap is called for the masked log line; the
        // username goes into the person element rather than the top-level username field, so a
        // signer status is attached only when the response reports an identity id.
        Logger.info("Creating a sign-me identity verification process for person with user name '"
                + username + "' and person values " +  maskSecrets(personValues.toMap()) + ".");
        
        return startIdentityVerification(identificationType, null, null, username, password, personValues, callbacks, cx);
    }
    
    /**
     * Creates an identity verification process for a new shadow account without username and password.
     * 
     * @param identificationType the identification method to be used
     * @param personValues a missing or partly missing set of person values 
     * @param callbacks the redirects for success or cancel or error
     * @param cx the connection to the local database
     * @return the verification process object
     * @throws WorkflowException on users errors (for example invalid data)
     * @throws SignMeApiException in case of problems with the sign-me interface
     */
    final synchronized IdentityVerificationProcess createShadowIdentityVerification(
            final String identificationType,
            final SignMePerson personValues,
            final SignatureCallbacks callbacks,
            final Connection cx)
                    throws WorkflowException, SignMeApiException {
        // Like createIdentityVerificationProcess but without username or password; personValues is
        // dereferenced for logging and must be non-null. The null password makes
        // createPersonElement add allowExtendedEmailAddressUse and publishRequest.
        Logger.info("Creating a sign-me identity verification process for a new shadow account with person values "
                + maskSecrets(personValues.toMap()) + ".");
        
        final String username = null;
        final String password = null;
        
        return startIdentityVerification(identificationType,  null, null, username, password, personValues, callbacks, cx);
    }
    
    /**
     * Creates a {@link IdentityVerificationProcess} for a verification (identification, re-identification) or shadow account.
     * 
     * @param identificationType the identification type to be used at sign-me
     * @param username the optional username of a known user
     * @param identityId the optional identity id of a known user
     * @param personUsername the optional username of the person data
     * @param password the optional password
     * @param personValues the optional person data
     * @param callbacks the URLs where the user will be redirected upon success, cancelation, or error
     * @param cx the database connection
     * 
     * @return the verification process object

     * @throws WorkflowException upon user (data related) errors
     * @throws SignMeApiException upon problems with the sign-me API
     */
    @NotNull
    private final IdentityVerificationProcess startIdentityVerification(final String identificationType,
            final String username,
            final String identityId,
            final String personUsername,
            final String password,
            final SignMePerson personValues,
            final SignatureCallbacks callbacks,
            final Connection cx)
                    throws WorkflowException, SignMeApiException {
        
        // Shared by the three creation methods above. Child order is security header,
        // preferredIdentityVerificationType, optional username and identityId, optional person,
        // suppressConfirmationEmail and redirect URLs; username and identityId select a known
        // user, while personUsername and password end up only inside the person element.
        final XmlElement createIdentityVerificationProcessElement = new XmlElement("signme", "CreateIdentityVerificationProcess");
        
        final XmlElement securityHeader = createSecurityHeader(accessToken, clientIp);
        createIdentityVerificationProcessElement.addChild((XmlNode) securityHeader);
        
        final XmlElement preferredIdentityVerificationTypeElement = new XmlElement(null, "preferredIdentityVerificationType");
        preferredIdentityVerificationTypeElement.addChild(new XmlText(identificationType));
        createIdentityVerificationProcessElement.addChild((XmlNode) preferredIdentityVerificationTypeElement);
        
        if (null != username) {
            final XmlElement usernameElement = new XmlElement(null, "username");
            usernameElement.addChild(new XmlText(username, true));
            createIdentityVerificationProcessElement.addChild((XmlNode) usernameElement);
        }
        if (null != identityId) {
            final XmlElement identityIdElement = new XmlElement(null, "identityId");
            identityIdElement.addChild(new XmlText(identityId));
            createIdentityVerificationProcessElement.addChild((XmlNode) identityIdElement);
        }
        
        // Any failure while building the person, including the phone and SMS PIN checks, is
        // rewrapped as WorkflowException before a request is sent.
        if (null != personValues) {
            try {
                createIdentityVerificationProcessElement.addChild((XmlNode) createPersonElement(personUsername, password, personValues, cx));
            } catch(final Exception exc) {
                throw new WorkflowException("Could not create the Person object for sign-me's CreateIdentityVerificationProcess: " + exc.getMessage(), exc);
            }
        }
        
        // Always true, so the request asks for no confirmation email.
        final Boolean isSuppressConfirmationEmail = true;
        final XmlElement suppressConfirmationEmailElement = new XmlElement(null, "suppressConfirmationEmail");
        suppressConfirmationEmailElement.addChild(new XmlText(isSuppressConfirmationEmail.toString()));
        createIdentityVerificationProcessElement.addChild((XmlNode) suppressConfirmationEmailElement);
        
        // Redirect URLs are always sent here; null callbacks fall back to the account's default
        // URL.
        createIdentityVerificationProcessElement.addChild((XmlNode) createRedirectUrls(callbacks, getAccountId()));
        
        final XmlElement createIdentityVerificationProcessResponse = sendRequest(createIdentityVerificationProcessElement);
        
        final XmlElement createResponse;
        try {
            createResponse = createIdentityVerificationProcessResponse.getChild("CreateIdentityVerificationProcessResponse");
        } catch(final ParseException exc) {
            throw new WorkflowException("Could not parse the CreateIdentityVerificationProcessResponse node in sign-me's CreateIdentityVerificationProcessResponse '"
                    + createIdentityVerificationProcessResponse + "': " + exc.getMessage(), exc);
        }
        if (null == createResponse) {
            throw new WorkflowException("CreateIdentityVerificationProcessResponse node not found in the sign-me's CreateIdentityVerificationProcessResponse '"
                    + createIdentityVerificationProcessResponse + "'.");
        }
        
        final XmlElement idVerificationProcessElement;
        try {
            idVerificationProcessElement = createResponse.getChild("identityVerificationProcess");
        } catch(final ParseException exc) {
            throw new WorkflowException("Could not read the identityVerificationProcess node in sign-me's CreateSignatureProcessResponse '"
                    + createIdentityVerificationProcessResponse + "': " + exc.getMessage(), exc);
        }
        if (null == idVerificationProcessElement) {
            throw new WorkflowException("identityVerificationProcess node not found in the sign-me's CreateSignatureProcessResponse '"
                    + createIdentityVerificationProcessResponse + "'.");
        }
        
        final IdentityVerificationProcess idVerificationProcess;
        try {
            idVerificationProcess = new IdentityVerificationProcess(idVerificationProcessElement, identificationType);
        } catch(final SignMeParseException exc) {
            throw new WorkflowException("Could not parse the identityVerificationProcess node in sign-me's CreateSignatureProcessResponse '"
                    + createIdentityVerificationProcessResponse + "': " + exc.getMessage(), exc);
        }
        
        // attach the signer status if the signer is known by username or identity id
        if (StringUtils.isNotEmpty(username)) {
            // A username wins over an identity id, and both over the identity id reported in the
            // response; without any of them no listener is set. getSignerStatus is synchronized on
            // this session too, which works because Java monitors are reentrant. A failure of this
            // extra call propagates after the remote process already exists.
            idVerificationProcess.setListener(getSignerStatus(username,  null, null));
        } else if (StringUtils.isNotEmpty(identityId)) {
            idVerificationProcess.setListener(getSignerStatus(null, identityId, null));
        } else if (null != idVerificationProcess.getIdentityId()) {
            idVerificationProcess.setListener(getSignerStatus(null, idVerificationProcess.getIdentityId(), null));
        }
        
        return idVerificationProcess;
    }

    /**
     * Gets an already started process for identity verification.
     * 
     * @param idVerificationProcessId the ID of the verification process
     * @param idenityId the optional signer identity id if known or null
     * @return the verification process
     * @throws WorkflowException upon api call errors
     * @throws SignMeApiException upon api call errors in case of problems at the sign-me side
     */
    @NotNull
    final synchronized IdentityVerificationProcess getIdentityVerificationProcess(@NotNull final String idVerificationProcessId, final String idenityId)
            throws WorkflowException, SignMeApiException {
        Logger.info("Get identity verification process '" + idVerificationProcessId + "'.");
        
        // The log line above runs before this check, so a null id is logged before the
        // NullPointerException is thrown.
        Objects.requireNonNull(idVerificationProcessId, "idVerificationProcessId is null");
        
        final XmlElement getIdentityVerificationProcessElement = new XmlElement("signme", "GetIdentityVerificationProcess"); 
        
        final XmlElement securityHeader = createSecurityHeader(accessToken, clientIp);
        getIdentityVerificationProcessElement.addChild((XmlNode) securityHeader);
        
        final XmlElement identityVerificationProcessIdElement = new XmlElement(null, "identityVerificationProcessId");
        identityVerificationProcessIdElement.addChild(new XmlText(idVerificationProcessId));
        getIdentityVerificationProcessElement.addChild((XmlNode) identityVerificationProcessIdElement);
        
        final XmlElement getIdentityVerificationProcessResponse = sendRequest(getIdentityVerificationProcessElement);
        
        final XmlElement getResponse;
        try {
            getResponse = getIdentityVerificationProcessResponse.getChild("GetIdentityVerificationProcessResponse");
        } catch(final ParseException exc) {
            throw new WorkflowException("Could not parse the GetIdentityVerificationProcessResponse node in sign-me's GetIdentityVerificationProcessResponse '"
                    + getIdentityVerificationProcessResponse + "': " + exc.getMessage(), exc);
        }
        if (null == getResponse) {
            throw new WorkflowException("GetIdentityVerificationProcessResponse node not found in the sign-me's GetIdentityVerificationProcessResponse '"
                    + getIdentityVerificationProcessResponse + "'.");
        }
        
        final XmlElement idVerificationProcessElement;
        try {
            idVerificationProcessElement = getResponse.getChild("identityVerificationProcess");
        } catch(final ParseException exc) {
            throw new WorkflowException("Could not read the identityVerificationProcess node in sign-me's GetIdentityVerificationProcessResponse '"
                    + getIdentityVerificationProcessResponse + "': " + exc.getMessage(), exc);
        }
        if (null == idVerificationProcessElement) {
            throw new WorkflowException("identityVerificationProcess node not found in the sign-me's GetIdentityVerificationProcessResponse '"
                    + getIdentityVerificationProcessResponse + "'.");
        }
        
        try {
            // The caller's identity id, possibly null, is handed to the process object unchanged.
            return new IdentityVerificationProcess(idVerificationProcessElement, idenityId);
        } catch(final SignMeParseException exc) {
            throw new WorkflowException("Could not parse the identityVerificationProcess node in sign-me's GetIdentityVerificationProcessResponse '"
                    + getIdentityVerificationProcessResponse + "': " + exc.getMessage(), exc);
        }
    }
    
    /**
     * Cancels by id and only checks that the response element is present; nothing is returned.
     */
    final synchronized void cancelIdentityVerificationProcess(final String idVerificationProcessId)
            throws WorkflowException, SignMeApiException {
        Logger.info("Cancel identity verification process '" + idVerificationProcessId + "'.");
        
        final XmlElement cancelIdentityVerificationProcessElement = new XmlElement("signme", "CancelIdentityVerificationProcess"); 
        
        final XmlElement securityHeader = createSecurityHeader(accessToken, clientIp);
        cancelIdentityVerificationProcessElement.addChild((XmlNode) securityHeader);
        
        final XmlElement identityVerificationProcessIdElement = new XmlElement(null, "identityVerificationProcessId");
        identityVerificationProcessIdElement.addChild(new XmlText(idVerificationProcessId));
        cancelIdentityVerificationProcessElement.addChild((XmlNode) identityVerificationProcessIdElement);
        
        final XmlElement cancelIdentityVerificationProcessResponse = sendRequest(cancelIdentityVerificationProcessElement);
        
        final XmlElement getResponse;
        try {
            getResponse = cancelIdentityVerificationProcessResponse.getChild("CancelIdentityVerificationProcessResponse");
        } catch(final ParseException exc) {
            throw new WorkflowException("Could not parse the CancelIdentityVerificationProcessResponse node in sign-me's CancelIdentityVerificationProcessResponse '"
                    + cancelIdentityVerificationProcessResponse + "': " + exc.getMessage(), exc);
        }
        if (null == getResponse) {
            throw new WorkflowException("CancelIdentityVerificationProcessResponse node not found in the sign-me's CancelIdentityVerificationProcessResponse '"
                    + cancelIdentityVerificationProcessResponse + "'.");
        }
    }
    
    /**
     * Creates a login process by specifying the username and identity id.
     * 
     * @param username the optional username
     * @param idenityId the optional identity id
     * @param callbacks the redirect callbacks to call upon success or errors
     */
    final synchronized LoginProcess createLoginProcess(final String username,
    		final String idenityId,
    		final SignatureCallbacks callbacks)
                    throws WorkflowException, SignMeApiException {
    	// Username and identity id are both optional and added independently, so both, one or
    	// neither may appear in the request.
    	Logger.info("Create login process for user '" + username + "' or identity id '" + idenityId + "'.");
    	
        final XmlElement createLoginProcessElement = new XmlElement("signme", "CreateLoginProcess"); 
        
        final XmlElement securityHeader = createSecurityHeader(accessToken, clientIp);
        createLoginProcessElement.addChild((XmlNode) securityHeader);
        
        if (null != username) {
            final XmlElement usernameElement = new XmlElement(null, "username");
            usernameElement.addChild(new XmlText(username, true));
            createLoginProcessElement.addChild((XmlNode) usernameElement);
        }
        if (null != idenityId) {
            final XmlElement identityIdElement = new XmlElement(null, "identityId");
            identityIdElement.addChild(new XmlText(idenityId));
            createLoginProcessElement.addChild((XmlNode) identityIdElement);
        }
        
        // Unlike the other creation methods, redirect URLs are left out entirely when callbacks is
        // null instead of being filled with defaults.
        if (null != callbacks) {
            createLoginProcessElement.addChild((XmlNode) createRedirectUrls(callbacks, getAccountId()));
        }
        
        final XmlElement createLoginProcessResponse = sendRequest(createLoginProcessElement);
        
        final XmlElement createResponse;
        try {
            createResponse = createLoginProcessResponse.getChild("CreateLoginProcessResponse");
        } catch(final ParseException exc) {
            throw new WorkflowException("Could not parse the CreateLoginProcessResponse node in sign-me's CreateLoginProcessResponse '"
                    + createLoginProcessResponse + "': " + exc.getMessage(), exc);
        }
        if (null == createResponse) {
            throw new WorkflowException("CreateLoginProcessResponse node not found in the sign-me's CreateLoginProcessResponse '"
                    + createLoginProcessResponse + "'.");
        }
        
        final XmlElement loginProcessElement;
        try {
            loginProcessElement = createResponse.getChild("loginProcess");
        } catch(final ParseException exc) {
            throw new WorkflowException("Could not read the loginProcess node in sign-me's CreateLoginProcessResponse '"
                    + createLoginProcessResponse + "': " + exc.getMessage(), exc);
        }
        if (null == loginProcessElement) {
            throw new WorkflowException("loginProcess node not found in the sign-me's CreateLoginProcessResponse '"
                    + createLoginProcessResponse + "'.");
        }
        
        // Parse failures of the login process node become WorkflowException.
        try { return new LoginProcess(loginProcessElement); } catch(final SignMeParseException exc) {
            throw new WorkflowException("Cannot parse the login process node: " + exc.getMessage(), exc);
        }
    }
    
    
    /**
     * Gets the status of a signer for a type of signature.
     * 
     * @param signerUsername the signer username or null
     * @param signerIdentityId the signer identity id or null
     * @param signatureType the optional signature type (default: S_QES_DIG_CADES4PADES_LT_1)
     * @return the signer status
     * @throws WorkflowException server side protocol errors
     * @throws SignMeApiException server side processing failed
     */
    final synchronized SignerStatus getSignerStatus(final String signerUsername,
            final String signerIdentityId,
            final String signatureType)
                    throws WorkflowException, SignMeApiException {
        Logger.info("Get signer status for user '" + signerUsername + "', signer identity ID '" + signerIdentityId + "' "
                + "and signature type '" + signatureType + "'.");
        
        // A null signature type falls back to the fixed default shown, which is what
        // startIdentityVerification gets by passing null.
        final String type = (null != signatureType ? signatureType :
                "S_QES_DIG_CADES4PADES_LT_1");
        
        final XmlElement getSignerStatusElement = new XmlElement("signme", "GetSignerStatus");
        
        final XmlElement securityHeader = createSecurityHeader(accessToken, clientIp);
        getSignerStatusElement.addChild((XmlNode) securityHeader);
        
        final XmlElement signatureTypeElement = new XmlElement(null, "signatureType");
        signatureTypeElement.addChild(new XmlText(type));
        getSignerStatusElement.addChild((XmlNode) signatureTypeElement);
        
        // No check enforces a selector here: both, one or neither of username and identity id may
        // be sent.
        if (null != signerUsername) {
            final XmlElement signerUsernameElement = new XmlElement(null, "signerUsername");
            signerUsernameElement.addChild(new XmlText(signerUsername, true));
            getSignerStatusElement.addChild((XmlNode) signerUsernameElement);
        }
        if (null != signerIdentityId) {
            final XmlElement signerIdentityIdElement = new XmlElement(null, "signerIdentityId");
            signerIdentityIdElement.addChild(new XmlText(signerIdentityId));
            getSignerStatusElement.addChild((XmlNode) signerIdentityIdElement);
        }
        
        final XmlElement sendRequestResponse = sendRequest(getSignerStatusElement);
        
        final XmlElement responseElement;
        try {
            responseElement = sendRequestResponse.getChild("GetSignerStatusResponse");
        } catch(final ParseException exc) {
            throw new WorkflowException("Could not parse the GetSignerStatusResponse node in sign-me's GetSignerStatusResponse '"
                    + sendRequestResponse + "': " + exc.getMessage(), exc);
        }
        if (null == responseElement) {
            throw new WorkflowException("GetSignerStatusResponse node not found in the sign-me's GetSignerStatusResponse '"
                    + sendRequestResponse + "'.");
        }

        final XmlElement signerStatusElement;
        try {
            signerStatusElement = responseElement.getChild("signerStatus");
        } catch(final ParseException exc) {
            throw new WorkflowException("Could not read the signerStatus node in sign-me's GetSignerStatusResponse '"
                    + sendRequestResponse + "': " + exc.getMessage(), exc);
        }
        if (null == signerStatusElement) {
            throw new WorkflowException("signerStatus node not found in the sign-me's GetSignerStatusResponse '"
                    + sendRequestResponse + "'.");
        }
        
        // Both ParseException and SignMeParseException from SignerStatus become WorkflowException.
        try { return new SignerStatus(signerStatusElement); } catch(final ParseException | SignMeParseException exc) {
            throw new WorkflowException("Could not parse the signerStatus node in sign-me's GetSignerStatusResponse '"
                    + sendRequestResponse + "': " + exc.getMessage(), exc);
        }
    }
    
    /**
     * Resolves three redirect targets: the success URL falls back to the account's default URL,
     * and cancel and error fall back to the resolved success URL. Example: callbacks with only an
     * error URL E give ok and cancel as the default D and fail as E; only a success URL S gives S
     * for all three; null callbacks give D for all three.
     */
    private static XmlElement createRedirectUrls(final SignatureCallbacks callbacks, final Long accountId) {
        final String defaultUrl = UrlUtils.getDefaultRedirectUrl(accountId);
        String successUrl = null;
        String cancelUrl = null;
        String errorUrl = null;
        if (null != callbacks) {
            successUrl = callbacks.getSuccessUrl();
            cancelUrl = callbacks.getCancelUrl();
            errorUrl = callbacks.getErrorUrl();
        }
        if (StringUtils.isEmpty(successUrl)) { successUrl = defaultUrl; }
        if (StringUtils.isEmpty(cancelUrl)) { cancelUrl = successUrl; }
        if (StringUtils.isEmpty(errorUrl)) { errorUrl = successUrl; }
        
        final XmlElement redirectURLsElement = new XmlElement(null, "redirectURLs");
        final XmlElement redirectURLOnOkElement = new XmlElement("signme-types", "redirectURLOnOk");
        redirectURLOnOkElement.addChild(new XmlText(successUrl, true));
        redirectURLsElement.addChild((XmlNode) redirectURLOnOkElement);
        final XmlElement redirectURLOnCancelElement = new XmlElement("signme-types", "redirectURLOnCancel");
        redirectURLOnCancelElement.addChild(new XmlText(cancelUrl, true));
        redirectURLsElement.addChild((XmlNode) redirectURLOnCancelElement);
        final XmlElement redirectURLOnFailElement = new XmlElement("signme-types", "redirectURLOnFail");
        redirectURLOnFailElement.addChild(new XmlText(errorUrl, true));
        redirectURLsElement.addChild((XmlNode) redirectURLOnFailElement);
        
        return redirectURLsElement;
    }
    
    /**
     * Returns a copy of the person map in which non-empty values under smspin, smspin2, password
     * and password2 are replaced by five asterisks; null or empty values and absent keys stay as
     * they are, and the caller's map is not modified. Example: smspin 1234 and an empty password
     * give smspin ***** and an empty password.
     */
    static Map<String, Object> maskSecrets(final Map<String, Object> personAttributes) {
        final Map<String, Object> masked = new HashMap<String, Object>(personAttributes);
        if (StringUtils.isNotEmpty(Objects.toString(masked.get("smspin"), ""))) {
            masked.put("smspin", "*****");
        }
        if (StringUtils.isNotEmpty(Objects.toString(masked.get("smspin2"), ""))) {
            masked.put("smspin2", "*****");
        }
        if (StringUtils.isNotEmpty(Objects.toString(masked.get("password"), ""))) {
            masked.put("password", "*****");
        }
        if (StringUtils.isNotEmpty(Objects.toString(masked.get("password2"), ""))) {
            masked.put("password2", "*****");
        }
        return masked;
    }
    
    /**
     * Stores which phone number to pick up (mobile or landline), after a sanity check.
     */
    static class PhoneNumberChoice {
        /** Whether the phone number is a landline number. */
        private final boolean landline;
        /** The parsed phone number to use. */
        private final PhoneNumber phoneNumber;

        /**
         * Checks that exactly one of mobile and landline number is given.
         * @param signmePerson the person object with mobile and landline number
         * @throws WorkflowException whenever none or both numbers are given
         */
        public PhoneNumberChoice(final @NotNull SignMePerson signmePerson) throws WorkflowException {
            // Objects.toString lets non-string values through as text while keeping null as null
            // for the emptiness checks below.
            final String mobile = Objects.toString(signmePerson.getMobile(), null);
            final String phone = Objects.toString(signmePerson.getPhone(), null);
            // Exactly one number must be non-empty. Example: a mobile with a null landline selects
            // the mobile with landline false; an empty mobile with a landline selects the landline
            // with landline true; both or neither throw WorkflowException.
            if (StringUtils.isEmpty(mobile) && StringUtils.isEmpty(phone)) {
                throw new WorkflowException("At least one phone number (mobile or landline) must be specified.");
            } else if (StringUtils.isNotEmpty(mobile) && StringUtils.isNotEmpty(phone)) {
                throw new WorkflowException("Only one phone number (mobile or landline) must be specified.");
            }
            // The chosen raw value is parsed once here, and getPhoneNumber later returns the
            // number as the parser formats it.
            this.phoneNumber = PhoneNumberParser.parse(StringUtils.isEmpty(mobile) ? phone : mobile);
            this.landline = StringUtils.isEmpty(mobile);
        }

        /**
         * Whether the phone number is a landline number.
         */
        public boolean isLandline() { return landline; }

        /**
         * Gets the formatted phone number.
         * @return the phone number to be passed to sign-me
         */
        public String getPhoneNumber() {
            return phoneNumber.getNumber();
        }
    }
    
    /**
     * Parses a user identifying string and returns the correct sign-me user identity selector.
     * 
     * <p>The identifying string may be a username or a sign-me internal identity id.</p> 
     *
     */
    static class UserSelector {
        private final String username;
        private final String identityId;
        
        /**
         * Parses the identifying string.
         * @param usernameOrIdentityId the identifying string
         */
        protected UserSelector(@NotNull final String usernameOrIdentityId) {
            // After construction exactly one of the two fields is non-null, and that field decides
            // which selector element callers send.
            if (SignMeRemoteSigner.isSha256Hex(usernameOrIdentityId)) {
                identityId = usernameOrIdentityId;
                username = null;
            } else {
                identityId = null;
                username = usernameOrIdentityId;
            }
        }

        public String getUsername() { return username; }

        public String getIdentityId() { return identityId; }
    }
}

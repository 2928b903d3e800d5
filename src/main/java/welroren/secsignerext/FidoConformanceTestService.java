/*
 * Runs a WebAuthn conformance-test endpoint under the dashboard. doPost either handles a
 * one-segment admin command (set the interop company name, toggle testing, download or upload
 * metadata) or, once testing is enabled, one of four ceremony steps. The steps are attestation
 * options then result for registration, and assertion options then result for authentication. An
 * options step must come before its result step, because the result step finds the stored
 * credential record by the challenge the client echoes back. All state is static and shared by
 * every instance and request: the enabled flag, the interop company name, the users created for
 * the test and a request log that render() turns into the HTML page.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import welroren.mobile.bo.FidoCredential;
import welroren.mobile.bo.SecSignID;

/**
 * doGet and doPost only fill responseData or static state; createPage and render() then pick the
 * page and build the output from the same path segments.
 */
public class FidoConformanceTestService extends LoginStepBase
{
    /**
     * Holds one map per ceremony POST, with the keys %date%, %path%, %req%, %res% and %error%,
     * which match the tokens in the log-entry template; a concurrent queue because requests may
     * append while render() iterates; it grows until testing is disabled.
     */
    private static ConcurrentLinkedQueue<Map<String, String>> requestLog = new ConcurrentLinkedQueue<>();
    /**
     * Usernames created by the attestation options step, kept so that disabling can delete them
     * even if the organization lookup misses them.
     */
    private static Collection<String> createdUsernames = new ConcurrentLinkedQueue<>();
    /**
     * Starts false on every class load; only toggleConformanceTesting flips it, and it gates the
     * ceremony steps, UploadMetaData and the interop test page.
     */
    private static boolean enabled = false;
    /**
     * Set by the interopcompname command; render() shows "Not Set" while it is null.
     */
    private static String interopCompanyName = null;
    
    @Override
    protected Set<Integer> getAllowedSessionTypes()
    {
        // Only dashboard session types may reach this step.
        return DASHBOARD_SESSION_TYPES;
    }
    
    @Override
    protected void doGet(RequestContext requestContext, Connection connection)
        throws WorkflowException
    {
        // The interop test path skips verifyAccess and the permission check and only needs testing
        // enabled; its page is built later by createPage.
        if (isInteropTest())
        {
            if (!enabled)
                throw new WorkflowException(
                    "FIDO conformance testing is not enabled in the dashboard.");
            
            return;
        }
        
        // Access is verified before the permission check, so a caller without access fails here
        // before any permission lookup.
        verifyAccess();
        
        if (!hasPermission(
            "welroren.secsignid.rest.v2.FIDOConformanceTest.startConformanceTest"))
        {
            throw new WorkflowException("User '" + session.getUserName()
                + "' is not allowed to start the FIDO conformance test.", 403);
        }
        
        // render() tests the exact same condition to decide between the device list and the HTML
        // page, so both checks must change together.
        if (hasJsonBody() && getPathSegmentCount() == 1
            && getPathSegment(0).equalsIgnoreCase("DeviceList"))
        {
            FidoCredentialDao credentialStore =
                new FidoCredentialDao(requestContext, getDatabase());
            try
            {                
                responseData = credentialStore.listDevices(connection);
                return;
            }
            catch (Exception e)
            {
                // Any failure while listing devices, whatever its cause, is reported as a 403 with
                // the original exception attached.
                throw new WorkflowException(
                    "User '" + session.getUserName() + "' is not allowed to get FIDO conformance test credentials.",
                    403, e);
            }
        }
        
        // An empty map for the plain page request; render() builds that page from static state and
        // not from responseData.
        responseData = new HashMap<>();
    }
    
    @Override
    protected void doPost(RequestContext requestContext, Connection connection)
        throws WorkflowException
    {
        // Commands need the permission but not the enabled flag (apart from UploadMetaData), which
        // is how testing can be switched on while it is off.
        if (isConformanceCommand())
        {
            if (!hasPermission(
                "welroren.secsignid.rest.v2.FIDOConformanceTest.startConformanceTest"))
            {
                throw new WorkflowException("User '" + session.getUserName()
                    + "' is not allowed to start the FIDO conformance test.", 403);
            }
            
            String command = getPathSegment(0);
            
            // Matching is case-insensitive and covers the same four names as isConformanceCommand,
            // so each command reaching here takes exactly one branch.
            if ("interopcompname".equalsIgnoreCase(command))
            {
                interopCompanyName = getParameter(new String[] {"interopcompname"});
            }
            else if ("enable".equalsIgnoreCase(command))
            {
                // Each enable call flips the state, so the same command both enables and disables.
                toggleConformanceTesting(requestContext, connection);
            }
            else if ("downloadmetadata".equalsIgnoreCase(command))
            {
                downloadMetaData(requestContext, connection);
            }
            else if ("UploadMetaData".equalsIgnoreCase(command))
            {
                // Unlike downloading, uploading test metadata is refused while testing is off.
                if (!enabled)
                {
                    throw new WorkflowException(
                        "FIDO conformance testing is not enabled in the dashboard.");
                }
                
                uploadMetaData();
            }
            
            // Commands leave responseData as it is and add nothing to the request log.
            return;
        }
        
        // Ceremony requests need no permission check, only the enabled flag; this throw happens
        // before logItem exists.
        if (!enabled)
        {
            // not in logs
            throw new WorkflowException(
                "FIDO conformance testing is not enabled in the dashboard.");
        }
        
        // The entry is filled while the request is handled and appended at the end on both success
        // and failure.
        Map<String, String> logItem = new HashMap<>();
        
        try
        {
            // The request host is passed to the ceremony service as the relying-party base for
            // registration and authentication alike.
            String baseUrl = getRequest().getHost();
            
            // Without a JSON body nothing is dispatched, yet an entry with only %error% ok and
            // %res% is still appended below.
            if (hasJsonBody())
            {
                JsonObject request = getRequest().getJsonBody();
                
                Logger.info("Received JSON: " + request);
                
                // Millisecond timestamps keep the order of the test tool's rapid requests readable
                // in the log.
                logItem.put(
                    "%date%",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                        .format(new Date()));
                
                // set path to default value
                logItem.put("%path%", getPathSegment(0) + "/" + getPathSegment(1));
                
                // The raw request is stored unescaped; render() escapes it when building the HTML.
                logItem.put("%req%", request.toString().trim());
                
                // Registration start: resolve or create the user, then return the creation
                // options.
                if ((getPathSegmentCount() == 2) && "attestation".equalsIgnoreCase(getPathSegment(0))
                    && "options".equalsIgnoreCase(getPathSegment(1)))
                {
                    logItem.put("%path%", "Start Register");
                    String username = request.getString("username");
                    String credentialNickname = request.getString("displayName");
                    
                    FidoCredentialDao credentialStore =
                        new FidoCredentialDao(requestContext, getDatabase());
                    
                    // An existing SecSignID for the username is looked up first; null leads to
                    // creating one below.
                    SecSignID line = findSecSignId(username, false, requestContext, connection);
                    
                    if (!request.has("username") || !request.has("displayName"))
                        throw new IllegalArgumentException("missing required parameters");
                    
                    // Stays null when the request has no attestation field, so the ceremony
                    // service picks its own conveyance.
                    AttestationConveyance attestation = null;                    
                    String attestationRequest = request.getString("attestation");
                    if (attestationRequest != null)
                    {
                        attestation = AttestationConveyance.fromValue(
                            attestationRequest);
                    }
                    
                    // Each member of authenticatorSelection is optional and stays null when
                    // absent, so only the given values reach AuthenticatorSelection.
                    JsonObject authenticatorSelectionJson =
                        request.getObject("authenticatorSelection");
                    AuthenticatorSelection authenticatorSelection = null;
                    if (authenticatorSelectionJson != null)
                    {
                        UserVerification userVerification = null;
                        if (authenticatorSelectionJson.has("userVerification"))
                        {
                            userVerification = UserVerification
                                .fromValue(authenticatorSelectionJson.getString("userVerification"));
                        }
                        
                        Boolean requireResidentKey = null;
                        if (authenticatorSelectionJson.has("requireResidentKey"))
                        {
                            // Boolean.valueOf gives TRUE only for "true" in any case; for example
                            // "yes" gives FALSE.
                            requireResidentKey =
                                Boolean.valueOf(authenticatorSelectionJson.getString("requireResidentKey"));
                        }
                        
                        String residentKey = null;
                        if (authenticatorSelectionJson.has("residentKey"))
                        {
                            residentKey = authenticatorSelectionJson.getString("residentKey");
                        }
                        
                        AuthenticatorAttachment authenticatorAttachment = null;
                        if (authenticatorSelectionJson.has("authenticatorAttachment"))
                        {
                            authenticatorAttachment = AuthenticatorAttachment
                                .fromValue(authenticatorSelectionJson.getString("authenticatorAttachment"));
                        }
                        
                        authenticatorSelection = new AuthenticatorSelection(
                            authenticatorAttachment, requireResidentKey, residentKey,
                            userVerification);
                    }
                    
                    // A new user is created with an audit entry, remembered in createdUsernames
                    // for cleanup on disable, then looked up again with the flag set to true.
                    if (line == null)
                    {
                        //create new user
                        AuditEntry auditEntry = new AuditEntry(10, "FIDO conformance test");
                        new EmailValidator(requestContext)
                            .createSecSignId(username, null, getOrgId(), null, false, null, false,
                                null, null, auditEntry, connection);
                        
                        createdUsernames.add(username);
                        
                        line = findSecSignId(username, true, requestContext, connection);
                    }
                    else
                    {
                        Logger.info("SecSignID " + username + " already exists.");
                    }
                    
                    // The challenge stored here through credentialStore is what the result step
                    // later finds again by challenge.
                    CredentialCreationOptions options =
                        FidoCeremonyService.beginRegistrationWithOptions(
                            baseUrl, baseUrl, line, username, credentialNickname, null,
                            authenticatorSelection, attestation, null, credentialStore, true,
                            connection);
                    
                    // Only the inner publicKey object is returned, because the test tool expects
                    // the bare options with status fields beside them.
                    responseData = (Map<String, Object>)options.toJsonObject().get("publicKey");
                    
                    Map<String, Object> user = (Map<String, Object>)responseData.get("user");
                    // Decoding and re-encoding rewrites the value into the exact form
                    // encodeBase64Url produces, whatever form the options serializer used; the
                    // same round trip is applied to the challenge and to each credential id.
                    user.put(
                        "id",
                        Base64Codec.encodeBase64Url(
                            Base64Codec.decodeBase64Url((String)user.get("id"))));
                    
                    responseData.put(
                        "challenge",
                        Base64Codec.encodeBase64Url(
                            Base64Codec.decodeBase64Url((String)responseData.get("challenge"))));
                    
                    // Each excluded credential id is normalized the same way as the user id and
                    // challenge.
                    if (responseData.containsKey("excludeCredentials"))
                    {
                        List<Map<String, Object>> excludeCredentials =
                            (List<Map<String, Object>>)responseData.get("excludeCredentials");
                        
                        for (Map<String, Object> excludeCredential : excludeCredentials)
                            excludeCredential.put(
                                "id",
                                Base64Codec.encodeBase64Url(
                                    Base64Codec.decodeBase64Url((String)excludeCredential.get("id"))));
                    }
                    
                    // Requested extensions are echoed back unchanged rather than processed.
                    if (request.has("extensions"))
                        responseData.put("extensions", request.getObject("extensions").toMap());
                    
                    // status and errorMessage are the fields the test tool reads; the catch block
                    // sets "failed" with the exception text instead.
                    responseData.put("status", "ok");
                    responseData.put("errorMessage", "");
                    
                    Logger.info("Sending Result: " + responseData);
                }
                else if ((getPathSegmentCount() == 2) && "attestation".equalsIgnoreCase(getPathSegment(0))
                    && "result".equalsIgnoreCase(getPathSegment(1)))
                {
                    // Registration finish: check the fields, find the pending record by challenge
                    // and complete the registration.
                    logItem.put("%path%", "Finish Register");
                    JsonObject response = request.getObject("response");
                    
                    // id, type, response, clientDataJSON and attestationObject must all be
                    // present; a missing one becomes a "failed" response through the catch block.
                    if (!request.has("response") || !request.has("id")
                        || !request.has("type") || !response.has("clientDataJSON")
                        || !response.has("attestationObject"))
                    {
                        throw new IllegalArgumentException("missing required parameters");
                    }
                    
                    String credentialId = request.getString("id");
                    String credentialType = request.getString("type");
                    
                    if (credentialId == null)
                        throw new IllegalArgumentException("credentialId is null");
                    
                    // The comparison is exact and case-sensitive, so "Public-Key" is rejected.
                    if (!"public-key".equals(credentialType))
                        throw new IllegalArgumentException("type is not public-key");
                    
                    // clientDataJSON arrives base64url-encoded and is decoded to text, because the
                    // challenge is read from it and the text is passed on.
                    String clientDataJson = new String(
                        Base64Codec.decodeBase64Url(response.getString("clientDataJSON")));
                    
                    String attestationObjectBytes = response.getString("attestationObject");
                    
                    // The challenge in the client data is decoded and then re-encoded with
                    // Base64Codec.encode, the form used as the lookup key in findCredentials.
                    byte[] challenge = Base64Codec.decodeBase64Url(
                            JsonParser.parse(clientDataJson).getString("challenge"));
                    
                    FidoCredentialDao credentialStore =
                        new FidoCredentialDao(requestContext, getDatabase());
                    
                    // The owner of the first record found for the challenge is the user the
                    // registration is completed for.
                    List<FidoCredential> credential =
                        credentialStore.findCredentials(Base64Codec.encode(challenge), connection);
                    
                    SecSignIdLookup lookup = new SecSignIdLookup(requestContext, getDatabase());
                    SecSignID line = lookup.findById(credential.get(0).getSecSignIdId(), connection);
                    
                    // The attestation object is passed on still encoded; only clientDataJSON was
                    // decoded here.
                    FidoCeremonyService.finishRegistration(line, credentialId, clientDataJson,
                        attestationObjectBytes, credentialStore, connection);
                    
                    responseData.put("status", "ok");
                    responseData.put("errorMessage", "");
                    
                    Logger.info("Sending Result: " + responseData);
                }
                else if ((getPathSegmentCount() == 2) && "assertion".equalsIgnoreCase(getPathSegment(0))
                    && "options".equalsIgnoreCase(getPathSegment(1)))
                {
                    // Authentication start: the user must already exist, and the request options
                    // are returned with normalized ids.
                    logItem.put("%path%", "Start Authenticate");
                    String username = request.getString("username");
                    request.getString("displayName");
                    
                    FidoCredentialDao credentialStore =
                        new FidoCredentialDao(requestContext, getDatabase());
                    
                    SecSignID line = findSecSignId(username, false, requestContext, connection);
                    
                    if (!request.has("username"))
                        throw new IllegalArgumentException("missing required parameters");
                    // An unknown username is an error here, unlike registration, which creates the
                    // user.
                    if (line == null)
                        throw new IllegalArgumentException("SecSign ID does not exist");
                    
                    // Stays null when the request has no userVerification, leaving the choice to
                    // the ceremony service.
                    UserVerification userVerification = null;
                    if (request.has("userVerification"))
                    {
                        userVerification = UserVerification
                            .fromValue(request.getString("userVerification"));
                    }
                    
                    // The internal variant is called with true, the same flag as the other
                    // ceremony calls from this test endpoint.
                    CredentialRequestOptions options =
                        FidoCeremonyService.beginAuthenticationInternal(baseUrl, line, null,
                            userVerification, credentialStore, true, connection);
                    
                    responseData = (Map<String, Object>)options.toJsonObject().get("publicKey");
                    
                    // The challenge gets the same decode and re-encode round trip as in
                    // registration.
                    responseData.put(
                        "challenge",
                        Base64Codec.encodeBase64Url(
                            Base64Codec.decodeBase64Url((String)responseData.get("challenge"))));
                    
                    // Each allowed credential id is normalized the same way, so the ids the tool
                    // receives match the challenge encoding.
                    if (responseData.containsKey("allowCredentials"))
                    {
                        List<Map<String, Object>> allowCredentials =
                            (List<Map<String, Object>>)responseData.get("allowCredentials");
                        
                        for (Map<String, Object> allowCredential : allowCredentials)
                        {
                            allowCredential.put(
                                "id",
                                Base64Codec.encodeBase64Url(
                                    Base64Codec.decodeBase64Url((String)allowCredential.get("id"))));
                        }
                    }
                    
                    if (request.has("extensions"))
                        responseData.put("extensions", request.getObject("extensions").toMap());
                    
                    responseData.put("status", "ok");
                    responseData.put("errorMessage", "");
                    
                    Logger.info("Sending Result: " + responseData);
                }
                else if ((getPathSegmentCount() == 2) && "assertion".equalsIgnoreCase(getPathSegment(0))
                    && "result".equalsIgnoreCase(getPathSegment(1)))
                {
                    // Authentication finish: validate, find the user by challenge and verify the
                    // assertion.
                    logItem.put("%path%", "Finish Authenticate");
                    JsonObject response = request.getObject("response");
                    
                    // userHandle must be present as well, besides the signature and authenticator
                    // data.
                    if (!request.has("response") || !request.has("id")
                        || !request.has("type") || !response.has("clientDataJSON")
                        || !response.has("authenticatorData") || !response.has("signature")
                        || !response.has("userHandle"))
                    {
                        throw new IllegalArgumentException("missing required parameters");
                    }
                    
                    if (!request.getString("type").equals("public-key"))
                        throw new IllegalArgumentException("type is not public-key");
                    
                    FidoCredentialDao store =
                        new FidoCredentialDao(requestContext, getDatabase());
                    
                    String clientDataJson = new String(
                        Base64Codec.decodeBase64Url(response.getString("clientDataJSON")));
                    
                    byte[] challenge = Base64Codec.decodeBase64Url(
                            JsonParser.parse(clientDataJson).getString("challenge"));
                    
                    // These three values are passed on still encoded; only clientDataJSON is
                    // decoded here.
                    String authenticatorData = response.getString("authenticatorData");
                    String signature = response.getString("signature");
                    String userHandle = response.getString("userHandle");
                    
                    // A userHandle that is a JSON object, for which getString gave null, is
                    // rejected with its own message.
                    if (userHandle == null && response.get("userHandle") instanceof JsonObject)
                        throw new IllegalArgumentException("UserHandle has wrong type");
                    
                    // The challenge lookup is the same as in registration finish, so the pending
                    // record from the options step must still exist.
                    List<FidoCredential> credential =
                        store.findCredentials(Base64Codec.encode(challenge), connection);
                    
                    SecSignIdLookup lookup = new SecSignIdLookup(requestContext, getDatabase());
                    SecSignID line = lookup.findById(credential.get(0).getSecSignIdId(), connection);
                    
                    // The credential id from the request picks which of the user's credentials
                    // verifies the signature.
                    FidoCeremonyService.finishAuthenticationInternal(line, request.getString("id"),
                        clientDataJson, authenticatorData, signature, userHandle, store, true,
                        connection);
                    
                    responseData.put("status", "ok");
                    responseData.put("errorMessage", "");
                    
                    Logger.info("Sending Result: " + responseData);
                }
                else
                {
                    // An unknown path throws nothing, so its log entry is still recorded with
                    // %error% ok.
                    Logger.error("No URL Parameter!");
                }
                
            }
        }
        catch (Exception e)
        {
            // Every exception, validation errors included, becomes a "failed" response and is not
            // passed to the caller; the new map drops any partial options.
            Logger.error(e);
            
            responseData = new HashMap<>();
            
            responseData.put("status", "failed");
            responseData.put("errorMessage", e.toString());
            
            logItem.put("%error%", "failed");
        }
        
        // ok is set only when the catch block did not already mark the entry failed.
        if (!logItem.containsKey("%error%"))
        {
            logItem.put("%error%", "ok");
        }
        
        // The response is serialized after its status is set, so the log shows exactly what was
        // returned.
        logItem.put("%res%", JsonUtil.toJson(responseData));
        
        // The entry becomes visible to render() on the next page load.
        requestLog.add(logItem);
    }
    
    @Override
    protected void doPut(RequestContext requestContext, Connection connection)
        throws WorkflowException
    {
        // PUT is not supported on this endpoint.
        throw methodNotAllowed();
    }
    
    @Override
    public PatternPage createPage(Connection connection)
    {
        // The interop test path gets its own page built with the company name; every other path
        // uses the generic page.
        if (isInteropTest())
            return new FidoConformancePage(interopCompanyName, this, connection);
        
        return new BasePage(this, connection);
    }
    
    @Override
    public StringBuilder render()
    {
        // Must match the DeviceList branch in doGet, which filled responseData with the device
        // list.
        if (hasJsonBody() && getPathSegmentCount() == 1
            && getPathSegment(0).equalsIgnoreCase("DeviceList"))
        {
            return renderList(responseData, "fidoconformancetestdevice", true);
        }
        
        StringBuilder html = loadPattern("pattern/pattern_fido_conformance_test.html");
        
        StringBuilder log = new StringBuilder();
        
        // Entries render in queue order, oldest first; every value is HTML-escaped before it is
        // put into the entry template.
        for (Map<String, String> logEntry : requestLog)
        {
            StringBuilder logEntryHtml =
                loadPattern("pattern/pattern_fido_conformance_test_log_entry.html");
            
            Map<String, String> logEntryText = new HashMap<>();
            for (Map.Entry<String, String> item : logEntry.entrySet())
                logEntryText.put(item.getKey(), escapeHtml(item.getValue()));
            
            StringUtils.replaceTokens(logEntryHtml, logEntryText, false);
            
            log.append(logEntryHtml);
        }
        
        Map<String, String> replacements = new HashMap<>();
        
        replacements.put("%log%", log.toString());
        // The flags are inserted as the strings "true" or "false" for the template.
        replacements.put("%enabled%", Boolean.toString(enabled));
        replacements.put("%metadatadownloaded%", Boolean.toString(FidoMetadataService.isMetadataDownloaded()));
        replacements.put("%metadatauploaded%", Boolean.toString(FidoMetadataService.isMetadataUploaded()));
        // The count is the number of log entries, that is, ceremony POSTs since the last disable.
        replacements.put("%receivedRequests%", String.valueOf(requestLog.size()));
        // The URL shown is this server's conformance endpoint, the same path downloadMetaData
        // registers remotely.
        replacements.put("%serverpath%",
            UrlBuilder.fromBaseUrl(getBaseUrl()).appendPath("rest/v2/FIDOConformanceTest").build());
        String interopCompanyName2 = "Not Set";
        if (interopCompanyName != null) interopCompanyName2 = interopCompanyName;
        // Escaped because the company name comes straight from a request parameter.
        replacements.put("%interopcompanyname%", escapeHtml(interopCompanyName2));
        
        StringUtils.replaceTokens(html, replacements, false);
        
        return html;
    }
    
    /**
     * Replaces the five HTML special characters one char at a time, so nothing is escaped twice;
     * for example <a href="x"> becomes &lt;a href=&quot;x&quot;&gt;. A null input returns null.
     */
    private static String escapeHtml(String text)
    {
        if (text == null)
            return null;
        
        StringBuilder escaped = new StringBuilder(text.length());
        for (char c : text.toCharArray())
        {
            switch (c)
            {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
    
    private final boolean isInteropTest()
    {
        // Only the first segment counts, so "interoptest/anything" also matches.
        return (getPathSegmentCount() >= 1) && "interoptest".equalsIgnoreCase(getPathSegment(0));
    }
    
    private final boolean isConformanceCommand()
    {
        // Exactly one segment, matched case-insensitively against the same four names doPost
        // dispatches on; both lists must stay in sync.
        if (getPathSegmentCount() != 1)
            return false;
        
        String pathSegment = getPathSegment(0);
        
        return "enable".equalsIgnoreCase(pathSegment) || "downloadmetadata".equalsIgnoreCase(pathSegment)
            || "UploadMetaData".equalsIgnoreCase(pathSegment) || "interopcompname".equalsIgnoreCase(pathSegment);
    }
    
    @SuppressWarnings("unchecked")
    private final void toggleConformanceTesting(RequestContext requestContext,
        Connection connection)
    {
        // Disabling removes test data first; enabling only flips the flag.
        if (enabled)
        {
            Logger.info("Disabling FIDO Conformance Testing");
            
            try
            {
                FidoCredentialDao credentialStore =
                    new FidoCredentialDao(requestContext, getDatabase());
                
                SecSignIdLookup lookup = new SecSignIdLookup(requestContext, getDatabase());
                // Every SecSignID of the current organization is deleted, not only the users this
                // test created.
                List<SecSignID> users = lookup.findAllByOrg(getOrgId(), connection);
                
                // Each deletion has its own try so that one failure does not stop the rest.
                for (SecSignID user : users)
                {
                    try
                    {
                        DaoFactory.getDao(SecSignIdLookup.class)
                            .deleteSecSignId(user.getSecSignId(), getOrgId(), false, null, connection);
                    }
                    catch (Exception e)
                    {
                        Logger.error(e);
                    }
                }
                
                // Then the usernames this test created are deleted; failures are logged and
                // skipped.
                for (String username : createdUsernames)
                {
                    try
                    {
                        DaoFactory.getDao(SecSignIdLookup.class)
                            .deleteSecSignId(username, getOrgId(), false, null, connection);
                    }
                    catch (Exception e)
                    {
                        Logger.error(e);
                    }
                }
                
                // Any credential still stored is removed through its owner when the owner is
                // found, otherwise directly.
                List<FidoCredential> allCredentials = credentialStore.listCredentials(connection);
                
                if (!allCredentials.isEmpty())
                {
                    Logger.error("There are still " + allCredentials.size()
                        + " FIDO conformance test credentials in the database after disabling"
                        + " the conformance test. Deleting them now.");
                    
                    for (FidoCredential credential : allCredentials)
                    {
                        try
                        {
                            SecSignID line =
                                lookup.findById(credential.getSecSignIdId(), connection);
                            if (line != null)
                            {
                                DaoFactory.getDao(SecSignIdLookup.class)
                                    .deleteSecSignId(line.getSecSignId(), getOrgId(), false, null, connection);
                            }
                            else
                            {
                                credentialStore.deleteCredential(credential, connection);
                            }
                        }
                        catch (Exception e)
                        {
                            Logger.error(e);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // A failure of the whole cleanup is only logged; the lists are still cleared and
                // the flag still flips.
                Logger.error(e);
            }
            
            // Clearing both lists means a new test run starts with an empty log and no users to
            // track.
            createdUsernames.clear();
            requestLog.clear();
        }
        else
        {
            Logger.info("Enabling FIDO Conformance Testing");
        }
        
        // The flag flips in both branches, even when cleanup failed.
        enabled = !enabled;
    }
    
    private final void downloadMetaData(RequestContext requestContext, Connection connection)
        throws WorkflowException
    {
        try
        {
            // The session supplies the proxy host, port and credentials for both outgoing
            // requests.
            CmpSession session = new CmpSession(RequestContext.getCurrent());

            int minVersion = requestContext.getServerSettings().getTlsMinVersionMinor();
            int maxVersion = requestContext.getServerSettings().getTlsMaxVersionMinor();
            
            Map<String, String> body = new HashMap<>();
            String hostname = getBaseUrl();
            // This server's conformance endpoint is sent to the remote service, which answers with
            // the metadata URLs meant for it.
            String endpoint = UrlBuilder.fromBaseUrl(hostname).appendPath("/rest/v2/FIDOConformanceTest").build();
            body.put("endpoint", endpoint);
            
            String url = "https://mds3.certinfra.fidoalliance.org/getEndpoints";
            
            // The endpoint body is sent as a JSON POST through the configured proxy.
            UploadedFile response = HttpRequest.send(url, "POST", null, JsonUtil.toJson(body).getBytes(),
                "application/json", false, false, session.getProxyHost(), session.getProxyPort(), session.getProxyCredentials(), null, false);
            
            JsonObject attestationOptions = JsonParser.parse(new String(response.getContent(), StandardCharsets.UTF_8));
            
            // Any status other than "ok" aborts the download; the outer catch wraps this exception
            // again with the same prefix.
            if (!attestationOptions.getString("status").equals("ok"))
                throw new WorkflowException("Can't download meta data: " + attestationOptions);
            
            // The result array holds the metadata URLs; each is fetched and handled on its own.
            List<String> endpoints = attestationOptions.getArray("result").getStringValues();
            Logger.info(endpoints.toString());
            
            List<JsonObject> invalidTocs = new LinkedList<>();
            
            for (String endpointUrl : endpoints)
            {
                UploadedFile metaDataTocFile = null;
                
                try
                {
                    metaDataTocFile =
                        HttpRequest.fetch(endpointUrl, false, session.getProxyHost(), session.getProxyPort(), session.getProxyCredentials(), false);
                    
                    // Parsed with the flag set to true; a parse or check failure sends this URL to
                    // the catch block.
                    JsonObject metaDataToc =
                        MetadataParser.parse(metaDataTocFile.getContent(), true);
                    
                    CasJsonArray metadataEntries = metaDataToc.getArray("entries");
                    
                    Logger.info(
                        "Successfully parsed and verified FIDO meta data for conformance test with "
                            + metadataEntries.size() + " entries.");
                    
                    // Each valid document is added to the metadata service one at a time, so valid
                    // ones are kept even if a later URL fails.
                    FidoMetadataService.addMetadata(metaDataToc);
                }
                catch (Exception e)
                {
                    // log error and continue with the next endpoint
                    Logger.error(e);
                    
                    // Only a URL that was fetched but failed parsing contributes an invalid entry;
                    // a failed fetch leaves the file null and adds nothing.
                    if (metaDataTocFile != null)
                    {
                        JsonObject invalidToc =
                            new DelegatedResourceQuery(new String(metaDataTocFile.getContent()))
                                .getResult();
                        
                        invalidTocs.add(invalidToc);
                    }
                }
            }
            
            Logger.info("Setting " + invalidTocs.size() + " invalid FIDO meta data TOCs.");
            
            // The invalid list as a whole is replaced with the one collected in this run.
            FidoMetadataService.setInvalidTocs(invalidTocs);
        }
        catch (Exception e)
        {
            // Any failure, including the status check above, reaches the caller as a
            // WorkflowException.
            throw new WorkflowException("Can't download meta data: " + e.getMessage(), e);
        }
    }
    
    private final void uploadMetaData()
        throws WorkflowException
    {
        try
        {
            // The zip is taken from the multipart field named metaDataTocFile.
            UploadedFile file = getRequest().getUploadedFile("metaDataTocFile");
            
            if (file == null)
                throw new WorkflowException("No test meta data selected for upload");
            
            byte[] metaDataZipBytes = file.getContent();
            
            Logger.info("Uploading Test Meta Data with size " + HexUtil.toHex(metaDataZipBytes));
            
            List<JsonObject> testMetaDataEntries = new LinkedList<>();
            // Each entry of the uploaded zip is read as one metadata statement.
            ZipInputStream zipInputStream =
                new ZipInputStream(new ByteArrayInputStream(metaDataZipBytes));
            ZipEntry zipEntry = null;
            while ((zipEntry = zipInputStream.getNextEntry()) != null)
            {
                Logger.info("Reading entry: " + zipEntry.getName() + " with size "
                    + zipEntry.getSize());
                
                // Directories and entries with size 0 are skipped; an entry whose size is unknown
                // (-1) is still read.
                if (!zipEntry.isDirectory() && zipEntry.getSize() != 0)
                {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] data = new byte[16384];
                    int n;
                    // read returns -1 at the end of the current entry, not of the whole zip, so
                    // each entry is collected on its own.
                    while ((n = zipInputStream.read(data, 0, data.length)) != -1)
                    {
                        out.write(data, 0, n);
                    }
                    byte[] entry = out.toByteArray();
                    
                    // the given test meta data is already a metadata statement
                    // create the expected format of aaguid & metadatastatement
                    String aaguid = JsonParser.parse(new String(entry)).getString("aaguid");
                    
                    // Each statement is wrapped with its own aaguid; for example an entry with
                    // aaguid "x" becomes {"aaguid":"x","metadataStatement":{...the entry...}}.
                    testMetaDataEntries.add(JsonParser.parse(
                        "{\"aaguid\":\"" + aaguid + "\",\"metadataStatement\":" + new String(entry)
                            + "}"));
                }
            }
            
            Logger.info("Successfully read " + testMetaDataEntries.size()
                + " test meta data entries from the metadata.zip");
            
            // All entries are handed over together after the whole zip has been read.
            FidoMetadataService.uploadTestMetadata(testMetaDataEntries);
        }
        catch (IOException | JsonParseException e)
        {
            // Only IO and JSON parse errors are wrapped here; the WorkflowException for a missing
            // file is not caught and reaches the caller as it is.
            throw new WorkflowException("Can't upload metadata: " + e, e);
        }
    }
}

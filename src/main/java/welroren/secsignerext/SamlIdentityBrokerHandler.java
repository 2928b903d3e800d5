/*
 * Serves the SAML identity-broker endpoints: it publishes service-provider metadata for a
 * configured identity provider, sends users to that provider with an authentication request,
 * consumes the provider's response to log them in, and handles logout. processRequest picks the
 * metadata path or the broker path from the request URL. The broker path runs inside one database
 * transaction that is committed on a normal return and rolled back on any exception. A login
 * verifies the response, finds or onboards the local SecSign ID, checks that it is active, opens a
 * session and can resume a pending LoginSession named in the RelayState, then redirects with the
 * session cookie.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SamlAttrSource;
import welroren.mobile.bo.SamlAutoGroup;
import welroren.mobile.bo.SamlIdentityProv;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.SecSignIDUseType;
import welroren.user.bo.UserStatus;

public class SamlIdentityBrokerHandler extends BaseRequestHandler {
    protected SamlIdentityBrokerHandler(
        WebServerConnection webServerConnection, HttpRequest3 request, EntityKind entityKind,
        Long orgId, BaseSession session) {
        super(webServerConnection, request, entityKind, orgId, session);
    }

    @Override
    protected void processRequest() {
        // URLs that match neither check get no handling here.
        if (requestUrl.isIdentityBrokerRequest()) {
            this.handleIdentityBrokerRequest();
        } else if (requestUrl.isSamlSpMetadataRequest()) {
            this.handleSamlSpMetadataRequest();
        }
    }

    private final void handleIdentityBrokerRequest() {
        RequestContext rc = RequestContext.getCurrent();
        Connection db = null;
        // Early returns after showLoginError still reach commit; only an exception thrown out of
        // processSamlBrokerCall rolls back.
        try {
            db = openConnection(rc);
            this.processSamlBrokerCall(db);
            rc.commit(db);
        } catch (Exception e) {
            rc.rollback(db, "SAML Identity Broker request failed", e);
        } finally {
            rc.closeConnection(db);
        }
    }

    private final void handleSamlSpMetadataRequest() {
        Long orgId = this.getOrgId();
        RequestContext rc = RequestContext.getCurrent();

        // The IdP name is the rest of the path after the leading slash and the fixed prefix, so
        // "/SamlServiceProviderMeta/corp" yields "corp". Only the prefix length is used; its text
        // is not compared.
        String idpName = this.requestUrl.getPath().substring(1 + "SamlServiceProviderMeta/".length());
        Connection db = null;
        try {
            // No commit or rollback happens on this connection, only the close in finally.
            db = rc.openConnection();
            IdentityProviderLookup ipl = new IdentityProviderLookup(orgId, db, idpName);
            Logger.info("SAML SP Meta Request for the IDP '" + idpName + "'.");
            // An unknown IdP name answers 400. The failures caught below answer 500 and name only
            // the exception class.
            if (ipl.getProvider() == null) {
                String err = "No SAML IDP '" + idpName + "' found.";
                Logger.warn(err);
                this.sendResponse(400, err);
                return;
            }

            final SamlIdentityProv pOrig = ipl.getProvider();
            String spBaseUrl;
            spBaseUrl = IdentityProviderLookup.buildRequestId(orgId, idpName);
            this.sendResponse(
                SpMetadataWriter.create(UrlUtils.getServiceUrl(orgId), pOrig, spBaseUrl).build()
            );
        } catch (SamlException | ParseException e) {
            Logger.error(e.getClass() + " on sending SAML SP Meta Data for IDP " + idpName);
            this.sendResponse(500, e.getClass() + " for identityProvider");
        } catch (NullPointerException npe) {
            Logger.error("NullPointerException on get SAML SP Meta Data for IDP " + idpName);
            this.sendResponse(500, "NullPointerException for identityProvider");
        } catch (SQLException e) {
            Logger.error("SQLException on get SAML SP Meta Data for IDP " + idpName);
            this.sendResponse(500, "SQLException for identityProvider");
        } finally {
            rc.closeConnection(db);
        }

    }

    /**
     * Runs one broker call on the caller's connection. The URL decides between the authentication
     * request, the login response and logout, and errors that must roll back the transaction leave
     * as IdentityBrokerException.
     */
    private final void processSamlBrokerCall(Connection db) throws IdentityBrokerException {
        Long orgId = this.getOrgId();
        RequestContext rc = RequestContext.getCurrent();
        HttpRequest3 params = this.getRequest();

        final String pLoginTarget = params.getParameter("secsign-target-path");
        final String sUrlService = UrlUtils.getServiceUrl(orgId);

        // Null, a single space and "/" all mean no target, so the post-login URL is the bare
        // service URL. Any other value is appended to it; for example "/portal" gives the service
        // URL followed by "/portal".
        boolean hasTargetUrl = (pLoginTarget != null && !pLoginTarget.equals(" ") && !pLoginTarget.equals("/"));

        if (hasTargetUrl) {
            String msg = "Process SAML Identity Broker Call for post login url '" + pLoginTarget + "'";
            Logger.info(msg);
        }

        final String sPostLoginUrl = hasTargetUrl ? sUrlService + pLoginTarget : sUrlService;

        // Without the licence flag the call only logs an error and returns normally, so the
        // transaction still commits.
        if (!rc.getLicence().hasUseIdpSaml()) {
            Logger.error("Using a SAML IdP is not enabled in the license file.");
        } else {
            String remoteIdpName;
            if (this.requestUrl.isSamlAuthRequest()) {
                // Uses the same prefix stripping as the metadata path: the IdP name follows
                // "/SamlIdentityBrokerAuthorization/".
                remoteIdpName = this.requestUrl.getPath().substring(1 + "SamlIdentityBrokerAuthorization/".length());
                Logger.info("SAML Auth Request with the IDP '" + remoteIdpName + "'.");
                IdentityProviderLookup ipl = new IdentityProviderLookup(orgId, db, remoteIdpName);
                if (ipl.getProvider() == null) {
                    String err = "No SAML IDP '" + remoteIdpName + "' found.";
                    Logger.warn(err);
                    this.showLoginError(err, null, db);
                    return;
                }

                boolean testLogin = false;
                // The test-login flag is read from this request and passed into the authentication
                // request. When the response comes back, the flag is taken from the stored
                // request, not from request parameters.
                if (Boolean.parseBoolean(this.getParameter(new String[]{"testlogin"}))) {
                    testLogin = true;
                    Logger.info("This is a SAML test login");
                }

                this.clearErrorMessages();
                String sophName = this.getParameter("secsign-server-login-onboarding");
                LoginSession session = (LoginSession) this.findSession(sophName, true);
                // The RelayState "losp_" + session name lets the login step find this LoginSession
                // again. It is sent only when that session exists.
                String requestRelayState = session == null ? null : "losp_" + sophName;

                String samlRequest;
                try {
                    // A failure to build the request becomes IdentityBrokerException code 6, which
                    // rolls back the transaction. The built value is used directly as the 303
                    // redirect target.
                    samlRequest = AuthnRequestBuilder.buildXml(
                        AuthnRequestBuilder.create(ipl.getProvider(), orgId),
                        requestRelayState, orgId, ipl.getProvider().getServiceUrl(), ipl.getProvider().getName(), testLogin, null
                    );
                } catch (IOException | SamlException e) {
                    Logger.error(e);
                    throw new IdentityBrokerException("SAML Identity Broker '" + remoteIdpName
                        + "' Login Call encountered an problem while generating a SAML Request. "
                        + e.getMessage()
                        , 6);
                }
                this.redirect(samlRequest, 303, null);
            } else if (this.requestUrl.isSamlLoginRequest()) {
                String samlResponse = params.getParameter("SAMLResponse");
                remoteIdpName = this.requestUrl.getPath().substring(1 + "SamlIdentityBrokerLogin/".length());
                Logger.info("SAML Login Request with the IDP '" + remoteIdpName + "'.");

                IdentityProviderLookup ipl = new IdentityProviderLookup(orgId, db, remoteIdpName);
                if (ipl.getProvider() == null) {
                    String err = "No SAML IDP '" + remoteIdpName + "' found.";
                    Logger.warn(err);
                    this.showLoginError(err, null, db);
                    return;
                }

                // A missing SAMLResponse parameter is checked only after the IdP lookup, so an
                // unknown IdP is reported first.
                if (samlResponse == null) {
                    Logger.error("SAML Identity Broker Login Call encountered an error. The received SAML response is empty. Abort Login call");
                    throw new IdentityBrokerException("SAML Response is not valid", 7);
                }

                List samlSigningKeys = null;
                // The signing certificates come only from the IdP metadata, so an empty metadata
                // URL and a failed fetch both abort the login with code 6.
                if (ipl.getProvider().getMetadataUrl() != null && !ipl.getProvider().getMetadataUrl().isEmpty()) {
                    try {
                        SamlMetadata m = SamlMetadataCache.getMetadata(ipl.getProvider().getMetadataUrl());
                        samlSigningKeys = m.getSigningCerts();
                    } catch (Exception e) {
                        Logger.error(e);
                        Logger.error("Can't get SAML Metadata from URL " + ipl.getProvider().getMetadataUrl() + " for SAML IdP " + ipl.getProvider().getName() + " with OrgId " + ipl.getProvider().getOrgId() + ". The signer of the signature of the SAML response can't be verified.");
                        throw new IdentityBrokerException("Can't get the SAML Metadata.", 6);
                    }
                } else {
                    Logger.error("No SAML Metadata URL is set for the SAML IdP " + ipl.getProvider().getName() + " with OrgId " + ipl.getProvider().getOrgId() + ". The signer of the signature of the SAML response can't be verified. Please add the metadata in the dashboard config.");
                    throw new IdentityBrokerException("No SAML Metadata URL configured. The signer can't be verified.", 6);
                }

                SamlResponse saml;
                // The expected issuer is computed by buildRequestId from the org and the provider
                // name, the same way the metadata endpoint computes the SP base URL it publishes.
                String samlResponseIssuer = IdentityProviderLookup.buildRequestId(orgId, ipl.getProvider().getName());

                try {
                    saml = new SamlResponse(samlResponse, samlResponseIssuer, samlSigningKeys);
                } catch (IdentityBrokerException ex) {
                    // Any error code other than 8 ends the login with an error page and a normal
                    // return. For code 8 the metadata is reloaded with the second argument true
                    // and the response is parsed once more. If the reload fails, the old
                    // certificates are reused, and a second failure propagates and rolls back.
                    if (ex.getErrorCode() != 8) {
                        Logger.error(ex);
                        String err = ex.getMessage();
                        Logger.warn(err);
                        this.showLoginError(err, ex, db);
                        return;
                    }

                    Logger.warn("The SAML Signer of the Response is unknown. Will try to get a fresh copy of the metadata and then retry.");
                    if (ipl.getProvider().getMetadataUrl() != null && !ipl.getProvider().getMetadataUrl().isEmpty()) {
                        try {
                            SamlMetadata m = SamlMetadataCache.loadMetadata(ipl.getProvider().getMetadataUrl(), true);
                            samlSigningKeys = m.getSigningCerts();
                        } catch (Exception e) {
                            Logger.error(e);
                            Logger.error("Can't get a fresh copy of the SAML Metadata from URL " + ipl.getProvider().getMetadataUrl() + " for SAML IdP " + ipl.getProvider().getName() + " with OrgId " + ipl.getProvider().getOrgId());
                        }
                    }

                    saml = new SamlResponse(samlResponse, samlResponseIssuer, samlSigningKeys);
                }

                boolean testLogin = false;
                String inResponseTo = saml.getInResponseTo();
                // A null InResponseTo means the IdP started the login. Otherwise the id must match
                // a stored request of this same IdP, and of this org when both org ids are set. An
                // unknown id, for example one already processed, ends with an error page.
                if (inResponseTo != null) {
                    IdentityProviderLookup.RequestInfo requestInfo = IdentityProviderLookup.findStoredRequest(inResponseTo);
                    if (requestInfo == null) {
                        String err = "The SAML Response is sent in response to the request id " + inResponseTo + " but this request id is unknown. Maybe this response was already processed earlier or it timed out.";
                        Logger.warn(err);
                        this.showLoginError(err, null, db);
                        return;
                    }

                    if (!ipl.getProvider().getName().equals(requestInfo.idpName)) {
                        String err = "The SAML Response with the InResponseTo ID " + requestInfo.requestId + " should be for the identity provider " + requestInfo.idpName + " but is for the identity provider " + ipl.getProvider().getName();
                        Logger.warn(err);
                        this.showLoginError(err, null, db);
                        return;
                    }

                    if (requestInfo.orgId != null && orgId != null && !requestInfo.orgId.equals(orgId)) {
                        String err = "The SAML Response with the InResponseTo ID " + requestInfo.requestId + " should be for the orgid " + requestInfo.orgId + " but is for the orgid " + orgId;
                        Logger.warn(err);
                        this.showLoginError(err, null, db);
                        return;
                    }

                    Logger.info("The SAML Response is sent in response to the request id " + requestInfo.requestId + " which was sent on " + requestInfo.issuedAt);
                    // testLogin comes only from the stored request, so an IdP-initiated response
                    // is never treated as a test login.
                    testLogin = requestInfo.testLogin;
                } else {
                    Logger.info("SAML Login is IDP initiated");
                }

                Logger.info("Received and successfully verified SAML Response from idp '" + remoteIdpName + "'");
                // A test login stores the parsed response under the provider id and redirects to
                // that provider's REST resource instead of logging anyone in. With provider id 12
                // the target ends in "/rest/v1/SAMLIdentityProvider/12", with no doubled slash
                // because the trailing "/" of the service URL is removed.
                if (testLogin) {
                    IdentityProviderLookup.storeResponse(ipl.getProvider().getId(), saml);
                    Logger.info("This is a test login. Redirecting back to dashboard, as there is already a logged-in user.");
                    String url = StringUtils.removeTrailing(sUrlService, "/");
                    this.redirect(url + "/rest/v1/SAMLIdentityProvider/" + ipl.getProvider().getId(), 303, null);
                    return;
                }

                String username = saml.getAuthenticatedUsername(ipl.getProvider().getUsernameAttribute());
                // A null or empty username attribute stops the login with a localized message that
                // names the IdP.
                if (username == null || username.isEmpty()) {
                    Logger.warn("SAML Identity Broker Login Call encountered an error. No username was found in the SAML response!");
                    this.showLoginError(Messages.getMessage(getLanguage(), 70000003, remoteIdpName), null, db);
                    return;
                }

                boolean unsupportedChars = false;
                StringWriter validUserName = new StringWriter(username.length());

                // characters not allowed in SecSign ID usernames are replaced by underscores
                for (int pos = 0; pos < username.length(); ++pos) {
                    char c = username.charAt(pos);
                    // Only ASCII digits, ASCII letters and "-_.@" pass unchanged, so "jo smith#1"
                    // becomes "jo_smith_1" and unsupportedChars is set.
                    if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || "-_.@".indexOf(c) > -1) {
                        validUserName.append(c);
                    } else {
                        Logger.info("The user name '" + username + "' contains at least one illegal character (" + c + "). Will replace it with an underscore.");
                        unsupportedChars = true;
                        validUserName.append('_');
                    }
                }

                SecSignID secSignId = null;
                String usernameBeforeChange = null;
                // When the name had to change, the original SAML name is first looked up as an
                // external username. One hit reuses that SecSign ID, more than one aborts with
                // code 6, and none derives a new free name.
                if (unsupportedChars) {
                    SecSignIdLookup lookup = new SecSignIdLookup(rc, null);

                    try {
                        SecSignID[] ssids = lookup.findByExternalUsername(username, ipl.getProvider().getOrgId(), db);
                        if (ssids != null && ssids.length != 0) {
                            if (ssids.length > 1) {
                                String ssidz = "";

                                for (SecSignID anExistingSsid : ssids) {
                                    ssidz = ssidz + anExistingSsid.getIdName() + " ";
                                }

                                Logger.error("There are " + ssids.length + " SecSign IDs with the external username '" + username + "' but it should have only been one. SecSignIDs: " + ssidz);
                                throw new IdentityBrokerException("There are " + ssids.length + " SecSign IDs with the external username '" + username + "' but it should have only been one.", 6);
                            } else {
                                secSignId = ssids[0];
                                Logger.warn("The SAML username \"" + username + "\" contains characters that are not allowed in SecSign ID usernames. Using the already existing SecSign ID \"" + secSignId.getIdName() + "\".");
                            }
                        } else {
                            String validName = validUserName.toString();
                            int iteration = 0;

                            SecSignID otherSS;
                            // Numbers are appended until findLocalUser finds nobody. If
                            // "jo_smith_1" and "jo_smith_11" both exist, the loop stops at
                            // iteration 2 and the name becomes "jo_smith_12".
                            do {
                                otherSS = ipl.findLocalUser(validName + (iteration > 0 ? String.valueOf(iteration) : ""), db);
                                if (otherSS != null) {
                                    ++iteration;
                                }
                            } while (otherSS != null);

                            validName = validName + (iteration > 0 ? String.valueOf(iteration) : "");
                            Logger.warn("The SAML username \"" + username + "\" contains characters that are not allowed in SecSign ID usernames. Disallowed characters were replaced by underscores. The new SecSign ID username is \"" + validName + "\".");
                            // secSignId stays null here, so the onboarding branch below creates
                            // the user under the new name and records the original one.
                            usernameBeforeChange = username;
                            username = validName;
                        }
                    } catch (ServiceException e) {
                        Logger.error(e);
                        String err = "Can't get SecSign ID for external username '" + username + "'.";
                        Logger.error(err);
                        throw new IdentityBrokerException(err, 6);
                    }
                } else {
                    // Names without replaced characters are matched directly against local users.
                    secSignId = ipl.findLocalUser(username, db);
                }

                if (secSignId == null) {
                    Logger.info("No local user was found for the provided username (" + username + ") send by the SAML Identity Provider '" + remoteIdpName + "'. Start to onboard as a new user.");
                    secSignId = ipl.createUser(username, db);
                    // Storing the original SAML name as an external username lets the next login
                    // with that name find this SecSign ID through findByExternalUsername. Without
                    // it, that lookup would find nothing and the suffix loop would create another
                    // ID. A failure here aborts with code 6.
                    if (usernameBeforeChange != null) {
                        SecSignIdLookup lookup = new SecSignIdLookup(rc, null);

                        try {
                            lookup.addExternalUsername(username, ipl.getProvider().getOrgId(), 21, new String[]{usernameBeforeChange}, db);
                        } catch (ValidationException | ServiceException | SQLException e) {
                            Logger.error(e);
                            String err = "Can't set external username '" + usernameBeforeChange + "' for SecSign ID '" + username + "'.";
                            Logger.error(err);
                            throw new IdentityBrokerException(err, 6);
                        }
                    }

                    UserStatusDao2 uStatusDao = new UserStatusDao2(rc, this.getDatabase());

                    try {
                        UserStatus us = uStatusDao.findCurrentStatus(db, secSignId.getUserIdId());
                        // A failed status update is only logged; the active-status check further
                        // down still runs and can refuse the login.
                        uStatusDao.setUserStatus(secSignId.getUserIdId(), 1L, "SecSign ID Create/SAML Login", secSignId.getUserIdId(), db);
                    } catch (SQLException | ServiceException | ValidationException e) {
                        Logger.error(e);
                        Logger.error("Can't set user to active for first SAML login of '" + secSignId + "'.");
                    }

                    SamlAutoGroupDao lAutoGroupDao = new SamlAutoGroupDao(
                        rc, getDatabase()
                    );
                    try {
                        // Group names are collected first and then assigned in one call. Any
                        // failure, including an auto group named "Anonymous" in any letter case,
                        // escapes to the outer catch, which only logs it, so onboarding continues
                        // without groups.
                        List<SamlAutoGroup> lAutoGroups = lAutoGroupDao.findAutoGroups(
                            ipl.getProvider().getId(), ipl.getProvider().getOrgId(), db
                        );

                        // add user to user groups
                        String[] groupNames = new String[lAutoGroups.size()];

                        int index = 0;
                        for (SamlAutoGroup lAutoGroup : lAutoGroups) {
                            GenericUserGroupDao groupDao = new GenericUserGroupDao(
                                rc, this.getDatabase()
                            );
                            try {
                                GenericUserGroup group = groupDao.findById(
                                    lAutoGroup.getGenericUserGroupId(), db
                                );
                                if (group.getName().equalsIgnoreCase("Anonymous")) {
                                    throw new WorkflowException("Cannot update users of usergroup 'Anonymous' since this group represents users that are anonymous.", 403);
                                } else {
                                    groupNames[index] = group.getName();
                                    ++index;
                                }
                            } catch (Exception ex) {
                                throw new WorkflowException("User groups of secsign id cannot be updated: "
                                        + ex.getMessage(), 500, ex
                                );
                            }
                        }

                        // put secsignid to usergroups
                        SecSignIdLookup lSsidLookup = new SecSignIdLookup(rc, this.getDatabase());
                        UserGroupMemberDao lUgMemberDao = new UserGroupMemberDao(
                            rc, this.getDatabase()
                        );
                        try {
                            // Memberships are updated for the user ID id that resolveId finds for the
                            // SecSign ID's name.
                            long userId = lSsidLookup.resolveId(secSignId.getIdName(), ipl.getProvider().getOrgId(), db);

                            List<Long> userIds = new ArrayList<>();
                            userIds.add(userId);
                            // The assignment carries the provider's org id, the same one used to
                            // find the auto groups and to resolve the user ID id.
                            UserGroupAssignment create = new UserGroupAssignment();
                            create.setUserIdId(userId);
                            create.setGroupNames(groupNames);
                            create.setOrgId(ipl.getProvider().getOrgId());
                            try {
                                lUgMemberDao.assignGroups(db, create);
                            } catch (Exception ex) {
                                throw new WorkflowException(
                                    "User groups of secsign id cannot be updated: " + ex.getMessage(),
                                    500, ex
                                );
                            }
                        } catch (Exception ex) {
                            throw new WorkflowException("User groups of secsign id cannot be updated: " + ex.getMessage(), 500, ex);
                        }
                    } catch (Exception ex) {
                        Logger.error(
                            "Error updating auto groups for external LDAP Directory " + ipl.getProvider().getId()
                        );
                        Logger.error(ex);
                    }


                } else {
                    Logger.info("Local user '" + secSignId.getIdName() + "' found. Create normal server session.");
                }

                // Applies to existing and newly created users alike. Any status other than
                // EmailValidator.STATUS_ACTIVE shows a localized error and returns before a
                // session exists; a SQLException aborts with code 6.
                try {
                    UserStatusDao2 uStatusDao = new UserStatusDao2(rc, this.getDatabase());
                    UserStatus us = uStatusDao.findCurrentStatus(db, secSignId.getUserIdId());
                    if (us.getUserStatusTypeId().longValue() != EmailValidator.STATUS_ACTIVE) {
                        String err = Messages.getMessage(getLanguage(), 30000300, this.getServerUrl());
                        Logger.warn("Can't login user by SAML, as the internal user '" + username + "' is deactivated (userStatusType=" + us.getUserStatusTypeId() + ").");
                        this.showLoginError(err, null, db);
                        return;
                    }
                } catch (SQLException e) {
                    Logger.error(e);
                    String err = "Can't check state for SAML Login of internal user '" + username + "'.";
                    Logger.error(err);
                    throw new IdentityBrokerException(err, 6);
                }

                BaseSession acs = this.getSession();

                try {
                    // User data from the response is written first. The session is then created
                    // for the SecSign ID name, passing the current session, 9 and false.
                    ipl.updateFromSaml(secSignId, saml, db);
                    BaseSession samlSession = this.createSession(acs, secSignId.getIdName(), 9, false);

                    // For a Type9Session, every attribute source of the provider is checked. Each
                    // LDAP directory that contains the user overwrites the directory reference, so
                    // the last match in list order wins. A connector error aborts the login.
                    if (samlSession instanceof Type9Session) {
                        ((Type9Session) samlSession).setIdpName(remoteIdpName);

                        ExtLdapDirSqlDao directoryHandler = new ExtLdapDirSqlDao(rc, null);

                        //try to find the user in the external ldap directories of this idp
                        SamlAttrSourceDao attrSourceDao = new SamlAttrSourceDao(rc, this.getDatabase());
                        List<SamlAttrSource> relevantDirs = attrSourceDao.findSources(ipl.getProvider().getId(), ipl.getProvider().getOrgId(), db);

                        for (SamlAttrSource dir : relevantDirs) {
                            try {
                                LdapAccount ldapDir = directoryHandler.getConnector(dir.getExtLdapDirId(), ipl.getProvider().getOrgId(), true, db);

                                if (ldapDir.containsUser(secSignId.getIdName())) {
                                    Logger.info("Found user " + secSignId.getIdName() + " in extLDAPDir with id " + ldapDir.getId() + " (" + ldapDir.getName() + "). Set as dir to use.");
                                    ((Type9Session) samlSession).setDirectoryRef(ldapDir.getId());
                                } else {
                                    Logger.info("User " + secSignId.getIdName() + " not found in extLDAPDir with id " + ldapDir.getId() + " (" + ldapDir.getName() + ") ");
                                }
                            } catch (Exception ex) {
                                throw new IdentityBrokerException(
                                    "Could not get the active LDAP server to look up user details after the SAML login.",
                                    6, ex);
                            }
                        }
                    }

                    // The usage entry is dated by the session's last access time after
                    // markLoggedIn, and a failed insert is only logged.
                    samlSession.markLoggedIn(db);
                    Date dtIssuedAt = new Date(samlSession.getLastAccessTime());
                    UsageLogBl uUsageLogBl = new UsageLogBl(rc, this.getDatabase());

                    try {              // set login history for the SAML login
                        SecSignIDUse u = new SecSignIDUse();
                        u.setSecSignIdKey(secSignId.getId());
                        u.setUseType(SecSignIDUseType.UseType.USE_TYPE_PASSWORD_AUTHENTICATION);
                        u.setInfo("");
                        u.setServiceUrl(ipl.getProvider().getServiceUrl());
                        u.setProtocol("SAML");
                        u.setServiceName(ipl.getProvider().getServiceUrl());
                        u.setIpAddress(this.getClientAddress().getHostAddress());
                        u.setHostName(this.getClientAddress().getHostName());

                        u.setUseDate(dtIssuedAt);
                        uUsageLogBl.insert(u, db);
                    } catch (ValidationException | ServiceException | SQLException e) {
                        Logger.error(e);
                        Logger.error("Can't set login history for SAML login of '" + secSignId + "'.");
                    }


                    String targetURL = sPostLoginUrl;
                    LoginSession lLoginHandler = null;
                    // A RelayState of the form "losp_<name>" resumes the LoginSession stored by
                    // the authentication request. That handler then decides the redirect target
                    // through its "sendredirect" entry.
                    if (this.hasParameter("RelayState")) {
                        String requestRelayState = this.getParameter(new String[]{"RelayState"});
                        if (StringUtils.isNotBlank(requestRelayState) && requestRelayState.startsWith("losp_")) {
                            lLoginHandler = (LoginSession) this.findSession(requestRelayState.substring("losp_".length()), true);
                        }
                    }

                    // A resumed handler that is not yet prepared is started with this SecSign ID
                    // first. Its updateStepSigners result replaces the post-login target; for
                    // OidcLoginHandler that is the authorization-code redirect.
                    if (lLoginHandler != null) {
                        if (!lLoginHandler.isPrepared()) {
                            lLoginHandler.startLoginSession(secSignId, this, rc, db);
                        }

                        Map lResults = lLoginHandler.updateStepSigners(targetURL, db);
                        targetURL = (String) lResults.get("sendredirect");
                    }

                    // The redirect carries the new session's cookie.
                    this.redirect(targetURL, 303, CollectionUtil.toList(new CookieSpec[]{samlSession.getCookie()}));
                } catch (Exception e) {
                    // Every exception during session setup, resume and redirect is rewrapped as
                    // IdentityBrokerException code 6 with the provider name and service URL, so
                    // the transaction rolls back.
                    String msg = "Could not create a SAML identity broker session during an identity broker login attempt. conflicted identity broker: '" + ipl.getProvider().getName() + "' with the configured Service Url " + ipl.getProvider().getServiceUrl() + "'. Errormessage: " + e.getMessage();
                    Logger.error(msg);
                    throw new IdentityBrokerException(msg, 6, e);
                }
            } else if (this.requestUrl.isSamlLogoutRequest()) {
                Logger.info("Processing an SAML IdentityBroker Logout call.");
                // Only a Type9Session found by the session-id parameter is logged out; any other
                // result only logs a warning.
                BaseSession bo = findSession(getParameter("secsign-server-session-id"), false);

                if (bo instanceof Type9Session) {
                    // The IdP name follows "/SamlIdentityBrokerLogout/" in the path, as on the
                    // other broker paths. An unknown name shows the login error page with no
                    // message.
                    String idp = this.requestUrl.getPath().substring(1 + "SamlIdentityBrokerLogout/".length());
                    Logger.info("SAML Logout Request with the IDP '" + idp + "'.");

                    IdentityProviderLookup ipl = new IdentityProviderLookup(orgId, db, idp);
                    if (ipl.getProvider() == null) {
                        Logger.info("No SAML IDP '" + idp + "' found.");
                        showLoginError(null, null, db);
                        return;
                    }
                    Logger.info("Session in IdentityBroker Logout Call is SamlIdentityBrokerSession");

                    // The provider's logout URL is used when it is not blank; otherwise the
                    // default redirect is used.
                    String sLogoutUrl = DefaultRedirect.getUrl();
                    if (StringUtils.isNotBlank(ipl.getProvider().getLogoutUrl())) {
                        sLogoutUrl = ipl.getProvider().getLogoutUrl();
                    }
                    bo.close();
                    bo.close();

                    redirect(sLogoutUrl, 303, null);
                } else {
                    Logger.warn("There is no SAMLIdentityBrokerSession to do a Logout.");
                }
            }
        }

    }
}

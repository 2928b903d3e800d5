/*
 * Tracks one user's way through a multi-step login and onboarding, and answers each finished step
 * with a redirect to the next page. startLoginSession must run first: it works out the allowed and
 * set-up login methods, the active method and the trusted-device settings. After that,
 * selectLoginMethod, selectAuthMethod and resolveNextLoginStep move a set of shared flags forward:
 * sessionState, passwordRequired, onboardingPending, partiallyAuthenticated and loggedIn.
 * resolveNextLoginStep calls updateSessionState and then findNextLoginStep, and
 * buildForwardResponse turns the chosen step into a map holding a "sendredirect" URL.
 * isRequestAllowed checks incoming page requests against the same flags, and completeLogin saves
 * the outcome to the database.
 */
package welroren.secsignerext;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GrpLoginMethod;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.SecSignIDUseType;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserIdLgnType;
import welroren.user.bo.UserIdTrustedId;

/**
 * Keeps the login state per session. Most methods read allowedLoginMethods and setupLoginMethods,
 * which only startLoginSession assigns, so that method must be called before the step, selection
 * and forwarding methods.
 */
public class LoginSession extends ExternalUserSession
{

    /**
     * The phase the session expects next. It starts as LOGIN. selectLoginMethod and
     * startOnboardingSession switch it to ONBOARDING, and completeOnboarding switches it back to
     * LOGIN.
     */
    private SessionState sessionState = SessionState.LOGIN;
    /**
     * Set when a chosen method is not yet set up and emailVerified is false. While it is set, the
     * user must first authenticate with the active method before the new method is onboarded.
     * updateSessionState clears it once a step of the same family is confirmed.
     */
    private boolean onboardingPending;
    /**
     * Means a password step is still owed before the active method counts. updateSessionState
     * clears it when a PASSWORD step is reported back.
     */
    private boolean passwordRequired;
    /**
     * Set when a login step matching the active method's family completes. isLoginComplete also
     * needs the other flags to be clear.
     */
    private boolean loggedIn;
    /**
     * Set by markPrepared at the end of startLoginSession. Until then, canProceed and
     * isRedirectDone treat the session as free to continue.
     */
    private boolean prepared;
    /**
     * The next four flags are copied from the org's dashboard settings by
     * loadTrustedDeviceSettings. Each is a straight copy of one settings flag.
     */
    private boolean trustedDeviceRequired;
    private boolean adRequired;
    private boolean emailVerified;
    /**
     * Stays true until loadTrustedDeviceSettings overwrites it with the settings flag.
     */
    private boolean allowSkip = true;
    private boolean passwordResetRequired;
    /**
     * The org of the loaded SecSignID, which can be a tenant of the session's org. getOrgId
     * returns it in preference to the base session's org once it is set.
     */
    private Long orgId;


    /**
     * True once a first factor is proven. That happens through a matching trusted-device token, a
     * MAIL_OTP_WITH_PW or PASSWORD step while trusted devices are required, or a confirmed
     * password for a two-step method.
     */
    private boolean partiallyAuthenticated;
    /**
     * The method the user logs in with. For a two-step method, the PASSWORD step is handled
     * through passwordRequired, not by changing this field.
     */
    private LoginMethod activeLoginMethod;

    /**
     * The method being onboarded. completeOnboarding promotes it to the active method.
     */
    private LoginMethod onboardingLoginMethod;

    /**
     * Methods assigned through the user's groups. setupLoginMethods is always a subset of it, or
     * equal to it, so two sets that each hold one element hold the same method.
     */
    private Set<LoginMethod> allowedLoginMethods;
    private Set<LoginMethod> setupLoginMethods;

    /**
     * Set by startLoginSession and reloaded by resolveNextLoginStep. getUserName returns its name
     * once it is present.
     */
    private SecSignID secSignId;
    /**
     * True when the session carried LDAP credentials when startLoginSession ran. It skips repeated
     * password steps and changes the fallback method choice.
     */
    protected boolean ldapUser;

    /**
     * Once set, resolveNextLoginStep always forwards to the password page, and isRequestAllowed
     * admits only LOGIN/PASSWORD requests.
     */
    private boolean passwordSetupPending;

    /**
     * When present, dumpSession prints only its stack trace, and reportLoginFailure logs it as the
     * failure reason.
     */
    private Exception loginError;

    /**
     * This flag and userFound below only choose the reason text that reportLoginFailure and
     * dumpSession log.
     */
    private boolean locked;


    private boolean userFound;

    /**
     * When non-empty, updateStepSigners forwards here first, ahead of the URL passed in by the
     * caller. Short sessions also end here.
     */
    private String tenantUrl;
    /** The directory (LDAP) whose password the user logged in with, or null. */
    private String directoryName;
    /**
     * Cleared by startLoginSession. Otherwise it is only read and written through its accessors.
     */
    private String redirectTarget;
    private String optionalUrl;
    /**
     * The last URL built by buildForwardResponse, including any onboarding query. recoverForward,
     * reForward, canProceed and isRedirectDone read it.
     */
    private String forwardTarget;

    /**
     * An ordered trail of forward URLs and notes for this session. dumpSession numbers its entries
     * from 0.
     */
    private List<String> loginSteps = new LinkedList<>();

    private boolean shortSession;

    /**
     * A free map for callers. It is not read inside this class.
     */
    private Map<String, Object> sessionData = new HashMap<>();

    /**
     * Written by loadTrustedDeviceToken when the token cookie matches zero rows or more than one
     * row. It replaces the cookie under the same name.
     */
    public static final CookieSpec defaultUser = new CookieSpec("secsign-server-usr", "123", null, true, false, true);

    /**
     * Sets the timeout from the server's login session setting, converted from minutes to seconds:
     * for example, 10 minutes gives 600. RequestContext.getCurrent() must return a context when
     * the session is built.
     */
    public LoginSession(String sessionKey, String userName, InetAddress address, String userAgent, Long orgId)
    {
        super(sessionKey, userName, address, userAgent, orgId);
        sessionTimeout = TimeUnit.MINUTES.toSeconds(RequestContext.getCurrent().getServerSettings().getLoginSessionTimeoutMinutes());
    }

    /**
     * The fixed type code. BaseSession.getSessionTypeName turns it into the name printed by
     * dumpSession and isRequestAllowed.
     */
    @Override
    public int getSessionType()
    {
        return 14;
    }

    public LoginMethod getActiveLoginMethod()
    {
        return activeLoginMethod;
    }

    public void setActiveLoginMethod(LoginMethod activeLoginMethod)
    {
        this.activeLoginMethod = activeLoginMethod;
    }

    public LoginMethod getOnboardingLoginMethod()
    {
        return onboardingLoginMethod;
    }

    public Set<LoginMethod> getAllowedLoginMethods()
    {
        return allowedLoginMethods;
    }

    public Set<LoginMethod> getSetupLoginMethods()
    {
        return setupLoginMethods;
    }

    /**
     * Returns false only when the allowed set is non-empty and none of its methods is single-step.
     * A null or empty set counts as true, so this can be true before startLoginSession has run.
     */
    public boolean hasAllowedLoginMethods()
    {
        return allowedLoginMethods == null || allowedLoginMethods.isEmpty() || allowedLoginMethods.stream().anyMatch(LoginMethod::isSingleStepLoginType);
    }

    /**
     * True when hasAllowedLoginMethods is false. Otherwise true only when an active method exists
     * and is not single-step. With no active method, the result is false.
     */
    public boolean needsLoginMethodSetup()
    {
        if (!hasAllowedLoginMethods())
        {
            return true;
        }
        if (activeLoginMethod == null || activeLoginMethod.isSingleStepLoginType())
        {
            return false;
        }
        return true;
    }

    /**
     * True exactly when the active method is single-step. canProceed blocks such sessions while
     * the org does not require trusted devices.
     */
    public boolean isActiveMethodSecondFactor()
    {
        return activeLoginMethod != null && activeLoginMethod.isSingleStepLoginType();
    }


    /**
     * Uses the token already stored on the session, or else the "secsign-server-usr" cookie. It
     * marks the session partially authenticated only when exactly one stored row matches the token
     * and that row belongs to the same user id as the login name. loadSecSignId throws when the
     * name is unknown; startLoginSession catches that and logs it.
     */
    public void loadTrustedDeviceToken(String loginName, BaseRequestHandler request, RequestContext requestCtx, Connection dbConn)
            throws SQLException, ServiceException
    {
        Logger.info("Login: Loads the trusted device token for the user: " + loginName);
        String trustedDeviceToken;
        if (getTrustedDeviceToken() != null)
        {
            trustedDeviceToken = getTrustedDeviceToken();
        }
        else
        {
            trustedDeviceToken = request.getCookie("secsign-server-usr");
        }
        if (StringUtils.isEmpty(trustedDeviceToken))
        {
            Logger.info("Login: No trusted device token was found for the user: " + loginName);
            return;
        }
        UserIdTrustedIdDao userIdTrustedIdDao = new UserIdTrustedIdDao(requestCtx, request.getDatabase());
        List<UserIdTrustedId> asList = userIdTrustedIdDao.findByToken(trustedDeviceToken, dbConn);
        // Zero rows and several rows are both treated as failure, and the cookie is overwritten.
        if (asList.size() != 1)
        {
            request.addCookie(defaultUser);
            Logger.info("Login: Failed to load the trusted device token for the user '" + loginName + "' because there was none found or one is assigned to more than one person!");
            return;
        }
        SecSignID sid = loadSecSignId(loginName, getOrgId(), requestCtx, dbConn);
        Long trustedDeviceUserId = asList.get(0).getUserIdId();
        Long loggedInUserId = sid.getUserIdId();
        // A token that belongs to a different user leaves the session unchanged and is not logged.
        if (loggedInUserId.equals(trustedDeviceUserId))
        {
            setTrustedDeviceToken(trustedDeviceToken);
            partiallyAuthenticated = true;
            Logger.info("Login: Successfully loaded the trusted device token for the user: " + loginName);
        }
    }

    /**
     * getOrgId already prefers orgId, so both branches of the ternary give the same org. This
     * should run after orgId is set in startLoginSession, so that a tenant user gets the tenant's
     * settings.
     */
    public void loadTrustedDeviceSettings()
    {
        DashboardSettings dashboardSettings = LocalizerFactory.getLocalizer(orgId != null ? orgId : getOrgId()).getDashboardSettings();
        trustedDeviceRequired = dashboardSettings.isTrustedDevice();
        adRequired = dashboardSettings.isDisplayDetailedErrorMessages();
        emailVerified = dashboardSettings.isAllowOnboardingWithoutAuth();
        allowSkip = dashboardSettings.isFakePwLogin();
    }

    /**
     * Returns false for a null ID or when no method is set up. Throws WorkflowException when the
     * ID's org is neither the session's org nor a tenant of it. It resets the per-attempt flags,
     * so calling it again on the same session starts over. It ends with markPrepared in both
     * non-throwing outcomes.
     */
    public boolean startLoginSession(SecSignID sid, BaseRequestHandler request, RequestContext requestCtx, Connection dbConn) throws WorkflowException
    {
        Logger.info("Login: Setting up login session for user " + sid);
        if (sid == null)
        {
            return false;
        }

        secSignId = sid;
        Long orgId = secSignId.getOrgId();
        // A mismatch is allowed only for tenants. A ServiceException from the tenant check is
        // rethrown as WorkflowException.
        if (!BooleanUtil.isEqual(orgId, getOrgId()))
        {
            Logger.warn("Login: The org ID of the session is different than the org ID of the SecSign ID user to be logged in: " + secSignId.getOrgId() + " != " + getOrgId() + ". Will check if the user is part of a tenant.");
            try
            {
                if (!OrgManager.isTenantOf(orgId, getOrgId(), dbConn))
                {
                    Logger.error("Login: The user '" + secSignId.getSecSignId() + "' is neither part of the Org " + getOrgId()
                            + " nor of any of it's tenants.");
                    throw new WorkflowException("This user is not allowed to login!");
                }
            }
            catch (ServiceException se)
            {
                throw new WorkflowException("Can't check parentorgid for " + orgId + " because it's not a tenant", se);
            }
        }

        // From here on, getOrgId returns the ID's org, so the method lookups below run against the
        // tenant org.
        this.orgId = orgId;
        // secSignId is already set, so getUserName now returns the SecSignID's name and not the
        // name the session was created with.
        String loginName = getUserName();
        allowedLoginMethods = lookupAllowedLoginMethods(loginName, dbConn);
        // Clears onboarding and redirect state left by an earlier attempt on the same session
        // object.
        this.onboardingLoginMethod = null;
        this.onboardingPending = false;
        this.passwordRequired = false;
        this.partiallyAuthenticated = false;
        this.redirectTarget = null;
        this.optionalUrl = null;
        passwordResetRequired = BooleanUtil.isTrue(sid.getPasswordResetFlag());
        ldapUser = getLdapCredentials() != null;
        loadTrustedDeviceSettings();
        // Trusted-device lookup errors are only logged. The user simply stays not partially
        // authenticated and must pass a MAIL_OTP_WITH_PW or PASSWORD step first.
        if (trustedDeviceRequired)
        {
            try
            {
                loadTrustedDeviceToken(loginName, request, requestCtx, dbConn);
            }
            catch (SQLException | ServiceException se)
            {
                Logger.error(se, "Login: Failed to validate the trusted device id cookie for the user: " + loginName);
            }
        }
        // lookupSetupLoginMethods needs allowedLoginMethods, which is assigned above. On failure
        // the setup set becomes empty, which later makes this method return false.
        Long activeLoginMethodId = null;
        try
        {
            activeLoginMethodId = getActiveLoginMethodId(requestCtx, dbConn);
            setupLoginMethods = lookupSetupLoginMethods(requestCtx, dbConn);
        }
        catch (SQLException | ServiceException se)
        {
            Logger.error(se, "Login: Failed to get the active login method and setup login methods for the user: " + loginName);
            setupLoginMethods = new HashSet<>();
        }
        // Legacy fallback when no group assigns any method. It picks one method in this order:
        // PASSWORD for LDAP users; PASSWORD when the last recorded use was a password login;
        // otherwise the profile's login type, falling back to PASSWORD when the user has no
        // device. The user is then added to that type's groups.
        if (allowedLoginMethods.isEmpty())
        {
            Logger.warn("Login: Failed to initialize a proper login session. No allowed login methods found for the user '" + loginName + "' ! Use the old logintype to assign the user to the according user groups.");
            LoginMethod loginMethod = null;
            try
            {
                IdProfileUpdater profileDao = new IdProfileUpdater(requestCtx, null);
                IdProfile idProfile = profileDao.loadProfile(secSignId, dbConn);
                List<LdapAccount> activeLDAPs = new ExtLdapDirSqlDao(requestCtx, null).findDirectories(3, getOrgId(), dbConn);
                boolean ldapBinding = false;
                Long extLDAPId = idProfile.getExtLdapDirId();
                // Active directories are scanned only when the profile has no directory id or the
                // session lacks LDAP credentials. The scan stops at the first directory containing
                // the user.
                if (extLDAPId == null || !ldapUser)
                {
                    if (activeLDAPs != null && !activeLDAPs.isEmpty())
                    {
                        Logger.info("Login: The user '" + loginName + "' will be looked up in all active LDAPs.");
                        for (LdapAccount activeLDAP : activeLDAPs)
                        {
                            ldapBinding = activeLDAP.containsUser(sid.getSecSignId());
                            if (ldapBinding)
                            {
                                break;
                            }
                        }
                    }
                }
                // Any one of the three signs, a profile directory id, a directory match or session
                // LDAP credentials, is enough to pick PASSWORD.
                if (extLDAPId != null || ldapBinding || ldapUser)
                {
                    Logger.info("Login: The user '" + loginName + "' was found to be an LDAP user and will be set to login using password.");
                    loginMethod = LoginMethod.PASSWORD;
                }
                else
                {
                    Logger.info("Login: The user '" + loginName + "' was not found to be an LDAP user. Will check past login history.");
                    UsageLogBl ulBL = new UsageLogBl(requestCtx, null);

                    SecSignIDUse secSignIDUse = ulBL.getLastUse(sid.getId(), (String) null, dbConn);
                    boolean hasUsedPassword = secSignIDUse != null
                            && secSignIDUse.getUseType() != null
                            && secSignIDUse.getUseType() == SecSignIDUseType.UseType.USE_TYPE_PASSWORD_AUTHENTICATION;
                    if (hasUsedPassword)
                    {
                        Logger.info("Login: The user '" + loginName + "' last logged in using a password so this will be set as the login method.");
                        loginMethod = LoginMethod.PASSWORD;
                    }
                    else
                    {
                        loginMethod = LoginMethod.fromCode(sid.getLoginType());
                        Logger.info("Login: The user '" + loginName + "' login type from profile is: " + loginMethod);
                        if (loginMethod != LoginMethod.PASSWORD)
                        {
                            Logger.info("Login: The set login type from the profile is not password for the user '" + loginName + "'. Making sure that they have a device setup that allows for a SecSignId app login.");
                            boolean hasDevice = requestCtx.getDeviceService().hasDevice(sid, dbConn);
                            if (!hasDevice)
                            {
                                Logger.info("Login: No device was found for the user '" + loginName + "'. Will default them to login using a password.");
                                loginMethod = LoginMethod.PASSWORD;
                            }
                        }
                    }
                }
                // Group assignment uses the legacy code of the chosen method. Lookup errors jump
                // to the catch below, but the single-method sets are still built afterwards.
                assignLegacyLoginTypeGroups(loginMethod.getCode(), sid, requestCtx, dbConn);
            }
            catch (ServiceException | SQLException e)
            {
                String legacyLoginTypeName = loginMethod != null ? loginMethod.getLoginTypeName() : "null";
                Logger.error(e, "Login: Failed to add the SecSignID '" + loginName + "' to the user groups for the LoginType '" + legacyLoginTypeName + "(" + loginMethod + ")'");
            }
            // Both sets hold just the chosen method, so the single-method rule below makes it
            // active. If an exception came before a method was chosen, the single element is null.
            allowedLoginMethods = new HashSet<>();
            allowedLoginMethods.add(loginMethod);
            setupLoginMethods = new HashSet<>();
            setupLoginMethods.add(loginMethod);
        }
        // A stored active method counts only while it is still set up. Otherwise the user is sent
        // to method selection later.
        activeLoginMethod = LoginMethod.fromCode(activeLoginMethodId);
        if (!setupLoginMethods.contains(activeLoginMethod))
        {
            Logger.info("Login: The active login method is no longer setup for the user :" + loginName);
            activeLoginMethod = null;
        }
        // With one allowed and one set-up method, that method becomes active whatever was stored.
        // For example, allowed {X} and setup {X} make X active.
        if (allowedLoginMethods.size() == 1 && setupLoginMethods.size() == 1)
        {
            Logger.info("Login: One active login method and one set up login method were found for the user '" + loginName + "' will set that login method as the active method.");
            activeLoginMethod = allowedLoginMethods.stream().findFirst().get();
        }
        // Methods that include a password, the two-step kind, start with the password step.
        if (activeLoginMethod != null && activeLoginMethod.isSupportedByLoginType())
        {
            Logger.info("Login: The active login method requires a password login.");
            passwordRequired = true;
        }
        markPrepared();
        // Callers see false here even though the session is prepared. An LDAP password-only user
        // can still log in.
        if (setupLoginMethods.isEmpty())
        {
            Logger.info("Login: No set up login methods found in the SecSign-ID-Server for the user '" + loginName + "'. If this user comes from an LDAP server and shall use a password-only login, then this is ok.");
            return false;
        }
        return true;
    }

    //Assigns the userprofile to the groups of the given legacy login type in addition to its current groups
    private void assignLegacyLoginTypeGroups(int loginTypeCode, SecSignID sid, RequestContext requestCtx, Connection dbConn) throws ServiceException, SQLException
    {
        Long orgId = getOrgId();
        List<String> groupNames = new LinkedList<>();
        List<UserGroup> groupList = LoginMethodService.getGroupsForLoginType(orgId, dbConn, (long) loginTypeCode);
        for (UserGroup userGroup : groupList)
            groupNames.add(userGroup.getName());

        // No groups for the type means nothing to assign, so the user's membership is left
        // untouched.
        if (groupNames.isEmpty())
            return;

        Long userIdId = sid.getUserIdId();
        UserGroupDao userGroupDao = new UserGroupDao(requestCtx, null);
        String[] existingGroups = userGroupDao.getGroupNames(userIdId, orgId, false, dbConn);
        //Add the groups of the login type
        String[] groupNamesToSet = Arrays.copyOf(existingGroups, existingGroups.length + groupNames.size());
        for (int i = 0; i < groupNames.size(); i++)
        {
            String groupName = groupNames.get(i);
            groupNamesToSet[existingGroups.length + i] = groupName;
        }
        //Assign the userprofile to the new list of groups
        UserGroupAssignment assignment = new UserGroupAssignment();
        assignment.setUserIdId(userIdId);
        assignment.setGroupNames(groupNamesToSet);
        assignment.setOrgId(orgId);
        UserGroupMemberDao groupMemberdao = new UserGroupMemberDao(requestCtx, null);
        try
        {
            groupMemberdao.assignGroups(dbConn, assignment);
        }
        catch (Exception e)
        {
            Logger.error(e, "Login: Failed to assign the SecSign ID to the usergroups to replace the deprecated login types!");
        }
    }

    public SecSignID getSecSignId()
    {
        return secSignId;
    }

    /**
     * Loads the SecSign ID of the user name in the org from the database.
     */
    protected SecSignID loadSecSignId(String userName, Long orgId, RequestContext requestCtx, Connection dbConn) throws SQLException, ServiceException
    {
        SecSignID sid = new SecSignIdLookup(requestCtx, null).findByName(userName, orgId, dbConn);
        if (sid == null)
        {
            throw new ServiceException("There is no SecSign ID '" + userName + "' in the org " + orgId + ".");
        }
        return sid;
    }

    public Map<String, Object> getSessionData()
    {
        return sessionData;
    }

    public void setSessionData(Map<String, Object> sessionData)
    {
        this.sessionData = sessionData;
    }

    /**
     * Returns false and changes nothing when the method is not allowed. A set-up method becomes
     * active at once. A method that is not set up moves the session to ONBOARDING and keeps the
     * current active method, which may then be needed to confirm the user before onboarding.
     */
    public boolean selectLoginMethod(LoginMethod newMethod)
    {
        boolean allowed = allowedLoginMethods.contains(newMethod);
        boolean setup = setupLoginMethods.contains(newMethod);
        Logger.info("Login: Attempt to set loginMethod " + newMethod.toString() + " (" + newMethod.getLoginTypeDescription() + ") for user:" + getUserName());
        if (allowed)
        {
            Logger.debug("Login: New loginMethod is allowed.");
            if (setup)
            {
                Logger.info("Login: New loginMethod is setup.");
                sessionState = SessionState.LOGIN;
                activeLoginMethod = newMethod;
                // Runs before onboardingPending is cleared on the next line, so an onboarding
                // still pending from an earlier selection still affects the result.
                passwordRequired = requiresPasswordStep();
                onboardingPending = false;
                loginSteps.add("(new login method selected -> " + newMethod + ")");
            }
            else
            {
                Logger.info("Login: New loginMethod is not setup.");
                sessionState = SessionState.ONBOARDING;
                onboardingLoginMethod = newMethod;
                // emailVerified is copied from the onboarding-without-auth setting. When it is
                // true, no confirming login is demanded before onboarding.
                onboardingPending = !emailVerified;
                loginSteps.add("(new login method selected -> " + newMethod + " and needs to be onboarded)");
            }
            return true;
        }
        else
        {
            Logger.info("Login: New loginMethod is not allowed.");
            return false;
        }
    }

    /**
     * LDAP users never need it, because the directory already checked their password. During
     * pending onboarding, only users who are not yet partially authenticated need it. Otherwise
     * the result follows isSingleStepLoginType of the active method, which must then be non-null.
     */
    private boolean requiresPasswordStep()
    {
        if (ldapUser)
        {
            return false;
        }
        if (onboardingPending)
        {
            if (!partiallyAuthenticated)
            {
                return true;
            }
            return false;
        }
        return activeLoginMethod.isSingleStepLoginType();
    }

    /*
          An AuthMethod is a component of a login. So if the login method is a two step login of 'Pwd' + InApp', then the AuthMethod would be either a 'Pwd' or 'InApp'.
     */
    public boolean selectAuthMethod(Integer authMethodCode)
    {
        LoginMethod authMethod = LoginMethod.fromCode(authMethodCode);
        boolean setup = setupLoginMethods.contains(authMethod);
        Logger.info("Login: Attempt to set authMethod for user:" + getUserName());
        if (setup)
        {
            Logger.debug("Login: New authMethod is setup.");
            activeLoginMethod = authMethod;
            if (activeLoginMethod.isSupportedByLoginType())
            {
                passwordRequired = true;
            }
            return true;
        }
        else
        {
            Logger.debug("Login: new authMethod is not setup.");
            return false;
        }
    }

    /**
     * Asks for the "DASHBOARD" methods of the user's groups at the client address. A null name or
     * a lookup error gives an empty set, which triggers the legacy fallback in startLoginSession.
     */
    private Set<LoginMethod> lookupAllowedLoginMethods(String loginName, Connection dbConn)
    {
        Logger.info("Login: Looking up the allowed login methods for: " + loginName);
        Set<LoginMethod> loginMethods = new HashSet<>();
        if (loginName != null)
        {
            try
            {
                for (GrpLoginMethod grpLoginMethod : LoginMethodService.getLoginMethods("DASHBOARD", loginName, getAddress(), null, getOrgId(), dbConn))
                {
                    loginMethods.add(LoginMethod.fromCode(grpLoginMethod.getLoginTypeId()));
                }
            }
            catch (ServiceException | SQLException e)
            {
                Logger.error(e, "Login: Failed to get login methods for the user '" + loginName + "'");
            }
        }
        return loginMethods;
    }

    /**
     * Keeps the allowed methods whose code appears among the device service's set-up codes. For
     * example, allowed {A, B} and codes {code of B, some other code} give {B}. It needs
     * allowedLoginMethods to be assigned before it runs.
     */
    private Set<LoginMethod> lookupSetupLoginMethods(RequestContext requestContext, Connection dbConn) throws WorkflowException, SQLException, ServiceException
    {
        Logger.info("Login: Looking up the set up login methods for: " + getUserName());
        SecSignID sid = loadSecSignId(getUserName(), getOrgId(), requestContext, dbConn);
        Set<Integer> loginTypeCodes = requestContext.getDeviceService().getSetupLoginTypeCodes(sid, ldapUser, dbConn);
        Set<LoginMethod> setupLoginMethods = new HashSet<LoginMethod>();
        for (LoginMethod method : allowedLoginMethods)
        {
            if (loginTypeCodes.contains(method.getCode()))
            {
                setupLoginMethods.add(method);
            }
        }
        return setupLoginMethods;
    }


    /**
     * isSsoAllowed returns true, so the guard passes. The session is marked authenticated without
     * any login step, and the user goes to the final destination.
     */
    public Map<String, Object> loginWithSso(String tenantUrl, BaseRequestHandler request, Connection dbConn) throws WorkflowException
    {
        if (!isSsoAllowed())
        {
            throw new WorkflowException("Login: The session attempted to skip the login even though it's not allowed!");
        }
        Logger.info("Login: The settings allow for SSO and as there is already a logged in session in this browser, the user will be forwarded as logged in.");
        super.markAuthenticated();
        request.addCookie(createDefaultSettings());
        return updateStepSigners(tenantUrl, dbConn);
    }

    /*
          This method will determine the next step that the user has to take and will forward them to that step.
     */
    public Map<String, Object> resolveNextLoginStep(SessionState currentState, LoginMethod currentMethod, String tenantUrl,
                                                    BaseRequestHandler request, RequestContext requestCtx, Connection dbConn) throws WorkflowException
    {
        if (request != null)
        {
            BaseSession currentSession = request.getSession();
            // Uses the request's current session, not this one. If it is already authenticated,
            // the login is skipped entirely.
            if (currentSession != null && currentSession.isAuthenticated() && isSsoAllowed())
            {
                return loginWithSso(tenantUrl, request, dbConn);
            }
        }
        //Reload the current SecSignID
        if (secSignId != null)
        {
            // Reloads the ID so that changes made during earlier steps are picked up before the
            // state is evaluated.
            secSignId = ServiceLocator.getInstance().getSecSignIdService().findSecSignId(secSignId.getSecSignId(), secSignId.getOrgId(), false, false);
        }
        Logger.info("Login: Determine the next step for the login for: " + getUserName());
        if (passwordSetupPending)
        {
            reportLoginFailure(this);
            return forwardTo("rest/login/v1/Password");
        }
        else
        {
            // Must run before findNextLoginStep, because the next step depends on the flags this
            // call updates.
            updateSessionState(currentState, currentMethod);
            LoginStep nextStep = findNextLoginStep(currentState, currentMethod);
            Logger.info("Login: The next step for the user '" + getUserName() + "' is: " + nextStep);
            if (nextStep == null && activeLoginMethod != null)
            {
                throw new WorkflowException("Something went wrong. Please try again. " +
                        "If this error keeps showing up, provide your Admin with this error code: '" + buildStateKey(currentState, currentMethod) + "'" +
                        "\n" + dumpSession(), 500);
            }
            //Handle the second step of the LDAP two step login (password and another login)
            //by skipping it (as the password was already entered in the 1st step so the 1st step doubles as the 2nd
            if (ldapUser && nextStep != null && nextStep.state == SessionState.LOGIN && nextStep.loginMethod == LoginMethod.PASSWORD)
            {
                addLoginStep("Skipping the password login step as this is an LDAP login");
                Logger.info("Login: The next step would be a password login for a two step login of password + another method. " +
                        "But as this is an LDAP login after the password was already entered, another password login is not needed. " +
                        "Will skip to the 2nd step.");
                return resolveNextLoginStep(SessionState.LOGIN, LoginMethod.PASSWORD, tenantUrl, request, requestCtx, dbConn);
            }
            // With no active method, a pending onboarding goes to setup handling, and everything
            // else goes to method selection.
            if (activeLoginMethod == null)
            {
                if (onboardingPending)
                {
                    return forwardToMethodSetup();
                }
                else
                {
                    //The user has no active login method, yet, so the server will present them with login methods to choose
                    return forwardToLoginMethod();
                }
            }
            else
            {
                if (nextStep != null && nextStep.state == SessionState.LOGIN_SUCCESSFUL)
                {
                    return completeLogin(tenantUrl, request, requestCtx, dbConn);
                }
                else
                {
                    // When trusted devices are required and the device is not trusted yet, a
                    // non-single-step method's step is replaced by MAIL_OTP_WITH_PW.
                    // findNextLoginStep later returns to the active method after that step.
                    if (partiallyAuthenticated == false && trustedDeviceRequired)
                    {
                        if (!activeLoginMethod.isSingleStepLoginType())
                        {
                            Logger.info("Login: The server settings require a user to be trusted and they are not on a trusted device, yet. The login is without a two step login of password + another factor. So we will replace the password login by a MailOtp. After which the normal login will resume.");
                            nextStep = new LoginStep(SessionState.LOGIN, LoginMethod.MAIL_OTP_WITH_PW);
                        }
                    }
                    return forwardTo(buildStepUrl(nextStep));
                }
            }
        }
    }

    /**
     * One allowed and one set-up method become active at once, starting with PASSWORD when the
     * method includes one. Otherwise users who are not partially authenticated, while trusted
     * devices are required, get a first-factor step instead of the selection page, so that the
     * method list is not shown to them.
     */
    private Map<String, Object> forwardToLoginMethod()
    {
        Logger.info("Login: Determining which login method the user will be forwarded to as they don't have an active login method, yet.");
        String url;
        if (allowedLoginMethods.size() == 1 && setupLoginMethods.size() == 1)
        {
            activeLoginMethod = allowedLoginMethods.stream().findFirst().get();
            Logger.info("Login: There is only one allowed login method for the user '" + getUserName() + "' so it will be considered being the active login method.");
            LoginStep step = null;
            if (activeLoginMethod.isSupportedByLoginType())
            {
                step = new LoginStep(SessionState.LOGIN, LoginMethod.PASSWORD);
            }
            else
            {
                step = new LoginStep(SessionState.LOGIN, activeLoginMethod);
            }
            url = buildStepUrl(step);
        }
        else
        {
            if (!partiallyAuthenticated && trustedDeviceRequired)
            {
                Logger.info("Login: the user '" + getUserName() + "' isn't partially authenticated yet and thus is not allowed to view the available methods");
                LoginStep step = null;
                // If any set-up method includes a password, the first factor is the password.
                // Otherwise it is the mail OTP.
                if (setupLoginMethods.stream().anyMatch(LoginMethod::isSupportedByLoginType))
                {
                    step = new LoginStep(SessionState.LOGIN, LoginMethod.PASSWORD);
                }
                else
                {
                    step = new LoginStep(SessionState.LOGIN, LoginMethod.MAIL_OTP_WITH_PW);
                }
                url = buildStepUrl(step);
            }
            else
            {
                url = SessionPages.LOGIN_METHOD_SELECTION;
            }
        }
        Logger.info("Login: The user will be forwarded to '" + url + "' for their login.");
        return forwardTo(url);
    }

    /**
     * More than one set-up method leads to the filtered selection page, and exactly one becomes
     * active. With none, the session falls into the password setup path, which isRequestAllowed
     * then limits to LOGIN/PASSWORD requests.
     */
    private Map<String, Object> forwardToMethodSetup()
    {
        Logger.info("Login: No active login method found for the user '" + getUserName() + "' but one is needed for the selected auth method");
        String nextStepPath;
        if (setupLoginMethods.size() > 1)
        {
            nextStepPath = SessionPages.LOGIN_METHOD_SELECTION + "/Setup";
            Logger.info("Login: Provide auth method selection filtered by set up methods for the user " + getUserName());
            return forwardTo(nextStepPath);
        }
        else
        {
            if (setupLoginMethods.size() == 1)
            {
                Logger.info("Login: Only one setup method was found for the user: " + getUserName());
                activeLoginMethod = setupLoginMethods.stream().findFirst().get();
                LoginStep step;
                // requiresPasswordStep sees the pending onboarding, so a user without a first
                // factor is sent to the password step.
                if (requiresPasswordStep())
                {
                    passwordRequired = true;
                    step = new LoginStep(SessionState.LOGIN, LoginMethod.PASSWORD);
                }
                else
                {
                    if (!partiallyAuthenticated && trustedDeviceRequired)
                    {
                        Logger.info("Login: The user '" + getUserName() + "' is not partially logged in -> needs to enter a mail otp first.");
                        step = new LoginStep(SessionState.LOGIN, LoginMethod.MAIL_OTP_WITH_PW);
                    }
                    else
                    {
                        step = new LoginStep(SessionState.LOGIN, activeLoginMethod);
                    }
                }
                nextStepPath = buildStepUrl(step);
                return forwardTo(nextStepPath);
            }
        }
        Logger.error("Login: Failed to find a loginmethod for '" + getUserName() + "' to confirm it's identity to onboard a new loginmethod");
        passwordSetupPending = true;
        addLoginStep(getUserName() + " needs to confirm their identity before setting up a new login method but no login method is setup.");
        return forwardTo("rest/login/v1/Password");
    }


    /**
     * The second leg after completeLogin redirects to a tenant host. The request's org must match
     * this session's org and the login must already be complete; otherwise the request fails with
     * 400.
     */
    public Map<String, Object> tenantLogin(String tenantUrl, BaseRequestHandler requestHandler, RequestContext requestCtx, Connection dbConn) throws WorkflowException
    {
        Long tenantOrgId = requestHandler.getOrgId();
        if (!tenantOrgId.equals(getOrgId()) || !isLoginComplete())
            throw new WorkflowException("Login: This is not a valid tenant login!", 400);

        return completeLogin(tenantUrl, requestHandler, requestCtx, dbConn);
    }

    /**
     * If the request came in under a different org, it redirects to the tenant's base URL,
     * carrying the URL-encoded session key, and tenantLogin finishes there. Otherwise it marks the
     * session authenticated, sets the cookie, and saves the trusted-device token, active method,
     * PIN counter reset and usage entry. Failures in saving are only logged, so the login still
     * completes.
     */
    protected Map<String, Object> completeLogin(String tenantUrl, BaseRequestHandler request, RequestContext requestCtx, Connection dbConn) throws WorkflowException
    {
        if (!request.getOrgId().equals(getOrgId()))
        {
            Logger.info("Login: The user is of a tenant of the parent org. Will redirect to the tenant org and then finish the login.");
            String redirectUrl = UrlUtils.getBaseUrl(getOrgId());
            return buildForwardResponse("/rest/login/v1/DashboardLogin?tenantredirect&id=" + StringUtils.urlEncode(getSessionKey()), redirectUrl);
        }
        Logger.info("Login: Successfully logged in the user: " + getUserName());
        super.markAuthenticated();
        request.addCookie(createDefaultSettings());
        // A new token is created only when trusted devices are required and the session has none
        // yet, either from the cookie or an earlier save.
        if (getTrustedDeviceToken() == null)
        {
            if (trustedDeviceRequired)
            {
                saveTrustedDeviceToken(requestCtx, dbConn);
            }
        }
        try
        {
            setActiveLoginMethodId((long) activeLoginMethod.getCode(), requestCtx, dbConn);
            Logger.info("Login: Successfully set '" + activeLoginMethod.getLoginTypeName() + "' as the active login method for the user: " + getUserName());
        }
        catch (ValidationException | ServiceException | SQLException e)
        {
            Logger.error(e, "Login: Failed to save the active Login method " + activeLoginMethod.toString() + " (" + activeLoginMethod.getLoginTypeDescription() + ") for user '" + getUserName() + "' to the database!");
        }
        try
        {
            resetPinErrorCounter(secSignId, dbConn);
        }
        catch (WorkflowException ae)
        {
            Logger.error(ae, "Failed to reset the users '" + secSignId.getSecSignId() + "' pin error counter.");
        }

        // Methods without a use type are logged as an error and are not written to the usage
        // table.
        SecSignIDUseType.UseType useType = activeLoginMethod.getSecSignIDUseType();
        if (useType != null)
        {
            try
            {
                logSecSignIdUse(request.getSession().getLoginName(), useType, getAddress(), requestCtx, dbConn);
            }
            catch (WorkflowException e)
            {
                Logger.error(e, "Login: An error occured when trying to log the secSignIDUse for the user '" + secSignId.getSecSignId() + "'. No useType was found for the currently active login method: " + activeLoginMethod);
            }
        }
        else
        {
            Logger.error("Login: An error occured when trying to log the secSignIDUse for the user '" + secSignId.getSecSignId() + "'. No useType was found for the currently active login method: " + activeLoginMethod);
        }
        // Short sessions go straight to the tenant URL. Otherwise a new session is created and
        // saved with the same user name and LDAP credentials, and the destination comes from
        // updateStepSigners.
        if (isShortSession())
        {
            return forwardTo(getTenantUrl());
        }
        else
        {
            BaseSession newOAuthSession = request.createSession(null, getUserName(), 1, true);
            newOAuthSession.setLdapCredentials(getLdapCredentials());
            newOAuthSession.save(dbConn);
            return updateStepSigners(tenantUrl, dbConn);
        }
    }

    /**
     * A null ID throws NullPointerException with the given message. DAO failures are wrapped in a
     * WorkflowException with status 500, which completeLogin catches and logs.
     */
    private final void resetPinErrorCounter(@NotNull SecSignID secSignId, Connection dbConn) throws WorkflowException
    {
        Objects.requireNonNull(secSignId, "Could not update or reset PIN error count. SecSignIdToResetCounterFor is null.");
        try
        {
            final UserStatusDao2 dao = DaoFactory.getDao(UserStatusDao2.class);
            dao.resetPinErrorCount(dbConn, dao.findCurrentStatus(dbConn, secSignId.getUserIdId()), "Reset PIN error count due to successful SecSign ID login.", secSignId.getUserIdId(), true);
        }
        catch (ServiceException | ValidationException | SQLException ae)
        {
            throw new WorkflowException("Could not update or reset PIN error count: " + ae.getMessage(), 500, ae);
        }
    }

    /**
     * Picks the destination in order: the session's tenant URL, then the tenantUrl argument, then
     * the org's base URL, then DefaultRedirect. For example, an empty session tenant URL and a
     * non-empty argument forward to the argument.
     */
    public Map<String, Object> updateStepSigners(String tenantUrl, Connection dbConn) throws WorkflowException
    {
        if (StringUtils.isNotEmpty(getTenantUrl()))
        {
            return forwardTo(getTenantUrl());
        }
        else if (StringUtils.isNotEmpty(tenantUrl))
        {
            return forwardTo(tenantUrl);
        }
        else
        {
            String url = UrlUtils.getBaseUrl(getOrgId());
            // An org without a base URL ends the login on the dashboard.
            return forwardTo(url != null ? url : DefaultRedirect.getUrl());
        }
    }

    /**
     * Applies the step the requester just finished to the flags. The blocks run in sequence, not
     * as alternatives, so one call can clear passwordRequired, mark partial authentication and set
     * loggedIn together.
     */
    public void updateSessionState(SessionState nextSessionState, LoginMethod nextSessionLoginMethod)
    {
        if (passwordRequired && nextSessionLoginMethod == LoginMethod.PASSWORD)
        {
            Logger.info("Login: The user '" + getUserName() + "' confirmed the password auth needed for the current AuthMethod '" + activeLoginMethod + "'");
            passwordRequired = false;
            partiallyAuthenticated = true;
        }
        // While trusted devices are required, a finished MAIL_OTP_WITH_PW or PASSWORD login counts
        // as the first factor.
        if (partiallyAuthenticated == false
                && trustedDeviceRequired
                && nextSessionState == SessionState.LOGIN
                && (nextSessionLoginMethod == LoginMethod.MAIL_OTP_WITH_PW || nextSessionLoginMethod == LoginMethod.PASSWORD)
        )
        {
            Logger.info("Login: The user '" + getUserName() + "' partially logged in");
            partiallyAuthenticated = true;
        }
        // Authenticating with a method of the active family, while onboarding is pending, confirms
        // the user for the onboarding.
        if (onboardingPending && sessionState == SessionState.ONBOARDING && isSameLoginFamily(activeLoginMethod, nextSessionLoginMethod))
        {
            Logger.info("Login: The user '" + getUserName() + "' confirmed the current AuthMethod '" + activeLoginMethod + "' to onboard the new AuthMethod '" + onboardingLoginMethod + "'");
            onboardingPending = false;
        }
        // A finished step of the active family logs the user in, except a PASSWORD step while a
        // reset is flagged. For example, with passwordResetRequired true, LOGIN/PASSWORD leaves
        // loggedIn false, and findNextLoginStep then sends the user to password onboarding.
        if (nextSessionState == SessionState.LOGIN && isSameLoginFamily(activeLoginMethod, nextSessionLoginMethod) &&
                !(passwordResetRequired && nextSessionLoginMethod == LoginMethod.PASSWORD))
        {
            Logger.info("Login: Successfully logged in the user '" + getUserName() + "' using the current AuthMethod '" + activeLoginMethod + "'");
            loggedIn = true;
        }
        // An LDAP user with a single method is logged in by the directory password, and PASSWORD
        // becomes the active method.
        if (ldapUser && allowedLoginMethods.size() == 1 && setupLoginMethods.size() == 1)
        {
            Logger.info("Login: Successfully logged in the user '" + getUserName() + "' using LDAP");
            loggedIn = true;
            activeLoginMethod = LoginMethod.PASSWORD;
        }
        // After the new password is set, the flag moves from reset to passwordRequired, so the
        // user is asked to log in with the new password.
        if (passwordResetRequired && nextSessionState == SessionState.ONBOARDING && nextSessionLoginMethod == LoginMethod.PASSWORD)
        {
            passwordResetRequired = false;
            passwordRequired = true;
            Logger.info("Login: The user entered their valid password but is flagged internally for having to reset their password. The user will be forwarded to password onboarding.");
        }
    }

    /**
     * Creates a token tied to the user agent and the user id, and stores it on the session with
     * setTrustedDeviceToken. Any failure is only logged, leaving the session without a token.
     */
    public void saveTrustedDeviceToken(RequestContext requestConfig, Connection dbConn)
    {
        Logger.info("Login: Generate a trusted device token for the user '" + getUserName());
        UserIdTrustedIdDao userIdTrustedIdDao = new UserIdTrustedIdDao(requestConfig, null);
        try
        {
            SecSignID sid = loadSecSignId(getUserName(), getOrgId(), requestConfig, dbConn);
            String token = userIdTrustedIdDao.createToken(getUserAgent(), sid.getUserIdId(), dbConn);
            setTrustedDeviceToken(token);
        }
        catch (SQLException | ServiceException | ValidationException e)
        {
            Logger.error(e, "Login: Failed to save the trusted device id for user '" + getUserName() + "' to the database!");
        }
    }

    /**
     * Two methods are in the same family when both return the same non-null alternate method. Null
     * arguments, or a second method with no alternate, give false, even when both arguments are
     * the same method.
     */
    protected static boolean isSameLoginFamily(LoginMethod method1, LoginMethod method2)
    {
        if (method1 == null || method2 == null)
        {
            return false;
        }
        LoginMethod secondaryMethod1 = method1.getAlternateMethod();
        LoginMethod secondaryMethod2 = method2.getAlternateMethod();
        if (secondaryMethod2 != null && secondaryMethod1 == secondaryMethod2)
        {
            return true;
        }
        return false;
    }


    /**
     * Rules are checked in order and the first match wins. It returns null when none applies,
     * which resolveNextLoginStep turns into an error or into method selection. It also changes
     * state: it may set onboardingPending, activeLoginMethod and passwordRequired, and complete
     * onboarding.
     */
    public LoginStep findNextLoginStep(SessionState requesterState, LoginMethod requesterLoginMethod)
    {
        Logger.info("Login: Finding the next login step for user: " + getUserName());
        // After the trusted-device mail OTP detour, the user goes back to the assigned two-step
        // method.
        if (partiallyAuthenticated && trustedDeviceRequired && requesterLoginMethod == LoginMethod.MAIL_OTP_WITH_PW && activeLoginMethod != null && activeLoginMethod != LoginMethod.MAIL_OTP_WITH_PW && !activeLoginMethod.isSingleStepLoginType())
        {
            Logger.info("Login: The user '" + getUserName() + "' successfully completed their MailOtp login marking this device as trusted and can now continue with their assigned login method.");
            return new LoginStep(SessionState.LOGIN, activeLoginMethod);
        }

        if (sessionState == SessionState.ONBOARDING)
        {
            // An LDAP user without an active method needs no confirming login. PASSWORD becomes
            // active and onboarding starts at once.
            if (ldapUser)
            {
                if (activeLoginMethod == null)
                {
                    Logger.info("Login: The LDAP user '" + getUserName() + "' has no active login method and will now onboard: " + onboardingLoginMethod);
                    onboardingPending = false;
                    activeLoginMethod = LoginMethod.PASSWORD;
                    return new LoginStep(SessionState.ONBOARDING, onboardingLoginMethod);
                }
                else
                {
                    Logger.info("Login: The LDAP user '" + getUserName() + "' has an active login method and wants to onboard.");
                    passwordRequired = false;
                }
            }
            if (onboardingPending)
            {
                if (passwordRequired)
                {
                    Logger.info("Login: The user '" + getUserName() + "' needs to auth before setting up a new login method and that method includes a password login.");
                    return new LoginStep(SessionState.LOGIN, LoginMethod.PASSWORD);
                }
                else
                {
                    Logger.info("Login: The user '" + getUserName() + "' needs to auth before setting up a new login method.");
                    return new LoginStep(SessionState.LOGIN, activeLoginMethod);
                }
            }
            else if (sessionState == SessionState.ONBOARDING && requesterState == SessionState.ONBOARDING)
            {
                Logger.info("Login: The user '" + getUserName() + "' successfully set up their new login method and can now login using the same.");
                completeOnboarding();
                if (passwordRequired && activeLoginMethod != null && activeLoginMethod.isSupportedByLoginType())
                {
                    return new LoginStep(SessionState.LOGIN, LoginMethod.PASSWORD);
                }
                else
                {
                    return new LoginStep(SessionState.LOGIN, activeLoginMethod);
                }
            }
            else
            {
                Logger.info("Login: The user '" + getUserName() + "' successfully authed and can now setup their new login method");
                return new LoginStep(SessionState.ONBOARDING, onboardingLoginMethod);
            }
        }
        else if (sessionState == SessionState.LOGIN && requesterState == null && requesterLoginMethod == null)
        {
            if (passwordRequired)
            {
                Logger.info("Login: The user '" + getUserName() + "' selected a login method with a password so they will first be forwarded to the password login.");
                return new LoginStep(SessionState.LOGIN, LoginMethod.PASSWORD);
            }
            else if (loggedIn)
            {
                Logger.info("Login: The user '" + getUserName() + "' will be considered logged in as the session was flagged to skip any login steps.");
                return new LoginStep(SessionState.LOGIN_SUCCESSFUL, activeLoginMethod);
            }
            else
            {
                Logger.info("Login: The user '" + getUserName() + "' selected a login method and now will be forwarded to it.");
                return new LoginStep(SessionState.LOGIN, activeLoginMethod);
            }
        }
        else if (sessionState == SessionState.LOGIN && passwordResetRequired && requesterLoginMethod == LoginMethod.PASSWORD)
        {
            Logger.info("Login: The user '" + getUserName() + "' completed the password login but their password is flagged as temporary so now they have to set a new password first.");
            return new LoginStep(SessionState.ONBOARDING, LoginMethod.PASSWORD);
        }
        else if (requesterState == SessionState.ONBOARDING && requesterLoginMethod == LoginMethod.PASSWORD)
        {
            Logger.info("Login: The user '" + getUserName() + "' the user had to set a password as their previous password was flagged as temporary. Now the login can continue.");
            return new LoginStep(SessionState.LOGIN, LoginMethod.PASSWORD);
        }
        else if (sessionState == SessionState.LOGIN
                && activeLoginMethod != null && activeLoginMethod.isSupportedByLoginType()
                && !passwordRequired && LoginMethod.PASSWORD == requesterLoginMethod
                && activeLoginMethod != requesterLoginMethod)
        {
            Logger.info("Login: The user '" + getUserName() + "' completed their password login and can now login using their secondary login method.");
            return new LoginStep(SessionState.LOGIN, activeLoginMethod);
        }
        else if (sessionState == SessionState.LOGIN && requesterState == SessionState.LOGIN && isSameLoginFamily(requesterLoginMethod, activeLoginMethod) && isLoginComplete())
        {
            Logger.info("Login: The user '" + getUserName() + "' successfully logged in and can now be forwarded to the respective service.");
            return new LoginStep(SessionState.LOGIN_SUCCESSFUL, activeLoginMethod);
        }

        return null;
    }

    /**
     * For example, LOGIN with a method description of "D" gives "rest/login/v1/D". States other
     * than LOGIN and ONBOARDING add no segment and give "rest//v1/" plus the description. A null
     * step throws NullPointerException.
     */
    protected String buildStepUrl(LoginStep step)
    {
        Objects.requireNonNull(step, "Cannot get the url of next step. The session step if is null.");
        StringBuilder sb = new StringBuilder();
        sb.append("rest/");
        if (step.state == SessionState.LOGIN)
        {
            sb.append("login");
        }
        else if (step.state == SessionState.ONBOARDING)
        {
            sb.append("onboarding");
        }
        sb.append("/v1/");
        sb.append(step.loginMethod.getLoginTypeDescription());
        return sb.toString();
    }

    /**
     * Only changes anything in ONBOARDING. The onboarded method replaces the active one, and
     * loggedIn is reset.
     */
    private final void completeOnboarding()
    {
        if (sessionState == SessionState.ONBOARDING)
        {
            sessionState = SessionState.LOGIN;
            activeLoginMethod = onboardingLoginMethod;
            loggedIn = false;
        }
    }

    /**
     * Checks rules in order, and the first match returns. It allows the owed password step, a
     * confirming login during pending onboarding, first-factor steps while trusted devices are
     * required, password reset onboarding, password onboarding for PasswordPolicySession, and
     * finally a step matching the current state and method family. With printLog true, each
     * skipped rule is logged.
     */
    protected boolean isStepAllowed(SessionState requestedState, LoginMethod requestedLoginMethod, boolean printLog)
    {
        Logger.info("Login: Determining whether the requested request '" + requestedState + "/" + requestedLoginMethod + " is allowed for the user: " + getUserName());
        //Two step login (like Pwd+InApp) allows the Pwd step
        if (passwordRequired && requestedState == SessionState.LOGIN && requestedLoginMethod == LoginMethod.PASSWORD)
        {
            return true;
        }
        else if (printLog)
        {
            Logger.info("Login - CurrentStepAllowed: The user '" + getUserName() + "' is not required by the two step login method to login using a password.");
        }
        //Before onboarding a new login method the user has to auth with the active one
        if (onboardingPending && requestedState == SessionState.LOGIN)
        {
            return isSameLoginFamily(requestedLoginMethod, activeLoginMethod);
        }
        else if (printLog)
        {
            Logger.info("Login - CurrentStepAllowed: The user '" + getUserName() + "' is not in need to authorize (likely to then onboard a new login method).");
        }
        //A user that is not yet partially authenticated may request the PW or MailOTP login if the server requires trusted devices
        if (partiallyAuthenticated == false && trustedDeviceRequired
                && requestedState == SessionState.LOGIN
                && (requestedLoginMethod == LoginMethod.MAIL_OTP_WITH_PW || requestedLoginMethod == LoginMethod.PASSWORD)
        )
        {
            return true;
        }
        else if (printLog)
        {
            Logger.info("Login - CurrentStepAllowed: The user '" + getUserName() + "' does not need to be partially authenticated.");
        }
        if (passwordResetRequired && requestedState == SessionState.ONBOARDING && requestedLoginMethod == LoginMethod.PASSWORD)
        {
            return true;
        }
        else if (printLog)
        {
            Logger.info("Login - CurrentStepAllowed: The user '" + getUserName() + "' does not need to reset their password.");
        }
        if (this instanceof PasswordPolicySession && requestedState == SessionState.ONBOARDING && requestedLoginMethod == LoginMethod.PASSWORD)
        {
            return true;
        }
        else if (printLog)
        {
            Logger.info("Login - CurrentStepAllowed: The user '" + getUserName() + "' is not requesting the pw policy during signup.");
        }
        // A state match alone is not enough. The method must share a family with the active method
        // for LOGIN, or with the onboarding method for ONBOARDING.
        if (requestedState == sessionState)
        {
            if (requestedState == SessionState.LOGIN)
            {
                return sessionState == SessionState.LOGIN && isSameLoginFamily(requestedLoginMethod, activeLoginMethod);
            }
            else if (requestedState == SessionState.ONBOARDING)
            {
                return sessionState == SessionState.ONBOARDING && isSameLoginFamily(requestedLoginMethod, onboardingLoginMethod);
            }
        }
        else if (printLog)
        {
            Logger.info("Login - CurrentStepAllowed: The requested sessionState is not equal to the state expected by the session for the user :" + getUserName());
            Logger.error("Login: The requested step by the user'" + getUserName() + "' is neither a password login for a two step login, " +
                    "a login to then onboard a new login method" +
                    ", a partial login to access more information like the available login methods, " +
                    "or a request to set a new password." +
                    "They are requesting state '" + requestedState + "' and method '" + requestedLoginMethod +
                    "' while the session is of state '" + sessionState + "' and the method '" + activeLoginMethod + "'(acive)/'" + onboardingLoginMethod + "'(toBeOnboarded)");
        }
        return false;
    }

    /**
     * Gate for incoming step requests. It rejects a missing session or any session that is not a
     * LoginSession. It also calls reportLoginFailure before deciding when password setup is
     * pending.
     */
    public static boolean isRequestAllowed(BaseSession requester, SessionState requestedState, LoginMethod requestedLoginMethod)
    {
        if (requester == null)
        {
            Logger.error("Login: The current request is without a session and thus not allowed.");
            return false;
        }
        else if (!(requester instanceof LoginSession))
        {
            Logger.error("Login: The current request is requested by a session that is not part of the login and thus not allowed.");
            Logger.error("Login: The requesting session is of the type: " + BaseSession.getSessionTypeName(requester.getSessionType()));
            return false;
        }
        else
        {
            LoginSession loginSession = (LoginSession) requester;
            if (loginSession.passwordSetupPending)
            {
                reportLoginFailure(loginSession);
                if (requestedState == SessionState.LOGIN && requestedLoginMethod == LoginMethod.PASSWORD)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                if (loginSession.isStepAllowed(requestedState, requestedLoginMethod, false))
                {
                    Logger.info("Login: The requested request '" + requestedState + "/" + requestedLoginMethod + " is allowed for the user: " + loginSession.getUserName());
                    return true;
                }
                else
                {
                    // The second call is only for diagnostics: it repeats the same checks with
                    // logging, and its result is ignored.
                    loginSession.isStepAllowed(requestedState, requestedLoginMethod, true);
                    Logger.info("Login: The login session is of the type: " + BaseSession.getSessionTypeName(requester.getSessionType()));
                    Logger.info(loginSession.dumpSession());
                    return false;
                }
            }
        }
    }

    /**
     * Only logs. A stored error is logged with its trace. Otherwise a reason is chosen: "not
     * found" when userFound is false, "locked" when found and locked, else "misconfigured".
     */
    private static void reportLoginFailure(LoginSession loginSession)
    {
        if (loginSession.getLoginError() != null)
        {
            Logger.error(loginSession.getLoginError(), "Login: An error occured during the attempted login of '" + loginSession.getUserName() + "' and has to be solved before the login can continue.");
        }
        else
        {
            final String reason = loginSession.isUserFound() ? loginSession.isLocked() ? "The user is locked." : "The user or server are misconfigured." : "The user was not found on the server or any connected and active LDAP/AD.";
            Logger.warn("Login: The user '" + loginSession.getUserName() + "' is not able to finish their login, they will now be forwarded to the Fake-PW login page. " + reason + "\n" + loginSession.dumpSession());
        }
    }

    /**
     * Builds a multi-line diagnostic text. A stored login error makes it return only the header
     * and the stack trace. Otherwise it lists the found and locked flags, both method sets, the
     * expected step and each recorded login step.
     */
    protected String dumpSession()
    {
        StringBuffer sb = new StringBuffer();
        String user = getUserName();
        sb.append("Login - SessionDump: The login session for the user '" + user + "' is of the type: " + BaseSession.getSessionTypeName(getSessionType()) + "\n");
        if (loginError != null)
        {
            CharArrayWriter cw = new CharArrayWriter();
            PrintWriter w = new PrintWriter(cw);
            loginError.printStackTrace(w);
            sb.append("Login - SessionDump: An error occurred during the lookup of the user: " + user + '\n' + cw + "\n");
            return sb.toString();
        }
        sb.append("Login - SessionDump: The user '" + user + "' was " + (userFound ? "" : "not ") + "found on the server or any connected LDAP/AD.\n");
        sb.append("Login - SessionDump: The user '" + user + "' is " + (locked ? "" : "not ") + "locked or irrecoverably locked.\n");
        // A null set becomes a one-element array holding null, which String.join prints as the
        // text "null".
        String[] allowed = allowedLoginMethods != null ? allowedLoginMethods.stream().map(m -> m.toString()).toArray(String[]::new) : new String[1];
        sb.append("Login - SessionDump: The allowed login methods for '" + user + "' are: " + String.join(", ", allowed) + "\n");
        String[] set = setupLoginMethods != null ? setupLoginMethods.stream().map(m -> m.toString()).toArray(String[]::new) : new String[1];
        sb.append("Login - SessionDump: The setup login methods for '" + user + "' are: " + String.join(", ", set) + "\n");
        sb.append("Login - SessionDump: The currently expected step is: " + new LoginStep(sessionState, sessionState == SessionState.ONBOARDING ? onboardingLoginMethod : activeLoginMethod) + "\n");
        sb.append("Login - SessionDump: Will now list all steps the user '" + user + "' experienced in this session.\n");
        List<String> loginSteps = this.loginSteps;
        for (int j = 0; j < loginSteps.size(); j++)
        {
            sb.append("Login: The login step nr " + j + " of the user '" + user + " was: " + loginSteps.get(j) + "\n");
        }
        return sb.toString();
    }

    /**
     * All four conditions must hold: no pending onboarding, no owed password, LOGIN state, and
     * loggedIn set.
     */
    private final boolean isLoginComplete()
    {
        return !onboardingPending && !passwordRequired && sessionState == SessionState.LOGIN && loggedIn;
    }

    /**
     * The service URL is truncated to 255 characters before it is stored. Any failure, including a
     * validation error, is rethrown as WorkflowException, and completeLogin logs it.
     */
    private final void logSecSignIdUse(String loginName, SecSignIDUseType.UseType useType, InetAddress address, RequestContext requestConfig, Connection dbConn) throws WorkflowException
    {
        Logger.info("Login: Updating the SecSignIDUse table for the user: " + getUserName());
        UsageLogBl usageLogBl = new UsageLogBl(requestConfig, null);
        String url = UrlUtils.getServiceUrl(getOrgId());
        url = StringUtils.truncate(url, 255);
        try
        {
            SecSignID secSignID = this.secSignId;
            SecSignIDUse secSignIDUse = new SecSignIDUse();
            secSignIDUse.setSecSignIdId(secSignID.getId());
            secSignIDUse.setUseType(useType);
            // A null address leaves both the client address and the remote host unset.
            secSignIDUse.setClientAddress(address == null ? null : address.getHostAddress());
            secSignIDUse.setUrl(url);
            secSignIDUse.setApplicationName("SecSign ID REST");
            secSignIDUse.setServerName("SecSign ID Server");
            secSignIDUse.setRemoteHost(address == null ? null : address.getHostAddress());
            secSignIDUse.setLoginName(loginName);
            usageLogBl.insert(secSignIDUse, dbConn);
        }
        catch (ValidationException ve)
        {
            throw new WorkflowException("Could not log the new login in the database: " + ve.getValidationMessage(), ve);
        }
        catch (Exception e)
        {
            throw new WorkflowException("Could not log the new login in the database: " + e.getMessage(), e);
        }
    }

    /**
     * Uses an empty base URL, so the target stays a path relative to the current host.
     */
    protected Map<String, Object> forwardTo(String forwardTarget)
    {
        return buildForwardResponse(forwardTarget, "");
    }

    /**
     * Strips one trailing slash from the base, adds a leading slash to targets that are neither
     * rooted nor absolute, and appends the onboarding query when onboarding is pending. For
     * example, base "B/" and target "rest/x" give "B/rest/x". The result is also stored as
     * forwardTarget and appended to loginSteps.
     */
    protected Map<String, Object> buildForwardResponse(String forwardTarget, @NotNull String baseUrl)
    {
        Objects.requireNonNull(baseUrl, "Cannot build forward header. BaseUrl is null.");
        Map<String, Object> additionalHeaders = new HashMap<>();
        if (baseUrl.endsWith("/"))
        {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        if (!forwardTarget.startsWith("/") && !forwardTarget.contains("://"))
        {
            forwardTarget = "/" + forwardTarget;
        }
        String forwardUrl = baseUrl + forwardTarget;
        if (isOnboardingPending())
        {
            // isOnboardingPending guarantees that onboardingLoginMethod is non-null here.
            forwardUrl += "?confirm&method=" + onboardingLoginMethod.getCode();
        }
        Logger.info("Login: Forwarding the user '" + getUserName() + "' to the URL: " + forwardUrl);
        this.forwardTarget = forwardUrl;
        additionalHeaders.put("sendredirect", forwardUrl);
        loginSteps.add(forwardUrl);
        return additionalHeaders;
    }

    /**
     * Handles a request for a page that is not allowed. It throws Z1 when the session was never
     * forwarded and Z2 when the stored target equals the given step's URL. Otherwise it sends the
     * user to the stored target again.
     */
    public Map<String, Object> recoverForward(LoginStep nextStep) throws WorkflowException
    {
        Logger.info("Login: The user " + secSignId.getSecSignId() + " requested a page they're not allowed to request (anymore). Attempting to forward them to the page they were intended to access.");
        if (StringUtils.isEmpty(forwardTarget))
        {
            Logger.info("Login: Failed to forward the user '" + secSignId.getSecSignId() + "' again as they weren't previously forwarded.");
            throw new WorkflowException("This request is not allowed! Error code: LOGIN-RTL-Z1");
        }
        //The page they were forwarded to is no longer allowed
        if (forwardTarget.equals("/" + buildStepUrl(nextStep)))
        {
            Logger.error("Login: Aborted Login! The user '" + getUserName() + "' tried to access a page they were forwarded to before that is now not allowed anymore! StepID: " + nextStep);
            throw new WorkflowException("This request is not allowed! Error code: LOGIN-RTL-Z2");
        }
        return reForward();
    }

    /**
     * Sends the stored target through forwardTo again, which records it once more in loginSteps.
     * An empty target throws Z3.
     */
    public Map<String, Object> reForward() throws WorkflowException
    {
        if (StringUtils.isNotEmpty(forwardTarget))
        {
            Logger.info("Login: The user '" + getUserName() + "' will be forwarded again.");
            return forwardTo(forwardTarget);
        }
        else
        {
            Logger.info("Login: The user '" + secSignId.getSecSignId() + "' broke the matrix. Impressive.");
            throw new WorkflowException("This request is not allowed! Error code: LOGIN-RTL-Z3");
        }
    }

    public Map<String, Object> forwardToStep(SessionState nextState, LoginMethod nextMethod) throws WorkflowException
    {
        return recoverForward(new LoginStep(nextState, nextMethod));
    }

    /**
     * Returns the stored login type only when exactly one row exists for the user, and null for
     * none or several. getSecSignId must already be set.
     */
    public Long getActiveLoginMethodId(RequestContext requestConfig, Connection dbConn) throws SQLException
    {
        Logger.debug("Login: Retrieves the active login method of the user: " + getUserName());
        UserIdLgnTypeDao userIdLgnTypeDao = new UserIdLgnTypeDao(requestConfig, null);
        Long userId = getSecSignId().getUserIdId();
        UserIdLgnType type = new UserIdLgnType();
        type.setUserIdId(userId);
        List<UserIdLgnType> result = userIdLgnTypeDao.findByExample(type, dbConn);
        if (result.size() == 1)
        {
            return result.get(0).getLoginTypeId();
        }
        return null;
    }

    /**
     * Deletes every row for the user and then inserts one. This keeps the single-row case that
     * getActiveLoginMethodId expects. The same example object is reused, with only the type id
     * added before the insert.
     */
    private final void setActiveLoginMethodId(Long loginTypeId, RequestContext requestConfig, Connection dbConn) throws ValidationException, ServiceException, SQLException
    {
        Logger.debug("Login: Sets the active login method of the user: " + getUserName());
        UserIdLgnTypeDao userIdLgnTypeDao = new UserIdLgnTypeDao(requestConfig, null);
        Long userId = getSecSignId().getUserIdId();
        UserIdLgnType toBeDeleted = new UserIdLgnType();
        toBeDeleted.setUserIdId(userId);
        userIdLgnTypeDao.delete(toBeDeleted, dbConn);
        toBeDeleted.setLoginTypeId(loginTypeId);
        userIdLgnTypeDao.insert(toBeDeleted, dbConn);
    }

    /**
     * Joins the expected step, the onboarding method (or "_"), the onboardingPending and
     * passwordRequired bits as 1 or 0, and the requested step, separated by slashes. This is the
     * code shown to users in the error from resolveNextLoginStep.
     */
    private final String buildStateKey(SessionState currentState, LoginMethod currentMethod)
    {
        String result = "" + new LoginStep(sessionState, activeLoginMethod);
        result += "/";
        result += onboardingLoginMethod != null ? onboardingLoginMethod.toString() : "_";
        result += "/";
        result += (onboardingPending ? "1" : "0");
        result += "/";
        result += (passwordRequired ? "1" : "0");
        result += "/";
        result += new LoginStep(currentState, currentMethod);
        return result;
    }

    /**
     * An inner class, so instances are created through a LoginSession instance. Its fields are
     * public and can be changed.
     */
    public class LoginStep
    {
        public SessionState state;
        public LoginMethod loginMethod;

        public LoginStep(SessionState state, LoginMethod loginMethod)
        {
            this.state = state;
            this.loginMethod = loginMethod;
        }

        @Override
        public String toString()
        {
            return "Session state (" + (state != null ? state.toString() : "null") + ") Login method (" + (loginMethod != null ? loginMethod.toString() : "null") + ")";
        }
    }

    public enum SessionState
    {
        LOGIN,
        ONBOARDING,
        AUTH_METHOD,
        LOGIN_SUCCESSFUL
    }

    public SessionState getSessionState()
    {
        return sessionState;
    }

    /**
     * Before startLoginSession sets the ID, returns the name the session was created with;
     * afterwards, the SecSignID's name.
     */
    public String getUserName()
    {
        if (secSignId == null)
        {
            return super.getUserName();
        }
        return secSignId.getSecSignId();
    }

    /**
     * Forces password onboarding. passwordResetRequired is set so that updateSessionState, after
     * the password is set, demands a new password login. The onboarding method is kept only when
     * the active method includes a password; otherwise it is null.
     */
    public Map<String, Object> startOnboardingSession()
    {
        sessionState = SessionState.ONBOARDING;
        onboardingPending = false;
        passwordRequired = false;
        passwordResetRequired = true;
        onboardingLoginMethod = activeLoginMethod != null ? activeLoginMethod.isSupportedByLoginType() ? activeLoginMethod : null : null;
        userFound = true;
        return forwardTo(buildStepUrl(new LoginStep(SessionState.ONBOARDING, LoginMethod.PASSWORD)));
    }

    public void setPasswordSetupPending(boolean passwordSetupPending)
    {
        this.passwordSetupPending = passwordSetupPending;
    }

    public boolean isPasswordSetupPending()
    {
        return passwordSetupPending;
    }

    public Exception getLoginError()
    {
        return loginError;
    }

    public void setLoginError(Exception e)
    {
        this.loginError = e;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public boolean isUserFound()
    {
        return userFound;
    }

    public void setUserFound(boolean userFound)
    {
        this.userFound = userFound;
    }

    public void setPartiallyAuthenticated(boolean partiallyAuthenticated)
    {
        this.partiallyAuthenticated = partiallyAuthenticated;
    }

    public boolean isLdapUser()
    {
        return ldapUser;
    }

    public void setDirectoryName(String directoryName)
    {
        this.directoryName = directoryName;
    }

    public void setTenantUrl(String tenantUrl)
    {
        this.tenantUrl = tenantUrl;
    }

    public String getTenantUrl()
    {
        return tenantUrl;
    }

    public String getRedirectTarget()
    {
        return redirectTarget;
    }

    public void setRedirectTarget(String redirectTarget)
    {
        this.redirectTarget = redirectTarget;
    }

    public String getOptionalUrl()
    {
        return optionalUrl;
    }

    public void setOptionalUrl(String optionalUrl)
    {
        this.optionalUrl = optionalUrl;
    }

    public boolean isPrepared()
    {
        return prepared;
    }

    protected void markPrepared()
    {
        prepared = true;
    }

    public void addLoginStep(String step)
    {
        this.loginSteps.add(step);
    }

    public void addLoginSteps(List<String> steps)
    {
        this.loginSteps.addAll(steps);
    }

    public List<String> getLoginSteps()
    {
        return this.loginSteps;
    }

    @Override
    protected void updateWorkflowSigners(Connection dbConn)
    {
        // Nothing to update for a login session
    }

    @Override
    protected String getSessionIdName()
    {
        return "secsign-server-login-onboarding";
    }

    /**
     * A cookie under the same name as getSessionIdName, with a null value. It is added on SSO and
     * on completed logins.
     */
    public static CookieSpec createDefaultSettings()
    {
        return new CookieSpec("secsign-server-login-onboarding", null, null, true, false, true);
    }

    /**
     * True when the session is not prepared, or when no forward is stored other than "/".
     */
    public boolean isRedirectDone()
    {
        return !isPrepared() || StringUtils.isEmpty(getForwardTarget()) || getForwardTarget().equals("/");
    }

    /**
     * Like isRedirectDone, but it also blocks a single-step active method while the org's settings
     * do not require trusted devices.
     */
    public boolean canProceed(RequestContext requestContext)
    {
        if (!isPrepared())
        {
            return true;
        }
        if (!StringUtils.isEmpty(getForwardTarget()) && !getForwardTarget().equals("/"))
        {
            return false;
        }
        if (isActiveMethodSecondFactor() && !LocalizerFactory.getLocalizer(orgId).getDashboardSettings().isTrustedDevice())
        {
            return false;
        }
        return true;
    }

    public String getForwardTarget()
    {
        return forwardTarget;
    }

    public boolean isRequireAdCheck()
    {
        return adRequired;
    }

    public boolean isAllowSkip()
    {
        return allowSkip;
    }

    public boolean isEmailVerified()
    {
        return emailVerified;
    }

    /**
     * All three must hold, so the flag alone does not count outside ONBOARDING or without an
     * onboarding method. buildForwardResponse relies on this to append the onboarding query.
     */
    public boolean isOnboardingPending()
    {
        return onboardingPending && onboardingLoginMethod != null && sessionState == SessionState.ONBOARDING;
    }

    public boolean isTrustedDeviceRequired()
    {
        return trustedDeviceRequired;
    }

    /**
     * Needs startLoginSession to have assigned the allowed set.
     */
    public boolean hasMultipleLoginMethods()
    {
        return allowedLoginMethods.size() > 1;
    }

    public void markLoggedIn()
    {
        this.loggedIn = true;
    }

    public String getOptionalTarget()
    {
        return null;
    }

    public String getOptionalToken()
    {
        return null;
    }

    public byte[] getOptionalBytes()
    {
        return null;
    }

    public static boolean isSsoAllowed()
    {
        return true;
    }

    public boolean isShortSession()
    {
        return shortSession;
    }

    /**
     * Sets the timeout to 1800 seconds and marks the session short, so completeLogin forwards to
     * the tenant URL instead of creating a new session.
     */
    public void useShortTimeout()
    {
        // Will be 30 minutes
        sessionTimeout = 30 * 60L;
        shortSession = true;
    }

    /**
     * The SecSignID's org once startLoginSession has set it, which may be a tenant; before that,
     * the base session's org.
     */
    public Long getOrgId()
    {
        return orgId == null ? super.getOrgId() : orgId;
    }
}

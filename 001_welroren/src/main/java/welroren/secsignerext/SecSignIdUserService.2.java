package welroren.secsignerext;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import welroren.mobile.bo.LoginType;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.SecSignIDUseType;
import welroren.mobile.bo.TransRelHstry;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusHistory;

public class SecSignIdUserService extends BasePatternPage {
    private boolean blockMobileDevice;
    private boolean canUnblockDevices;
    private IdProfileConf idProfileConf;
    private UserConfig userConfig;
    /**
     * Builds the details of one SecSignID as a map with a single entry: its SecSign ID string
     * mapped to a map of sections. A section is added only when it is requested and the caller may
     * see it. A section that was only implicitly requested and is not permitted is left out
     * without an error, while an explicitly requested one raises a 403. As side effects the call
     * sets blockMobileDevice and canUnblockDevices (only when devices are requested) and rebuilds
     * idProfileConf.
     */
    private final Map<String, Object> buildUserDetails(SecSignID secSignID, RequestContext rc, Connection con) throws SQLException, WorkflowException, ServiceException {
        boolean hasPermissionDetails = hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetails");
        boolean isCurrentSecSignId = secSignID.getSecSignId().equalsIgnoreCase(CurrentUser.getSecSignId());
        UserStatusDao2 userStatusDao = new UserStatusDao2(rc, getSession());
        UserStatus userStatus = userStatusDao.findCurrentStatus(con, secSignID.getUserIdId());
        // Ident service workers get their limited access only while the target user's current
        // status type id is 7. This flag also opens the person, idprofile, status and extdata
        // sections below.
        boolean isIdentWorker = hasAnyRole(new UserRole2[]{UserRole2.IDENT_SERVICE_WORKER}) && Long.valueOf(7L).equals(userStatus.getUserStatusTypeId());
        boolean hasAccess = hasPermissionDetails || isCurrentSecSignId;
        // Without general access only permitted ident service workers may go on; they still get no general access
        if (!hasAccess && (!isAllowed(SecSignIdMethodCatalog.userDetailsQueries) || !isIdentWorker)) {
            throw new WorkflowException("User '" + CurrentUser.getUserName() + "' is not allowed to get any details of this SecSign ID.", 403);
        }
        Map<String, Object> allData = new HashMap<>();
        Map<String, Object> data = new HashMap<>();
        // The basic secsignid block needs general access, so an ident worker who passed the check
        // above still never gets it.
        if (isRequested("secsignid") && hasAccess) {
            Map<String, Object> tmpList = buildSecSignIdInfo(secSignID);
            Map<String, Object> secSignIdShadow;
            if (hasMethodPermission("welroren.secsignid.rest.v1.SecSignId.resetUserPassword", rc, con) || hasMethodPermission("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId", rc, con)) {
                SecSignIdShadowDao shadowDao = new SecSignIdShadowDao(rc, getSession());
                try {
                    SecSignIDShadow shadow = shadowDao.findShadow(secSignID.getId(), con);
                    if (shadow != null) {
                        secSignIdShadow = buildShadowDetails(shadow);
                        secSignIdShadow.put("shadowactiontype", shadow.getShadowActionType());
                        tmpList.put("shadow", secSignIdShadow);
                    }
                } catch (ServiceException e) {
                    // Error code 2 from findShadow leaves out the shadow entry and the block is
                    // still returned. Every other service error propagates and aborts the whole
                    // call.
                    if (e.getErrorCode() != 2) {
                        throw e;
                    }
                }
            }
            Integer[] loginMethodIds = getLoginMethodIds(secSignID.getSecSignId(), rc, con);
            // The ids and the names built below keep the same order, so loginmethodids and
            // loginmethodsnames line up index for index.
            tmpList.put("loginmethodids", StringUtils.wrap(Arrays.toString(loginMethodIds), '[', ']'));
            String[] loginMethodsNames = new String[loginMethodIds.length];
            for (int i = 0; i < loginMethodIds.length; i++) {
                loginMethodsNames[i] = LoginType.getNameById(loginMethodIds[i]);
            }
            tmpList.put("loginmethodsnames", String.join(", ", loginMethodsNames));
            data.put("secsignid", tmpList);
        }
        if (isRequested("password")) {
            // Owning the ID is not enough here. Only getUserDetails or the section's own
            // permission unlocks password data, unlike the sections checked against hasAccess. The
            // same stricter rule applies to restoration, paymentinf, person and shippingaddress.
            if (!hasPermissionDetails && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPassword")) {
                if (isExplicitlyRequested("password")) {
                    throw new WorkflowException("User '" + CurrentUser.getUserName() + "' is not allowed to get password details of secsign id user.", 403);
                }
            } else {
                Map<String, Object> password;
                password = new HashMap<>();
                // The LDAP and OIDC logins are read from CurrentUser, the caller, not from
                // secSignID.
                password.put("ldaplogin", CurrentUser.getLdapLogin());
                password.put("oidclogin", BaseSession.getOidcLogin(CurrentUser));
                password.put("iscurrentsecsignid", isCurrentSecSignId);
                data.put("password", password);
            }
        }
        if (isRequested("restoration")) {
            if (!hasPermissionDetails && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestoration")) {
                if (isExplicitlyRequested("restoration")) {
                    throw new WorkflowException("User '" + CurrentUser.getUserName() + "' is not allowed to get restoration details of secsign id user.", 403);
                }
            } else {
                // The access update runs before the restoration details are built, on every call
                // that returns this section.
                DeviceAccessTokenService.updateAccess(secSignID, "SecSignIdDevice", asFieldList(new String[]{"accesstoken"}), CurrentUser, con);
                data.put("restoration", buildRestorationDetails(secSignID, rc, con));
            }
        }
        if (isRequested("totp")) {
            if (!hasAccess && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTotp")) {
                if (isExplicitlyRequested("totp")) {
                    throw new WorkflowException("User '" + CurrentUser.getUserName() + "' is not allowed to get TOTP details of secsign id user.", 403);
                }
            } else {
                data.put("totp", TotpDetailsService.getTotpDetails(secSignID, rc, con));
            }
        }
        if (isRequested("groups") || isRequested("usergroups")) {
            if (!hasAccess && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups")) {
                // Both "groups" and "usergroups" select this section, but only an explicit
                // "groups" request turns a denial into a 403.
                if (isExplicitlyRequested("groups")) {
                    throw new WorkflowException("User '" + CurrentUser.getUserName() + "' is not allowed to get usergroups details of secsign id user.", 403);
                }
            } else {
                data.put("groups", getUserGroups(secSignID, rc, con));
            }
        }
        if (isRequested("devices")) {
            if (!hasAccess && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevices")) {
                if (isExplicitlyRequested("devices")) {
                    throw new WorkflowException("User '" + CurrentUser.getUserName() + "' is not allowed to get devices details of secsign id user.", 403);
                }
            } else {
                data.put("devices", getDevices(secSignID, rc, con));
            }
            // These flags are set whenever devices are requested, even when the device list itself
            // was withheld. They are instance fields, so on calls without devices they keep their
            // previous value.
            boolean updateMdDetailsFlag = hasPermission("welroren.secsignid.rest.v1.SecSignId.updateMobileDevices");
            boolean blockFlag = hasPermission("welroren.secsignid.rest.v1.SecSignId.blockMobileDevices");
            boolean unblockFlag = hasPermission("welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices");
            blockMobileDevice = updateMdDetailsFlag || blockFlag;
            canUnblockDevices = updateMdDetailsFlag || unblockFlag;
        }
        // When user contingents are disabled in userConfig this section is skipped entirely, even
        // if it was explicitly requested. paymentinf below behaves the same way.
        if (isRequested("usercontingent") && userConfig.getEnableUserContngnt()) {
            if (!hasAccess && !hasPermission("welroren.secsignid.rest.v2.UserContingent.getUserContingent")) {
                if (isExplicitlyRequested("usercontingent")) {
                    throw new WorkflowException("User '" + CurrentUser.getUserName() + "' is not allowed to get user contingent details of secsign id user.", 403);
                }
            } else {
                data.put("usercontingent", getUserContingentDetails(secSignID, rc, con));
            }
        }
        if (isRequested("paymentinf") && userConfig.getEnableUserContngnt()) {
            if (!hasPermissionDetails && !hasPermission("welroren.secsignid.rest.v2.UserContingent.getUserContingentType")) {
                if (isExplicitlyRequested("paymentinf")) {
                    throw new WorkflowException("User '" + CurrentUser.getUserName() + "' is not allowed to get payment user info details of secsign id user.", 403);
                }
            } else {
                data.put("paymentinf", getPaymentDetails(secSignID, rc, con));
            }
        }
        if (isRequested("person")) {
            if (!hasPermissionDetails && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPersonAndContact") && !isIdentWorker) {
                if (isExplicitlyRequested("person")) {
                    throw new WorkflowException("User '" + CurrentUser.getUserName() + "' is not allowed to get person data of secsign id user.", 403);
                }
            } else {
                data.put("person", getPersonDetails(secSignID, rc, con));
            }
        }
        if (isRequested("idprofile")) {
            if (!hasAccess && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile") && !isIdentWorker) {
                if (isExplicitlyRequested("idprofile")) {
                    throw new WorkflowException("User '" + CurrentUser.getUserName() + "' is not allowed to get idprofile data of secsign id user.", 403);
                }
            } else {
                Map<String, Object> idprofile;
                idprofile = getIdProfileDetails(secSignID, rc, con);
                idprofile.put("ldapprofile", CurrentUser.getLdapLogin());
                idprofile.put("oidcprofile", BaseSession.getOidcLogin(CurrentUser));
                idprofile.put("iscurrentsecsignid", isCurrentSecSignId);
                data.put("idprofile", idprofile);
            }
        }
        if (isRequested("shippingaddress")) {
            if (!hasPermissionDetails && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserShippingAddress")) {
                if (isExplicitlyRequested("shippingaddress")) {
                    throw new WorkflowException("User '" + CurrentUser.getUserName() + "' is not allowed to get shippding address data of secsign id user.", 403);
                }
            } else {
                data.put("shippingaddress", getShippingAddressService().getShippingAddress(secSignID, (IdProfile) null, con));
            }
        }
        if (isRequested("status")) {
            if (!hasAccess && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus") && !isIdentWorker) {
                if (isExplicitlyRequested("status")) {
                    throw new WorkflowException("User '" + CurrentUser.getUserName() + "' is not allowed to get status of secsign id user.", 403);
                }
            } else {
                Map<String, Object> status;
                status = getStatusDetails(secSignID, rc, con);
                status.put("ident", isIdentWorker);
                data.put("status", status);
            }
        }
        if (isRequested("extdata")) {
            boolean extUsernameAllowed = hasAccess || hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername");
            boolean extMethodsAllowed = hasPermissionDetails || isAllowed(userDetailsExtMethods);
            // Any one of the three grants is enough. Ident workers also receive the external
            // GUIDs.
            if (extMethodsAllowed || extUsernameAllowed || isIdentWorker) {
                Pair extData = getExtendedData(secSignID, rc, con);
                // The first element of the pair is the extended data map. The second is the GUID
                // string, which is nested under "extguids" in its own extguidmap section.
                data.put("extdata", (Map) extData.getFirst());
                String externalGUIDs = (String) extData.getSecond();
                Map<String, Object> extGUID = new HashMap<>();
                extGUID.put("extguids", externalGUIDs);
                data.put("extguidmap", extGUID);
            } else if (isExplicitlyRequested("extdata")) {
                throw new WorkflowException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of external person data id user.", 403);
            }
        }
        if (isRequested("remsigaccounts")) {
            if (!hasAccess && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRemoteSignatureAccounts")) {
                if (isExplicitlyRequested("remsigaccounts")) {
                    throw new WorkflowException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of remote signature accounts of user.", 403);
                }
            } else {
                data.put("remsigaccounts", getRemoteSigAccounts(secSignID, rc, con));
            }
        }
        if (isRequested("certificate")) {
            if (!hasAccess && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates")) {
                if (isExplicitlyRequested("certificate")) {
                    throw new WorkflowException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of certificates of user.", 403);
                }
            } else {
                Pair certificates = getCertificates(secSignID.getUserIdId(), rc, con);
                data.put("softkeycertificates", certificates.getFirst());
                data.put("smartcardcertificates", certificates.getSecond());
            }
        }
        if (isRequested("bbs")) {
            if (!hasAccess && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsBBSExport")) {
                if (isExplicitlyRequested("bbs")) {
                    throw new WorkflowException("User '" + CurrentUser.getUserName() + "' is not allowed to get details bbs dates of user.", 403);
                }
            } else {
                data.put("bbs", getBbsDates(secSignID, rc, con));
            }
        }
        if (isRequested("statistics")) {
            if (!hasAccess && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatistics")) {
                if (isExplicitlyRequested("statistics")) {
                    throw new WorkflowException("User '" + CurrentUser.getUserName() + "' is not allowed to get statistics of user.", 403);
                }
            } else {
                data.put("statistics", getUserStatistics(secSignID, rc, con));
            }
        }
        // pwdstatistics and history are selected through isRequestedOptional, but an explicit
        // request still decides between a 403 and silently leaving the section out.
        if (isRequestedOptional("pwdstatistics")) {
            if (hasAccess || hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPasswordStatistics")) {
                data.put("pwdstatistics", getPasswordStatistics(secSignID, rc, con));
            } else if (isExplicitlyRequested("pwdstatistics")) {
                throw new WorkflowException("User '" + CurrentUser.getUserName() + "' is not allowed to get password statistics of user.", 403);
            }
        }
        if (isRequestedOptional("history")) {
            if (hasAccess || hasPermission("welroren.secsignid.rest.v1.SecSignId.getHistory")) {
                data.put("history", getHistory(secSignID, rc, con));
            } else if (isExplicitlyRequested("history")) {
                throw new WorkflowException("User '" + CurrentUser.getUserName() + "' is not allowed to get history of user.", 403);
            }
        }
        if (isRequested("sigimages")) {
            if (!hasAccess && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages")) {
                if (isExplicitlyRequested("sigimages")) {
                    throw new WorkflowException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of signature images of user.", 403);
                }
            } else {
                data.put("sigimglist", getSignatureImages(secSignID.getUserIdId(), rc, con));
            }
        }
        if (isRequested("dltgraceperiod")) {
            if (!hasAccess && !hasPermission("welroren.secsignid.rest.v2.SecSignId.getDeletionGracePeriod")) {
                if (isExplicitlyRequested("dltgraceperiod")) {
                    throw new WorkflowException("User '" + CurrentUser.getUserName() + "' is not allowed to get deletion grace period details of secsign id user.", 403);
                }
            } else {
                data.put("dltgraceperiod", getDeletionGracePeriod(secSignID, rc, con));
            }
        }
        // This is the final guard. If no section could be returned, the caller has no general
        // access, and is neither a restricted user nor an RA admin with access to this ID, the
        // call fails with 403 instead of returning an empty map. isFromExternalSource is put in
        // afterwards, so it does not count toward the map being non-empty.
        if (MapUtil.isEmpty(data) && !hasAccess && !isRestrictedUser() && !isAccessibleToRaAdmin(secSignID, con)) {
            throw new WorkflowException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of secsign id user.", 403);
        }
        boolean isExternalData;
        // Source type ids 2, 3 and 4 mark the ID as coming from an external source. Any other id,
        // including null, gives false.
        if (!Long.valueOf(3L).equals(secSignID.getSourceTypeId()) && !Long.valueOf(2L).equals(secSignID.getSourceTypeId()) && !Long.valueOf(4L).equals(secSignID.getSourceTypeId())) {
            isExternalData = false;
        } else {
            isExternalData = true;
        }
        data.put("isFromExternalSource", isExternalData);
        allData.put(secSignID.getSecSignId(), data);
        IdProfileConf config = getBackend().getConfig(getCurrentUserId());
        // idProfileConf is rebuilt on every call from defaults, and only the index values and the
        // status bar flag are taken from the caller's config.
        this.idProfileConf = new IdProfileConf();
        this.idProfileConf.setAllFieldsToDefaults();
        this.idProfileConf.copyIndexValues(config);
        this.idProfileConf.setShowUserStatusBar(config.getShowUserStatusBar());
        // Sections the configuration hides stay visible to admins only with the matching permission
        if (BooleanUtil.isTrue(config.getHideElemsForAdmin())) {
            AbstractDao.copyEntity((BusinessObject) config, (BusinessObject) this.idProfileConf, (String) null);
        } else if (getAdminGroupCount() >= 1 && BooleanUtil.isInList(CurrentUser.getSecSignId(), getAdminGroupId(0))) {
            if (!config.getShowCertificates() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates")) {
                this.idProfileConf.setShowCertificates(false);
            }
            if (!config.getShowSigImages() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages")) {
                this.idProfileConf.setShowSigImages(false);
            }
            if (!config.getShowTOTPInDetails() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTotp")) {
                this.idProfileConf.setShowTOTPInDetails(false);
            }
            if (!config.getShowFidoInDetails() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsFidoDevices")) {
                this.idProfileConf.setShowFidoInDetails(false);
            }
            if (!config.getShowSmartcard() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsSmartcards")) {
                this.idProfileConf.setShowSmartcard(false);
            }
            if (!config.getShowUserContgnt() && !hasPermission("welroren.secsignid.rest.v2.UserContingent.getUserContingent")) {
                this.idProfileConf.setShowUserContgnt(false);
            }
            if (!config.getShowTSPQuota() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTimestampQuotas")) {
                this.idProfileConf.setShowTSPQuota(false);
            }
            if (!config.getShowRemSigAccnts() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRemoteSignatureAccounts")) {
                this.idProfileConf.setShowRemSigAccnts(false);
            }
            if (!config.getShowDevices() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevices")) {
                this.idProfileConf.setShowDevices(false);
            }
            if (!config.getShowUserGroups() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups")) {
                this.idProfileConf.setShowUserGroups(false);
            }
            if (!config.getShowExtPersonData() && !isAllowed(userDetailsExtMethodsNoPersonal)) {
                this.idProfileConf.setShowExtPersonData(false);
            }
            if (!config.getShowExtendedData() && !isAllowed(userDetailsExtMethods)) {
                this.idProfileConf.setShowExtendedData(false);
            }
            if (!config.getShowUserStatus() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus")) {
                this.idProfileConf.setShowUserStatus(false);
            }
            // History stays visible when the caller holds either the getHistory or the statistics
            // permission.
            if (!config.getShowHistory() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getHistory") && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatistics")) {
                this.idProfileConf.setShowHistory(false);
            }
            if (!config.getShowPassword() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPassword")) {
                this.idProfileConf.setShowPassword(false);
            }
            if (!config.getShowRestoration() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestoration")) {
                this.idProfileConf.setShowRestoration(false);
            }
            if (!config.getShowProfileData() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile")) {
                this.idProfileConf.setShowProfileData(false);
            }
            if (!config.getShowPersonData() && !hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPersonAndContact")) {
                this.idProfileConf.setShowPersonData(false);
            }
        }
        return allData;
    }
    /**
     * Returns the user's remote signature accounts keyed by account id string. The LinkedHashMap
     * keeps the order in which findRemSigAccounts returned them.
     */
    private final Map<String, Object> getRemoteSigAccounts(SecSignID secSignID, RequestContext rc, Connection con) throws ServiceException, SQLException, WorkflowException {
        Logger.debug("Get remote signature accounts of secsign id '" + secSignID + "'");
        List<RemSigProvAccnt> accnts = ServiceRegistry.get(RemSigAccountService.class).findRemSigAccounts(secSignID.getUserIdId(), getCurrentUserId(), con);
        final Map<String, Object> result = new LinkedHashMap<>();
        for (RemSigProvAccnt accnt : accnts) {
            Map<String, Object> accntRef = buildRemSigAccountDetails(accnt);
            accntRef.put("remsigprovidername", RemSigProvTypeRepository.getProviderName(accnt.getRemSigProvTypeId()));
            String signCloudWebUrl = RemSigProvTypeRepository.getProviderUrl(accnt.getRemSigProvTypeId());
            accntRef.put("weburl", signCloudWebUrl);
            String signMeUsername = StringUtils.mask(accnt.getSignMeIdentityId(), 3, true, '%', 1);
            boolean hasSignMeIdentityId = accnt.getSignMeIdentityId() != null;
            // The constant handed to resolveSignMeUsername depends only on whether the account has
            // a sign-me identity id.
            String signCloudName = hasSignMeIdentityId ? "53000121" : "50012034";
            accntRef.put("signmeusername", resolveSignMeUsername(signCloudName));
            // Accounts with a sign-me identity id show its masked form. All others show the plain
            // username.
            String usernameOrSignMeIdentityId = hasSignMeIdentityId ? signMeUsername : accnt.getUsername();
            accntRef.put("usernameorsignmeidentityid", usernameOrSignMeIdentityId);
            BaseState state = getStateService().findState(RemSigAccountService.resolve(accnt), accnt.getRemSigProvTypeId());
            // "App" is reported only when a state exists and is enabled. A missing state gives
            // "SMS".
            String secondFactorAuthMethod = (state != null && state.isEnabled()) ? "App" : "SMS";
            accntRef.put("2famethod", secondFactorAuthMethod);
            result.put(accnt.getId().toString(), accntRef);
        }
        return result;
    }
    /**
     * Collects status counts and last-event dates for one SecSignID. A failure on the unfrozen
     * lookup is stored in the result and the method continues, while a missing current status
     * aborts it.
     */
    private final Map<String, Object> getUserStatistics(SecSignID secSignID, RequestContext rc, Connection con) throws ServiceException, SQLException, WorkflowException {

        Logger.debug("Get user statistics of secsign id '" + secSignID + "'");

        Map<String, Object> result = new HashMap<>();
        long start = System.currentTimeMillis();

        UserStatusBl userStatusBl = new UserStatusBl(rc, getSession());
        UserStatusDao2 userStatusDao = new UserStatusDao2(rc, getSession());

        boolean lastUnfrozenDateNull = false;

        final Date lastFrozenDate = secSignID.getLastFrozenDate();
        result.put("lastfrozendate", lastFrozenDate);

        // Without a freezing date, lastunfrozen is null and no status lookup is made.
        if (lastFrozenDate == null) {
            result.put("lastunfrozen", null);
        } else {
            // Search for the first active status after the last freezing.
            try {
                UserStatus unfrozenStatus = userStatusBl.getStatusAt(1, lastFrozenDate, con, secSignID.getUserIdId());
                if (unfrozenStatus != null) {
                    result.put("lastunfrozen", unfrozenStatus.getStatusChangeDate());
                } else {
                    // No such status yet; the last activation date is used further below.
                    lastUnfrozenDateNull = true;
                }
            } catch (Exception e) {
                Logger.error(e);
                // On failure the error message string is stored under lastunfrozen instead of a
                // date, and the remaining statistics are still collected.
                result.put("lastunfrozen", e.getMessage());
            }
        }

        final UserStatus currentUserStatus = userStatusDao.findCurrentStatus(con, secSignID.getUserIdId());
        // Every count below depends on the current status, so a missing one aborts the whole
        // statistics call with 500.
        if (currentUserStatus == null) {
            throw new WorkflowException("Could not get last user status. Last user status is null", 500);
        }

        result.put("pwdfailedcount", currentUserStatus.getPinErrorCount());

        final UserStatusHistory frozens = new UserStatusHistory();
        frozens.setUserIdId(secSignID.getUserIdId());
        frozens.setUserStatusTypeId(4L);
        long frozenCount = userStatusBl.countHistory(frozens, con);
        // The current status is added on top of the history count. Example: 2 history entries of
        // type 4 plus a current status of type 4 give a frozencount of 3. blockcount works the
        // same way for type 2.
        if (currentUserStatus.getUserStatusTypeId().intValue() == 4) {
            frozenCount += 1;
        }
        result.put("frozencount", frozenCount);

        final UserStatusHistory blocks = new UserStatusHistory();
        blocks.setUserIdId(secSignID.getUserIdId());
        blocks.setUserStatusTypeId(2L);
        long blockCount = userStatusBl.countHistory(blocks, con);
        Date lastBlocked = null;
        // A current type 2 status supplies its own change date. Otherwise the latest type 2 status
        // is looked up, and lastblockdate stays null when there is none.
        if (currentUserStatus.getUserStatusTypeId().intValue() == 2) {
            blockCount += 1;
            lastBlocked = currentUserStatus.getStatusChangeDate();
        } else {
            UserStatus blockedStatus = userStatusBl.getLatestStatus(2, con, secSignID.getUserIdId());
            if (blockedStatus != null) {
                lastBlocked = blockedStatus.getStatusChangeDate();
            }
        }

        result.put("blockcount", blockCount);
        result.put("lastblockdate", lastBlocked);

        Date lastActivated = null;
        if (currentUserStatus.getUserStatusTypeId().intValue() == 1) {
            lastActivated = currentUserStatus.getStatusChangeDate();
        } else {
            UserStatus activeStatus = userStatusBl.getLatestStatus(1, con, secSignID.getUserIdId());
            if (activeStatus != null) {
                lastActivated = activeStatus.getStatusChangeDate();
            }
        }

        result.put("lastactivatedate", lastActivated);

        // The fallback takes lastActivated, which is itself null when the user never had a type 1
        // status.
        if (lastUnfrozenDateNull) {
            result.put("lastunfrozen", lastActivated);
        }

        UsageLogBl usageLogBl = new UsageLogBl(rc, getSession());
        String serviceUrl = null;
        // The last use is filtered by service URL only when the feature is enabled and the caller
        // is viewing their own ID. Otherwise null is passed.
        if (isServiceUrlEnabled() && secSignID.getSecSignId().equalsIgnoreCase(CurrentUser.getSecSignId())) {
            serviceUrl = UrlUtils.buildServiceUrl(getCurrentUserId());
        }
        SecSignIDUse use = usageLogBl.getLastUse(secSignID.getId(), serviceUrl, con);

        final Map<String, Object> m = new HashMap<>();

        if (use != null) {
            m.put("lastlogin", use.getCreationDate());
            String loginAddr = use.getLoginAddress();
            if (StringUtils.hasText(loginAddr) && !loginAddr.startsWith("http://") && !loginAddr.startsWith("https://")) {
                loginAddr = "https://" + loginAddr;
            }
            m.put("lastloginaddr", loginAddr);
            m.put("lastloginplugin", use.getPluginName());
            m.put("lastloginservice", use.getServiceName());
        } else {
            // The same four keys are always present and are null when there is no recorded use.
            m.put("lastlogin", null);
            m.put("lastloginaddr", null);
            m.put("lastloginplugin", null);
            m.put("lastloginservice", null);
        }

        result.putAll(m);

        TransRelHstryBL trs = new TransRelHstryBL(rc, getSession());
        TransRelHstry tr = trs.findLatestByUser(secSignID.getUserIdId(), con);

        if (tr != null) {
            result.put("lasttransactiondate", tr.getCreationDate());
        } else {
            result.put("lasttransactiondate", null);
        }

        SecSignIDUse lastDenied = usageLogBl.getLastUseOfType(secSignID.getId(), SecSignIDUseType.UseType.USE_TYPE_DENY_SESSION, con);
        if (lastDenied != null) {
            result.put("lastdenieddate", lastDenied.getCreationDate());
        } else {
            result.put("lastdenieddate", null);
        }

        long end = System.currentTimeMillis();

        Logger.info("User statistics for '" + secSignID.getSecSignId() + "' took " + (end - start) + "ms.");

        return result;
    }

    protected Map<String, Object> getUserDetails(String secSignIdString, RequestContext rc, Connection con) throws ServiceException, SQLException, WorkflowException {
        final SecSignID secSignID = findSecSignId(secSignIdString, rc, con);
        return getPasswordStatistics(secSignID, rc, con);
    }
}

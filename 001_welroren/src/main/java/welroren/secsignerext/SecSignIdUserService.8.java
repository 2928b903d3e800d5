package welroren.secsignerext;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Contact;
import welroren.bo.ContactType;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserGroup;

/**
 * Page and service for creating SecSign IDs (first user, admin or internal user, plain user) and
 * for rendering the SecSign ID list from the pattern files.
 */
public class SecSignIdUserService  extends BasePatternPage {

    private UserConfig userConfig;

    /**
     * Creates a new SecSignID as admin/internal user, optionally assigns it to a user group
     * and sends it an onboarding mail with its password.
     * @param orgId
     * @param userGroupId
     * @param requestContext
     * @return
     */
    private final Map<String, Object> createAdminSecSignId(Long orgId, Long userGroupId, RequestContext requestContext, Connection connection) throws WorkflowException, SQLException, ServiceException {
        
        logCall("welroren.secsignid.rest.v1.SecSignId.createSecSignIdAsAdmin");
        
        // this parameter will be noted in the change log to stored identify if the user was created with a user group
        String sAccessLvl = "Admin/Internal user";
        
        // check if the user has system admin rights
        if (orgId == null) {
            // A missing org ID means the session org, so the cross-org checks below are skipped.
            orgId = getSessionOrgId();
        }
        boolean bOtherOrg = !orgId.equals(getSessionOrgId());
        // The extra permission is checked before anything is created, so a refused request leaves
        // no user behind.
        if (bOtherOrg) {
            sAccessLvl = "Admin for another org";
            if (!isAllowed("welroren.secsignid.rest.v1.SecSignId.createSecSignIdAsAdminInDifferentOrg")) {
                throw new WorkflowException("User '" + CurrentUser.getName() + "' is not allowed to create secsignid in another org and set the new secsign id as admin.", 403);
            }
        }
        
        // create the secsignid
        String sSecSignId = getParameter("secsignid");
        String sExtGuid = getParameter("extguid");
        // Signature and profile are passed as null, so the internal create builds an empty
        // profile.
        Map<String, Object> mCreate = createSecSignId(sSecSignId, orgId, null, null, sExtGuid, 
                new AuditEntry(10, "User was created with a usergroup/userrole. (" + sAccessLvl + ")"), 
                requestContext, connection);
        Logger.debug("Update user '" + sSecSignId + "' and set characteristics for 'intern' users by assign to usergroup with ID '" + userGroupId + "'.");
        // read the new created secsignid
        SecSignID secSignID = findSecSignId(sSecSignId, orgId, true, requestContext, connection);
        
        // get the dao for user group operations
        UserGroupDao dao = new UserGroupDao(requestContext, getSessionInfo());
        UserGroupMemberDao grpMembershipDao = new UserGroupMemberDao(requestContext, getSessionInfo());
        // add the user to that group
        if (userGroupId != null) {
            UserGroup group = null;
            // A lookup error is reported as 500 and a group that does not exist as 400. Both
            // happen after the user has already been created.
            try {
                group = dao.findById(userGroupId,orgId,connection);
            } catch (Exception e) {
                throw new WorkflowException("No usergroup found with id '" + userGroupId + "': " + e.getMessage(), 500, e);
            }
            if (group == null) {
                throw new WorkflowException("No usergroup found with id '" + userGroupId + "'.", 400);
            }
            
            addUserToGroup(group, secSignID.getUserIdId(), requestContext, connection);
        }
        
        if (bOtherOrg) {
            // A user created in another org must end up in that org's SysAdmin group, and the
            // group is created first if it is missing. If it was just created, sysadminGrpId stays
            // null, so the condition below is always true and the user is added.
            Long sysadminGrpId = dao.findIdByName("SysAdmin", orgId, connection);
            // if the org doesn't have the sysadmin user group then create it
            if (sysadminGrpId == null) {
                Logger.warn("The org with ID '" + orgId + "' does not have a SysAdmin usergroup. Create a new group.");
                // create the sysadmin grp
                UserGroup group = new UserGroup();
                group.setOrgId(orgId);
                group.setName("SysAdmin");
                try {
                    dao.insert(group, connection);
                } catch (ValidationException | ServiceException | SQLException  e) {
                    throw new WorkflowException("Cannot create SysAdmin group in org with ID '" + orgId + "': " + e.getMessage(), 500, e);
                }
            }
            // add the user to the sysadmin group if it is a different group
            if (userGroupId == null || !userGroupId.equals(sysadminGrpId)) {
                try {
                    grpMembershipDao.addToSysAdminGroup(secSignID.getUserIdId(), connection);
                } catch (ServiceException | SQLException | ValidationException e) {
                    throw new WorkflowException("Cannot add user to SysAdmin group in org with ID '" + orgId + "': " + e.getMessage(), 500, e);
                }
            }
        }
        
        // overwrite default login type
        if (hasParameter("logintype") || hasParameter("userlogintype")) {
            setLoginType(sSecSignId, orgId, requestContext, connection);
        }
        // create a generate password if missing an send it via mail
        Logger.debug("User will be sent an email with generated password to activate user '"+secSignID+"'.");
        // A supplied newuserpwd is used as given. Otherwise a password is generated.
        final String password = getParameter("newuserpwd");
        String sNewUserPwd;
        if (StringUtils.isNotEmpty(password)) {
            sNewUserPwd = password;
        } else {
            // generate a password
            sNewUserPwd = userDetailsExtMethods().generatePassword(sSecSignId, 2, getSessionOrgId(), connection);
        }
        // store the password of the new user
        try {
            // Stored before the mail so the password in the mail is the one that works. A failure
            // here aborts with 500 and no mail is sent.
            DaoFactory.get(SecSignIdLookup.class)
                .updatePassword(secSignID, sNewUserPwd, connection);
        } catch (Exception e) {
            throw new WorkflowException("The password cannot be updated for '" + sSecSignId + "' to sent an email: " + e.getMessage(), 500, e);
        }
        // Mail errors only add a warning. The created user and its stored password remain.
        try {
            EmailDelivery.create(EMailPatternKind.INITIAL_LOGIN_ONBOARDING, orgId).to(secSignID)
            .with("SECSIGNID", sSecSignId)
            .with("USER_NAME", sSecSignId)
            .with("USER_PASSWORD", sNewUserPwd)
            .send(connection);
        } catch (Exception e) {
            Logger.error(e, "Cannot send email to SecSign ID '" + sSecSignId + "'");
            addWarning("Cannot send email to SecSign ID '" + sSecSignId + "'. Wrong email address in users profile? (Original error message: " + e.getMessage() + ").");
        }
        applyCreationFlags(secSignID, bOtherOrg, requestContext, connection);
        return mCreate;
    }

    /**
     * Assign the new user to the configured user type
     *
     * @param secSignID new user.
     * @param orgIdOfNewUser
     * @param userConfig to check if assigning is enabled for the given orgIdOfNewUser
     */
    private final void assignContingentUserType(@NotNull SecSignID secSignID, @NotNull Long orgIdOfNewUser, @NotNull UserConfig userConfig) throws WorkflowException{
        // Throws NullPointerException with these messages; the @NotNull annotations alone do not
        // prevent null at runtime.
        Objects.requireNonNull(secSignID, "Can't set user type for new secsign id because secSignID is null");
        Objects.requireNonNull(orgIdOfNewUser, "Can't set user type for new secsign id because orgIdOfNewUser is null");
        Objects.requireNonNull(userConfig, "Can't set user type for new secsign id because userConfig is null");

        // Without the parameter this is a no-op. That check comes first, so orgs with contingents
        // disabled do not fail ordinary creations.
        Long cntngntUserTypeId = getLongParameter("cntngntUserTypeId");
        if(cntngntUserTypeId == null) {
            Logger.info("No optional contingent user type will be assigned");
            return;
        }

        if(!Boolean.TRUE.equals(userConfig.getEnableUserContngnt())){
            throw new WorkflowException("User contingents are not enabled for org id '" + orgIdOfNewUser + "'.", 400);
        }

        // A tenantOrgId parameter selects the tenant permission instead of the user-contingent
        // one.
        String operationId = hasParameter("tenantOrgId")? "welroren.secsignid.rest.v1.TenantUsers.updateTenantUserType" : "welroren.secsignid.rest.v2.UserContingent.updateUserContingentType";

        if(!isAllowed(operationId)) {
            throw new WorkflowException("User is not allowed to set cntngntUserTypeId.", 403);
        }

        try {
            ServiceRegistry.getInstance().getContingentService().assignUserType(getCurrentUserId(), secSignID, cntngntUserTypeId, null, orgIdOfNewUser);
        } catch (ContingencyException | SQLException | ServiceException e) {
            throw new WorkflowException("Can't assign contingent user type to new user: " + e.getMessage(), 500, e);
        }
    }

    private final Map<String, Object> createSecSignId(String sUsername, Long orgId, byte[] newSignature, IdProfile profile, String sExtGuid, AuditEntry auditEntry, RequestContext requestContext, Connection connection) throws WorkflowException {
       return createSecSignIdInternal(sUsername, orgId, newSignature, profile, sExtGuid, auditEntry, requestContext, connection, false);
    }
    /**
     * Creates a new SecSign ID with an initial Id Profile.
     * <p>
     * To create the ID profile, initProfile values are taken (if given).
     * </p>
     *
     * @param sUsername Username to create the SecSign ID
     * @param orgId Internal unique baseweb org ID.
     * @param newSignature New signature image in byte format.
     * @param initProfile Initial id profile, may be null
     * @param sExtGuid Unique technical guid of the new SecSign ID user if the user should be possible to be created by another system without a unique identification which can be set by the creator e.g. the user id in an external system.
     * @param auditEntry
     * @param requestContext Request context.
     * @param connection
     * @param bRestoreUser true if this is already restored user at creation time
     * @return Returns the result values, including the new SecSign ID.
     */
    private final Map<String, Object> createSecSignIdInternal(String sUsername, Long orgId, byte[] newSignature,
               IdProfile initProfile, String sExtGuid, AuditEntry auditEntry, RequestContext requestContext, Connection connection, boolean bRestoreUser) throws WorkflowException {

        // Result map. It holds the lowercase name under "secsignid", and any values returned by
        // activateRestoration are merged in later, replacing keys of the same name.
        final Map<String, Object> mCreate = new HashMap();

        try {
            if (StringUtils.isEmpty(sUsername)) {
                throw new WorkflowException("Cannot create a SecSignID with empty username.", 400);
            }
            // From here on only the lowercase name is used. It is what gets created, returned
            // under "secsignid", looked up again and mailed, so "Alice" becomes "alice".
            String sLowCaseInput = sUsername.toLowerCase();

            if (StringUtils.isEmpty(sLowCaseInput)) {
                throw new WorkflowException("Cannot create a SecSignID with empty username.", 400);
            }
            if (orgId == null) {
                Logger.debug("Org ID of new user is null. Get the session/hostname org ID.");
                orgId = getSessionOrgId();
            }

            // Must be evaluated before createUser runs. Once the new user exists the counts are no
            // longer zero, so the first-admin branches below would never be taken. Both the user
            // count and the admin count must be zero.
            boolean bFirstAdmin = countAllUsers(connection) < 1L && countAdminUsers(connection) < 1L;
            Logger.info("Create" + (bFirstAdmin ? " the first" : "") + " secsign id with new name '" + sLowCaseInput + "'.");

            // A null profile becomes an empty one, so the validator, the updater and the later
            // getEmailAddress calls always receive a profile.
            if ( null == initProfile ) {
                initProfile = newIdProfile((Collection) null);
            }
            IdProfileValidator idProfileVal = new IdProfileValidator(requestContext, getSessionInfo());
            idProfileVal.validate(initProfile, null, orgId, connection);

            final boolean changePassword = false;
            final Long userid = getCurrentUserId();

            userDetailsExtMethods().createUser(sLowCaseInput, null, orgId, initProfile,
                    changePassword, newSignature, false, sExtGuid, userid, auditEntry, connection, bRestoreUser);
            Logger.info("Created SecSign ID with username '" + sLowCaseInput + "' in org '" + requestContext.getOrgName(orgId, connection) + "'.");

            mCreate.put("secsignid", sLowCaseInput);
            // Re-read after creation because the following steps need the user ID id, which
            // createUser does not return here.
            SecSignID secSignID = findSecSignId(sLowCaseInput, orgId, true, requestContext, connection);

            IdProfileUpdater idProfileUpdater = new IdProfileUpdater(requestContext, getSessionInfo());
            IdProfile orgProfile = new IdProfile();
            orgProfile.setUserIdId(secSignID.getUserIdId());
            idProfileUpdater.update(initProfile, orgProfile, connection);

            JsonObject jsonRequest=getRequestData().getJsonBody();
            if (jsonRequest!=null && jsonRequest.has("shippingaddress")) {
              // read the shipping address
              JsonObject shipping=jsonRequest.getObject("shippingaddress");

              String co = shipping.getString("co");
              String address1 = shipping.getString("address1");
              String address2 = shipping.getString("address2");
              String zip = shipping.getString("zip");
              String city = shipping.getString("city");
              String country = shipping.getString("country");

              // A shipping contact is only written if address1, zip or city is non-empty. A
              // request carrying only co, address2 or country changes nothing.
              if (StringUtils.isNotEmpty(address1) || StringUtils.isNotEmpty(zip) || StringUtils.isNotEmpty(city)) {

                UserIdDao userIdDao = new UserIdDao(requestContext, getSessionInfo());

                Person person=findPerson(secSignID.getUserIdId(),requestContext,connection);
                ContactService contactService=new ContactService(requestContext,getSessionInfo());
                // An existing shipping contact of the person is overwritten field by field,
                // including with nulls for keys missing from the JSON. Otherwise a new contact is
                // built.
                Contact contact=person.getContact(ContactType.SHIPPING_ADDRESS);
                if(contact==null) {
                  contact=new Contact();
                  contact.setPerson(person);
                  contact.setType(ContactType.SHIPPING_ADDRESS);
                }
                contact.setCareOf(co);
                contact.setAddress1(address1);
                contact.setAddress2(address2);
                contact.setZip(zip);
                contact.setCity(city);
                contact.setCountryId(userIdDao.findCountryId(country, connection));

                // A contact without an id has not been stored yet, so it is inserted. One with an
                // id is updated.
                if(null==contact.getId()) {
                  contactService.insert(contact,connection);
                  Logger.debug("Inserted contact "+contact+" for SecSignID '"+sLowCaseInput+"'");
                 } else {
                  contactService.update(contact,connection);
                  Logger.debug("Updated contact "+contact+" for SecSignID '"+sLowCaseInput+"'");
                 }
               }
            }

            // Each external attribute is written twice: once on the user and once in the lookup,
            // keyed by the lowercase name and the session org ID. Only a missing parameter is
            // skipped, so an empty string is still stored.
            String sExtPersonId = getParameter("extpersonid");
            if (sExtPersonId != null) {
                storeExtAttribute(secSignID.getUserIdId(), 14, new String[] { sExtPersonId }, requestContext, connection);
                DaoFactory.get(SecSignIdLookup.class).updateExtAttribute(sLowCaseInput, getSessionOrgId(), 14, new String[] { sExtPersonId }, connection);
            }
            String sCustomerId = getParameter("extcustomerid");
            if (sCustomerId != null) {
                storeExtAttribute(secSignID.getUserIdId(), 15, new String[] { sCustomerId }, requestContext, connection);
                DaoFactory.get(SecSignIdLookup.class).updateExtAttribute(sLowCaseInput, getSessionOrgId(), 15, new String[] { sCustomerId }, connection);
            }

            // Read the ExtEuid from customer and update it
            String sExtEuid = getParameter("exteppnshibboleth");
            if (sExtEuid != null) {
                // Store this extEuid in the DB
                storeExtAttribute(secSignID.getUserIdId(), 16, new String[] { sExtEuid }, requestContext, connection);
                DaoFactory.get(SecSignIdLookup.class).updateExtAttribute(sLowCaseInput, getSessionOrgId(), 16, new String[] { sExtEuid }, connection);
            }

            String sExtEmp = getParameter("extemployeeno");
            if (sExtEmp != null) {
                storeExtAttribute(secSignID.getUserIdId(), 17, new String[] { sExtEmp }, requestContext, connection);
                DaoFactory.get(SecSignIdLookup.class).updateExtAttribute(sLowCaseInput, getSessionOrgId(), 17, new String[] { sExtEmp }, connection);
            }
            if (hasParameter("groupsToAdd")) {
                List<String> listOfGroupsToAdd=getListParameter("groupsToAdd");
                // An empty list is skipped so that the group service is not called with nothing to
                // add.
                if (!listOfGroupsToAdd.isEmpty()) {
                    ServiceRegistry.getInstance().getGroupService().addUserToGroups(secSignID.getUserIdId(), listOfGroupsToAdd, true, false, orgId, getSessionInfo());
                }
            }
            if (hasParameter("loginMethod")) {
                List<Long> listLoginMethodIds = getLongListParameter("loginMethod");
                List<String> listLoginMethodGrpNames = new LinkedList<>();
                // Each login method ID expands to the names of its groups, and the user joins all
                // of them in one call. IDs with no groups add nothing.
                for (Long loginMethodId : listLoginMethodIds) {
                    Collection<UserGroup> grps = LoginMethodService.findGroups(getSessionOrgId(), connection, loginMethodId);
                    for (UserGroup grp : grps) {
                        listLoginMethodGrpNames.add(grp.getName());
                    }
                }
                if (!listLoginMethodGrpNames.isEmpty()) {
                    ServiceRegistry.getInstance().getGroupService().addUserToGroups(secSignID.getUserIdId(), listLoginMethodGrpNames, true, false, orgId, getSessionInfo());
                }
            }
            String newPassword = getParameter("newpwd");
            // Boolean.parseBoolean accepts only "true" in any letter case and treats null as
            // false. An explicit newpwd always wins over generation.
            if (Boolean.parseBoolean(getParameter("generatepwd")) && StringUtils.isEmpty(newPassword)) { // generate a password if one was not set
                newPassword = userDetailsExtMethods().generatePassword(sLowCaseInput, 2, orgId, connection);
            }
            // Setting a password also sets login type 2 on the lookup entry.
            if (StringUtils.isNotEmpty(newPassword)) {
                setNewUserPassword(secSignID, newPassword, 2, orgId, connection);
                try {
                    DaoFactory.get(SecSignIdLookup.class).updateLoginType(secSignID, 2, connection);
                } catch (MailException e) {
                    throw addError("Cannot update login type of SecSignID '" + sLowCaseInput + "'",  e);
                }
            }
            // Only for the very first user, and only when a password was set. A failure is logged
            // and creation goes on.
            if (bFirstAdmin && StringUtils.isNotEmpty(newPassword)) {
                // disable the pw reset in activate restoration mail of users with internal login
                SecSignID secSignIDWhere = new SecSignID();
                secSignIDWhere.setUserIdId(secSignID.getUserIdId());
                SecSignID secSignIDSet = new SecSignID();
                secSignIDSet.setPasswordReset(Boolean.FALSE);
                try {
                    DaoFactory.get(SecSignIdLookup.class).update(secSignIDSet, secSignIDWhere, connection);
                } catch ( Exception e ) {
                    // no cause to crash here
                    Logger.error(e, "Failed to disable the password reset flag for the freshly created super admin.");
                }
            }

            UserConfig userConfig = loadUserConfig(orgId, requestContext);
            assignContingentUserType(secSignID, orgId, userConfig);

            boolean sendCreatedMail;
            // check if any mail should be send
            String restoreCode = getParameter("restorecode");
            // The first admin follows the org setting alone and cannot suppress the mail. Other
            // users get the mail if the user config asks for it, or if a password exists and no
            // restore code was given.
            if ( bFirstAdmin ) {
                sendCreatedMail = requestContext.getSettings().isOrgSendCreatedMail();
            } else {
                sendCreatedMail = BooleanUtil.isTrue(userConfig.getSendCreatedMail()) ||
                        ( (StringUtils.isEmpty(restoreCode)) && !StringUtils.isEmpty(newPassword) );
            }

            // suppressmail=true overrides any of the reasons above, except for the first admin.
            if (!bFirstAdmin) {
                if(hasParameter("suppressmail")){
                    final boolean bSuppressMail = Boolean.parseBoolean(getParameter("suppressmail"));
                    if(bSuppressMail){
                        sendCreatedMail = false;
                    }
                }
            }

            // Restoration is activated if the user config enables it, if a restore code is
            // present, or if the profile has an email address.
            if ( BooleanUtil.isTrue(userConfig.getActivateRestoratn()) ||
                    !StringUtils.isEmpty(restoreCode) || !StringUtils.isEmpty(initProfile.getEmailAddress())) { // restoration code or email address found

                // Stays empty when only the restore code triggered activation.
                String sActivationInfo = "";
                if(BooleanUtil.isTrue(userConfig.getActivateRestoratn())) {
                    sActivationInfo = " because automatically activation restoration is enabled by user config for org '" + userConfig.getOrgId() + "'.";
                } else {

                    if(initProfile.getEmailAddress() != null) {
                        sActivationInfo = " because an email address (" + initProfile.getEmailAddress() + ") is found in user profile.";
                    }
                }
                Logger.info("Activating Restoration and Updating ID Profile for " + sLowCaseInput + sActivationInfo);

                mCreate.putAll(activateRestoration(secSignID, initProfile.getEmailAddress(), restoreCode, true, false, true, requestContext, connection));
            }

            // The created mail needs an email address. USER_PASSWORD may be null when no password
            // was set or generated. The link carries a one-time password created just for this
            // mail.
            if ( sendCreatedMail && StringUtils.isNotEmpty(initProfile.getEmailAddress()) ) {
                final String sOtpKey = DaoFactory.get(SecSignIdLookup.class).getOtpKey(secSignID, connection);
                final String sOtp = DaoFactory.get(OtpDao.class).createOtp(secSignID.getUserIdId(), sOtpKey, orgId, connection);
                final Map valueMapMail = new HashMap();
                valueMapMail.put("SECSIGNID", sLowCaseInput);
                valueMapMail.put("USER_NAME", sLowCaseInput);
                valueMapMail.put("USER_PASSWORD", newPassword);
                valueMapMail.put("ID_SERVER_SERVICE_NAME", getServiceName(orgId, connection));
                valueMapMail.put("ID_SERVER_URL", UrlBuilder.forOrg(orgId)
                        .withServerUrl(ServerUrlSource.current())
                        .addParameter("otp", sOtp)
                        .build());
                // A failed mail only adds a warning. The user has already been created and
                // remains.
                try {
                    EmailDelivery.create(EMailPatternKind.INITIAL_LOGIN_ONBOARDING, orgId).to(secSignID)
                    .withValues(valueMapMail)
                        .send(connection);
                } catch (Exception e) {
                    Logger.error(e, "Cannot send email to SecSign ID '" + sLowCaseInput + "'");
                    addWarning("Cannot send email to SecSign ID '" + sLowCaseInput + "'. Wrong email address in users profile? (Original error message: " + e.getMessage() + ").");
                }
            }

            Logger.info("Successfully created the SecSign ID '" + sLowCaseInput + "' in org '" + requestContext.getOrgName(orgId, connection) + "'.");
        } catch (ParseException e) {
            throw new WorkflowException("SecSign ID shall be created but posted json data could not be parsed: " + e.getMessage(), 400, e);
        } catch (Exception e) {
            final int iStatusCode;
            if (e instanceof MailException) {
                iStatusCode = 400;
            }
            else {
                iStatusCode = 500;
            }
            throw new WorkflowException("SecSign ID cannot be created: " + e.getMessage(), iStatusCode, e);
        }

        return mCreate;
    }


    private final Map<String, Object> createFirstSecSignId(RequestContext requestContext, Connection connection) throws WorkflowException, SQLException, ServiceException {
        Map<String, Object> mCreate;

        final String sSecSignId = getParameter("secsignid");
        final String sExtGuid = getParameter("extguid");
        try {
            Long orgId = getSessionOrgId();
            mCreate = createSecSignId(sSecSignId, orgId, null, null, sExtGuid,
                                                             new AuditEntry(10, "First user in SecSign ID server"),
                                                             requestContext, connection);
            // overwrite default login type
            if (hasParameter("logintype")) {
                setLoginType(sSecSignId, orgId, requestContext, connection);
            }
        } catch (WorkflowException e) {
            // On a WorkflowException the request state is cleared before rethrowing.
            BaseRequestHandler.clearRequestState();
            throw e;
        }

        return mCreate;
    }


    @Override
    protected StringBuilder buildListPage() {
        StringBuilder sbcSecSignIdList = new StringBuilder();

        sbcSecSignIdList.append(loadPattern("pattern/pattern_secsignid_create_admin_secsignid.html"));
        sbcSecSignIdList.append(loadPattern("pattern/pattern_secsignid_create_secsignid.html"));
        sbcSecSignIdList.append(loadPattern("pattern/pattern_secsignid_list_dialogs.html"));
        sbcSecSignIdList.append(loadPattern("pattern/pattern_secsignid_list.html"));

        Map<String, String> insert = createPatternMap(null);
        // Anything other than Boolean.TRUE, including a missing entry, renders as "false".
        insert.put("%createcntngntusertypeenabled%", String.valueOf(Boolean.TRUE.equals(results.get("createcntngntusertypeenabled"))));
        // disable the migration feature
        insert.put("%migrateEnabled%", "false");
        Object oMeta = results.get("overallResultCount");

        // Without an overall count the meta placeholder shows "0".
        if (oMeta == null) {
            insert.put("%meta%", "0");
        } else {
            insert.put("%meta%", String.valueOf(oMeta));
        }
        // replacement for values used in the dialog patterns
        putSecSignIdDeleteFlags(insert, userConfig);
        final Map<String, String> values = createPatternMap(null);
        values.put("%listpattern%", getListPatternName().toLowerCase());
        values.put("%statusvalue%", "0");
        values.put("%datefrom%", "");
        values.put("%dateuntil%", "");
        values.put("%name-pattern%", "");
        // Request values are HTML-escaped before they are put back into the page.
        if (hasParameter("status")) {
            values.put("%statusvalue%", escapeHtml(getParameter("status")));
        }
        if (hasParameter("datefrom")) {
            values.put("%datefrom%", escapeHtml(getParameter("datefrom")));
        }
        if (hasParameter("dateuntil")) {
            values.put("%dateuntil%", escapeHtml(getParameter("dateuntil")));
        }
        if (hasParameter("name")) { // strip markup characters from the name filter
            // Removes < > / ' and ", so "a<b>/c" becomes "abc".
            values.put("%name-pattern%", getParameter("name").replaceAll("[<>/'\"]", ""));
        }

        bindResults(values, results);
        values.put("%block-secsignid-value%", String.valueOf(results.get("blockSecSignID")));
        values.put("%unblock-secsignid-value%", String.valueOf(results.get("unblockSecSignID")));
        
        sbcSecSignIdList.append(loadPattern("pattern/pattern_listview_start.html"));
        // load the header
        sbcSecSignIdList.append(loadPattern("pattern/pattern_secsignid_listhead.html"));
        
        // The placeholders are replaced before the list items are appended. Item text is therefore
        // never substituted with the page-level map.
        if (results.isEmpty()) { // no results -> replace pattern to give feedback or create a new item
            sbcSecSignIdList.append(loadPattern("pattern/pattern_listview_empty.html"));
            StringUtils.replacePlaceholders(sbcSecSignIdList, insert);
        } else { // get the pattern and load it
            StringUtils.replacePlaceholders(sbcSecSignIdList, insert);
            List<String> listOfKey = new ArrayList<String>(results.keySet());
            final StringBuilder sbcListItem = loadPattern("pattern/pattern_secsignid_listitem.html");
            // add all items
            for (String key : listOfKey) {
                Object secsignid = results.get(key);
                // Only HashMap entries are list items. Other entries in results, such as counts
                // and flags, are skipped.
                if (secsignid instanceof HashMap) {
                    Map<String, Object> listItem = (Map<String, Object>) secsignid;
                    String sName = (String) listItem.get("name");
                    Map<String, String> replaceMap = createPatternMap((Map) listItem.get("idprofile"));

                    // The name is URL-encoded so names with spaces or slashes stay a single path
                    // segment.
                    String sDetails = getDetailsBaseUrl() + '/' + StringUtils.urlEncode(sName);
                    replaceMap.put("%details_url%", sDetails);
                    replaceMap.put("%itemresturl%", getDetailsBaseUrl() + '/' + StringUtils.urlEncode(sName));
                    
                    Map<String, Object> status = (Map<String, Object>) listItem.get("status");
                    putStatusFlags(replaceMap, status);
                    
                    // A user counts as shadow if either the status map or the item itself has a
                    // "shadow" entry.
                    replaceMap.put("%shadowuserstatus%", Boolean.toString(status.get("shadow") != null || listItem.get("shadow") != null));

                    StringBuilder resultListbuilder = new StringBuilder(sbcListItem);
                    StringUtils.replacePlaceholders(resultListbuilder, replaceMap);
                    // The name is replaced after the other placeholders, as its own step.
                    StringUtils.replaceValues(resultListbuilder, Collections.singletonMap("%secsignid%", sName), null, null, true);
                    sbcSecSignIdList.append(resultListbuilder);
                }
            }
        }
        sbcSecSignIdList.append(loadPattern("pattern/pattern_listview_end.html"));
        // Markers are replaced over the whole page last, so they also reach markers inside the
        // list items.
        StringUtils.replaceMarkers(sbcSecSignIdList, values, false);

        return sbcSecSignIdList;
    }

    /**
     * Replaces & < > " and ' with entities, and null stays null. For example, a<b & "c" becomes
     * a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(String sValue) {
        if (sValue == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(sValue.length());
        for (int i = 0; i < sValue.length(); i++) {
            char c = sValue.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}

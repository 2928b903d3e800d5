package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileShadow;

public class SecSignIdUserService extends BasePatternPage {

    private final void setNewUserPassword(@NotNull final SecSignID userId, @NotNull final String pwd,
                                          final int UserType, @NotNull final Long orgId,
                                          Connection connection) throws WorkflowException {
        Logger.debug("Set user password for secsignid '" + userId.getName() + "'.");
        try {
            if (userDetailsExtMethods().validatePasswordPolicy(pwd, null, userId.getName(), userId.getUserIdId(),
                                                               UserType, orgId, connection)) {
                final SecSignIdLookup dao = DaoFactory.getDao(SecSignIdLookup.class);
                dao.setPassword(userId, pwd, connection); // set password
            } else {
                final String errMsg = "The password of the new user is not allowed according to the password policy.!";
                Logger.info("The password for the new user '" + userId.getName()
                        + "' is not allowed according to password policy. Creation will be aborted!");
                throw new WorkflowException(errMsg, 400);
            }
        } catch (ServiceException | MailException | SQLException e) {
            throw new WorkflowException("The password cannot be updated for '" + userId.getName() + "': " + e.getMessage(),
                                        500, e);
        }
    }

    /**
     * Re-activates the given SecSignID by clearing its BBS export dates and sending a starter letter.
     *
     * @param userId   The SecSignID to activate.
     * @param mandId   The mandant ID.
     * @param orgId    The organization ID.
     * @param context  The request context
     * @param connection The open DB connection.
     *
     * @throws WorkflowException If any error occurs
     */
    protected void activateUser(SecSignID userId, Long mandId, Long orgId,
                                RequestContext context, Connection connection)
            throws WorkflowException, SQLException, ServiceException {
        // Export user data to BBS or other system
        final IdProfile keysToFind = new IdProfile();
        keysToFind.setUserIdId(userId.getUserIdId());

        // null the bbs dates
        final IdProfile values = new IdProfile();
        values.setUpdateNullAttributes(new String[]{"bbsExportDate1", "bbsExportDate2"});

        final IdProfileUpdater updater = new IdProfileUpdater(context, getAppSettings());
        try {
            updater.updateProfile(values, keysToFind, connection);
        } catch (ValidationException ex) {
            Logger.error(ex, "Cannot set bss export dates to null");
            throw wrapError("Cannot set BBS export dates to null", ex);
        }

        // Notify the BBS system of the user (re-)activation
        final String bbsUrl = context.getUserConfig().getBbsExportUrl();
        Logger.info("User data shall be exported to BBS system '" + bbsUrl + "' to (re-)activate user '" + userId + "'.");
        if (bbsUrl != null) {
            try {
                userDetailsExtMethods().sendStarterLetter(userId, mandId, orgId, true, false, connection);
            } catch (MailException ex) {
                throw wrapError("The starter letter cannot be sent for '" + userId.getName() + "'", ex);
            }
        } else {
            throw new WorkflowException("Cannot export data to BBS because no url for BBS was specified in properties.", 500);
        }
    }

    /**
     * Updates the password of a user based on a SecSign ID refno.
     *
     * @param secSignId The SecSign ID refno.
     * @param context The request context.
     * @param connection The open DB connection.
     *
     * <pre>
     * Valid request parameters are:
     *  "oldpwd" : String = Old password that needs to be changed.
     *  "newpwd" : String = New password that should be set.
     *  "resetpwd" : String = If set, decides whether the user must change the password at next login.
     *  "sendrestoration" : String = If set to "true", the restoration data of the user is returned.
     * </pre>
     *
     * @throws WorkflowException In case of error.
     * @throws ServiceException In case of error.
     *
     *  * <pre>
     * Depending on the usage success, the following HTTP status codes are returned:
     *  * "200" : The password has been patched.
     *  * "400" : The new password is empty or the old password is not correct.
     *  * "403" : The user is not allowed to update password data.
     *  * "404" : Restoration data was requested but restoration is not enabled for this user.
     *  * "500" : The password cannot be updated for unknown reasons (e.g. DB connection error).
     * </pre>
     */
    protected Map<String, Object> updateUserPassword(String secSignId, RequestContext context, Connection connection)
            throws WorkflowException, ServiceException {
        // Operations permissions:
        // :welroren.secsignid.rest.v1:SecSignId.updateUserPassword
        if (!secSignId.equalsIgnoreCase(CurrentUser.getSecSignId())
                && !hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPassword")
                && !hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified")) {
            throw new WorkflowException("User '" + CurrentUser.getName() + "' is not allowed to update password data.",
                                        403);
        }

        final SecSignID secSignIdentity = findSecSignId(secSignId, context, connection);
        return changePassword(secSignIdentity, context, connection);
    }

    /**
     * Resets the password of a SecSign ID. The reset is either stored in the shadow table, done by
     * sending a password letter via BBS or done by setting a new temporary password.
     *
     * @param secSignId The SecSign ID refno.
     * @param context The request context.
     * @param connection The open DB connection.
     *
     * @throws WorkflowException In case of error.
     * @throws ServiceException In case of error.
     */
    protected Map<String, Object> resetUserPassword(String secSignId, RequestContext context, Connection connection)
            throws WorkflowException, SQLException, ServiceException {
        requirePermission("welroren.secsignid.rest.v1.SecSignId.resetUserPassword");

        final SecSignID secSignIdentity = findSecSignId(secSignId, context, connection);

        final Long orgId = getOrgId();

        if (isAuthorizedForShadow("welroren.secsignid.rest.v1.SecSignId.resetUserPassword", context, connection)) {
            Logger.info("Store password reset of secsignid '" + secSignId + "' in shadow database table.");

            final SecSignIDShadow shadow = DaoFactory.getDao(SecSignIdShadowService.class).createShadow(secSignIdentity);
            shadow.setCreatedBy(getCurrentUserName());
            shadow.setDateCreated(new java.util.Date()); // use current date as date the action was initiated
            shadow.setActionType(ActionType.UPDATE);
            shadow.setResetFlag(Boolean.TRUE);

            // create a temporary password
            final String tmpPwd = userDetailsExtMethods().generatePassword(secSignIdentity.getName(), 2, orgId, connection);

            try {
                SecSignIdShadowService.attachPassword(shadow, tmpPwd);
                DaoFactory.getDao(SecSignIdShadowService.class).save(shadow, connection); // save shadow
            } catch (Exception e) {
                throw wrapError("Cannot store reset password in secsign id shadow table", e);
            }
        } else if (context.getUserConfig().getBbsPasswordUrl() != null) {
            try {
                userDetailsExtMethods().sendPasswordLetter(secSignIdentity, getCurrentUserName(), null,
                                                           false, false, connection);
            } catch (MailException e) {
                throw wrapError("The password letter cannot be sent for '" + secSignIdentity.getName() + "'", e);
            }
        } else {
            // create a temporary password
            final String tmpPwd = userDetailsExtMethods().generatePassword(secSignIdentity.getName(), 2, orgId, connection);

            try {
                final SecSignIdLookup dao = DaoFactory.getDao(SecSignIdLookup.class);
                dao.setPassword(secSignIdentity, tmpPwd, connection); // reset password
            } catch (Exception e) {
                throw wrapError("The password cannot be reset for '" + secSignIdentity.getName() + "'", e);
            }
        }

        return result;
    }

    /**
     * Sets a new temporary password for a user and e-mails it if requested
     */
    private final void resetPasswordWithTemporary(final String secSignID, RequestContext context,
                                                  Connection connection)
            throws WorkflowException, ServiceException {
        Logger.info("SecSign ID (POST) reset user password with temporary password");

        SecSignID secSignIDObject = findSecSignId(secSignID, context, connection);

        // get the organization
        final Long orgId = getOrgId();

        // create a temporary password
        final String tmpPwd = userDetailsExtMethods().generatePassword(secSignIDObject.getName(), 2, orgId, connection);

        // set password
        try {
            final SecSignIdLookup dao = DaoFactory.getDao(SecSignIdLookup.class);
            dao.setPassword(secSignIDObject, tmpPwd, connection); // reset password
        } catch (Exception e) {
            throw new WorkflowException("The password cannot be set for the user: " + secSignID, e);
        }

        // send email?
        if ("sendmail".equals(getParameter("action"))) {
            // load details
            final IdProfile userDetails = loadIdProfile(secSignIDObject, context);
            final String userEmail = userDetails.getEmailAddress();

            if (StringUtils.isNullOrEmpty(userEmail)) {
                throw new WorkflowException("Didn't send the email containing their new temporary password to SecSign ID '" + secSignID + "' because they don't have an email address assigned.");
            }

            // send email
            Logger.info("Preparing to send email with the new temporary password to " + secSignID);

            Map<String, String> params = new HashMap<>();
            params.put("SECSIGNID", secSignID);
            params.put("USER_NAME", secSignID);
            params.put("USER_PASSWORD", tmpPwd);

            try {
                EmailDelivery mailDelivery = EmailDelivery.create(MessageTemplate.INITIAL_LOGIN_ONBOARDING, getOrgId());
                mailDelivery.forUser(secSignIDObject).withParams(params).send(connection);
            } catch (Exception ex) {
                throw new WorkflowException(
                    "Cannot send the email containing their new temporary password to SecSign ID :" + secSignID, ex);
            }
        }
    }

    /**
     * Update the user password of an secsignid.
     *
     * @param userIdentity The SecSign ID.
     * @param context The request context.
     * @param connection The open DB connection.
     *
     * <pre>
     * Valid request parameters are:
     *  "resetpwd" : String = If set and "true", a password is reset and the user must change the password
     *                at next login. If not set, the flag is set if another user who is not an admin
     *                changes the password.
     *  "oldpwd" : String = Old password that needs to be changed.
     *  "newpwd" : String = New password that should be set.
     *  "sendrestoration" : String = If set to "true", the restoration data of the user is returned.
     * </pre>
     *
     * @throws WorkflowException In case of error.
     * @throws ServiceException In case of error.
     *
     * <pre>
     * Returns the restoration data of the user (including "restorecode") if "sendrestoration" is set,
     * else an empty document.
     *
     * Depending on the usage success, the following HTTP status codes are returned:
     *  * "200" : The password has been patched.
     *  * "400" : The new password is empty or the old password is not correct.
     *  * "404" : Restoration data was requested but restoration is not enabled for this user.
     *  * "500" : The password cannot be updated for unknown reasons (e.g. DB connection error).
     * </pre>
     */
    protected Map<String, Object> changePassword(SecSignID userIdentity, RequestContext context, Connection connection)
            throws WorkflowException, ServiceException {
        final String secSignId = userIdentity.getName();
        Logger.debug("Update user password for secsignid  '" + secSignId + "'.");


        final String oldPassword = getParameter("oldpwd");
        final String newPassword = getParameter("newpwd");

        // the old password is checked unless the caller may update passwords unverified
        boolean checkOldPwd = !hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified");

        final boolean createRestoreUrl = Boolean.parseBoolean(getParameter("sendrestoration"));

        // skip password check if the password is not set !!
        if (checkOldPwd && userIdentity.getName().equalsIgnoreCase(CurrentUser.getSecSignId())) {
            byte[] pwdDecoded = Base64Codec.decode(userIdentity.getPassword());
            byte[] pwdHashDecoded = Base64Codec.decode(userIdentity.getPasswordHash());

            if (pwdDecoded == null && pwdHashDecoded == null) {
                checkOldPwd = false;
                Logger.info("There is no old password set in the db as the user sets the password for the first time.");
            }
        }

        final boolean validOldPwd;
        if (checkOldPwd) {
            boolean ok;
            try {
                final SecSignIdLookup dao = DaoFactory.getDao(SecSignIdLookup.class);
                ok = dao.validatePassword(userIdentity, oldPassword, true, connection);
            } catch (MailException ex) {
                Logger.error(ex, "Cannot validate password of user");
                ok = false;
            }

            validOldPwd = ok;
        } else {
            validOldPwd = true;
            Logger.info("Won't check the old password of the user.");
        }

        // Return value
        final Map<String, Object> data = new HashMap<>();

        if (validOldPwd) {
            if (!StringUtils.isNullOrEmpty(newPassword)) {
                if (userDetailsExtMethods().validatePasswordPolicy(newPassword, oldPassword, userIdentity.getName(), null,
                                                                   2, getOrgId(), connection)) {
                    // The password must be changed at next login if it is set by another user who is not an admin.
                    boolean forReset = !secSignId.equalsIgnoreCase(CurrentUser.getSecSignId()) && !CurrentUser.isAdminUser();

                    if (hasParameter("resetpwd")) {
                        forReset = Boolean.parseBoolean(getParameter("resetpwd"));
                    }

                    try {
                        final SecSignIdLookup dao = DaoFactory.getDao(SecSignIdLookup.class);
                        dao.updatePassword(userIdentity, newPassword, forReset, connection); // reset password
                    } catch (Exception e) {
                        throw new WorkflowException("The password cannot be updated for '" + userIdentity.getName() + "': " + e.getMessage(),
                                                    500, e);
                    }

                    final int accountType = userIdentity.getAccountType();
                    if (accountType == 1 || accountType == 3) {
                        if (createRestoreUrl) {
                            // load the restoration data
                            final Map<String, Object> info = loadUserDetails(userIdentity, context, connection);

                            final CharSequence code = (CharSequence) info.get("restorecode");
                            if (code == null || code.length() != 8) {
                                throw new WorkflowException("The password cannot be updated because restoration is not enabled for '" + userIdentity.getName() + "'",
                                                            404);
                            }

                            data.putAll(info);
                        }
                    }
                }
            } else {
                throw new WorkflowException(
                    "Cannot update user password. New password is null or empty.", 400);
            }
        } else {
            throw new WorkflowException(
                "The old password for '" + userIdentity.getName() + "' is not correct", 400);
        }

        return data;
    }

    /**
     * Updates the deletion grace period of a user based on a SecSign ID refno.
     *
     * @param secSignId The SecSign ID refno.
     * @param context The request context.
     * @param connection The open DB connection
     *
     * <pre>
     * Valid request parameters are:
     *  "dltgraceperiodbegin" : String = Date of deletion grace period begin. If not set, the grace period is removed.
     *  "dltgraceperiodduration" : String = Deletion grace period duration as String
     * </pre>
     *
     * @throws WorkflowException In case of error.
     *
     * <pre>
     * Depending on the usage success, the following HTTP status codes are returned:
     *  * "200" : The deletion grace period has been updated.
     *  * "400" : The deletion grace period could not be parsed.
     *  * "403" : The user is not allowed to update deletion grace periods.
     *  * "404" : The user cannot be found.
     *  * "500" : The deletion grace period could not be stored.
     * </pre>
     */
    private final void updateDeletionGracePeriod(String secSignId, RequestContext context, Connection connection) throws WorkflowException {
        // Operations permissions:
        // :welroren.secsignid.rest.v2:SecSignId.updateDeletionGracePeriod
        if (!hasPermission("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod")) {
            throw new WorkflowException("User '" + CurrentUser.getName() + "' is not allowed to update deletion grace period.",
                                        403);
        }

        Logger.debug("Update deletion grace period for SecSign ID '" + secSignId + "'.");

        final SecSignID secSignIdentity = findSecSignId(secSignId, context, connection);

        final String deletionGracePeriodBeginString = getParameter("dltgraceperiodbegin");
        final String deletionGracePeriodDurationString = getParameter("dltgraceperiodduration");

        Date deletionGracePeriodBegin = null;
        Long deletionGracePeriodDuration = null;

        if ((null != deletionGracePeriodBeginString) && !deletionGracePeriodBeginString.isEmpty()) {
            try {
                deletionGracePeriodBegin = parseDate(deletionGracePeriodBeginString);
            } catch (ParseException ex) {
                throw new WorkflowException(
                    "Could not parse the specified Deletion Grace Period Begin Date: " + ex.getMessage(), 400, ex);
            }

            try {
                deletionGracePeriodDuration = Long.valueOf(deletionGracePeriodDurationString);
            } catch (NumberFormatException ex) {
                throw new WorkflowException(
                    "Could not parse the specified Deletion Grace Period Duration: " + ex.getMessage(), 400, ex);
            }

            Logger.debug("Setting deletion grace period for user to begin at " + deletionGracePeriodBegin
                    + " with duration of " + deletionGracePeriodDuration);
        } else {
            Logger.debug("Removing deletion grace period for user.");
        }

        if ((null != CurrentUser.getDeletionData())
                && isAuthorizedForShadow("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", context, connection)) {
            Logger.info("Store updated deletion grace period of secsignid '" + secSignId + "' in shadow database table.");

            final SecSignIdShadowService dao = new SecSignIdShadowService(context, getAppSettings());

            final SecSignIDShadow shadow = dao.createShadow(secSignIdentity);
            shadow.setCreatedBy(getCurrentUserName());
            shadow.setDateCreated(new java.util.Date()); // use current date as date the action was initiated
            if (deletionGracePeriodBegin == null) {
                shadow.setActionType(ActionType.REMOVE_DELETION_GRACE_PERIOD);
            } else {
                shadow.setActionType(ActionType.SET_DELETION_GRACE_PERIOD);
            }
            shadow.setGracePeriodBegin(deletionGracePeriodBegin);
            shadow.setGracePeriodDuration(deletionGracePeriodDuration);

            try {
                dao.save(shadow, connection); // save shadow
            } catch (Exception e) {
                throw wrapError("Cannot store deletion grace period in secsign id shadow table", e);
            }
        } else {
            try {
                final SecSignIdLookup dao = DaoFactory.getDao(SecSignIdLookup.class);
                dao.updateGracePeriod(secSignIdentity.getId(), deletionGracePeriodBegin,
                                      deletionGracePeriodDuration, connection);
            } catch (ValidationException | ServiceException | SQLException e) {
                throw new WorkflowException("Can't update the grace period of the SecSign ID: " + e.getMessage(),
                                            500, e);
            }
        }
    }

    /**
     * Updates additional id profile information for a user.
     *
     * @param secSignId The SecSign ID refno.
     * @param context The request context.
     * @param connection The open DB connection.
     *
     * <pre>
     * Valid request parameters include:
     *  "checkbbs" : String = If set together with "sendpwdletter", a password letter is sent via BBS.
     *  "sendpwdletter" : String = If set together with "checkbbs", a password letter is sent via BBS.
     *  "landlinenr" : String = Landline phone number of the account.
     *  "mobilephonenr" : String = Mobile phone number of the account.
     *  "email" : String = E-mail address of the account.
     *  "verifiedemail" : String = If set to "true" by a user allowed to update id profile data, the E-mail address is marked verified.
     * </pre>
     *
     * @throws WorkflowException In case of error.
     * @throws SQLException In case of database error.
     * @throws ServiceException In case of service error.
     *
     * <pre>
     * Depending on the usage success, the following HTTP status codes are returned:
     *  * "200" : The ID profile has been updated.
     *  * "400" : The e-mail address is not valid.
     *  * "403" : The user is not allowed to update id profile data.
     *  * "404" : The user cannot be found.
     *  * "409" : Another update needs to be confirmed first.
     *  * "500" : A confirmation could not be sent or no BBS url is configured.
     * </pre>
     */
    private final void updateIdProfile(String secSignId, RequestContext context, Connection connection)
            throws WorkflowException, SQLException, ServiceException {
        // Operations permissions:
        // :welroren.secsignid.rest.v1:SecSignId.updateUserIdProfileData
        if (!secSignId.equalsIgnoreCase(CurrentUser.getSecSignId())
                && !hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData")) {
            throw new WorkflowException("User '" + CurrentUser.getName() + "' is not allowed to update idprofile data.",
                                        403);
        }

        Logger.debug("Update ID profile for SecSign ID '" + secSignId + "'.");

        final SecSignID secSignIdentity = findSecSignId(secSignId, context, connection);

        final IdProfileUpdater updater = new IdProfileUpdater(context, getAppSettings());

        final Set<String> httpParams = CollectionUtils.<String>toSet((List<String>) null);
        final IdProfile userCurrentData = updater.getIdProfile(secSignIdentity, connection);
        final IdProfile userNewData = createIdProfile(httpParams, false);
        userNewData.setUserIdId(userCurrentData.getUserIdId());

        // check accidentially overriding of existing data
        if (secSignId.equalsIgnoreCase(CurrentUser.getSecSignId())
                && !hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData")) {
            checkEditPermissions(secSignId, userCurrentData, userNewData, httpParams);
        }

        // Apply the mobile phone number verification if the organization requires it.
        final IdProfileMobileVerifier mobileVerifier = new IdProfileMobileVerifier(context, getAppSettings());
        if (mobileVerifier.isVerificationRequired(getOrgId(), connection)) {
            mobileVerifier.sendVerification(userNewData, secSignIdentity.getUserIdId(), getOrgId(), connection);
        }

        if (!httpParams.isEmpty()) {
            userNewData.setUpdateNullAttributes(httpParams.toArray(new String[0]));
        }

        syncIdentVisibility(userNewData, userCurrentData);

        // A password letter via BBS is only sent with request parameter "checkbbs".
        boolean notifyBbs = Boolean.parseBoolean(getParameter("checkbbs"));

        // Changes to the E-mail address need to be confirmed (except for the address is empty).
        final String currentEmail = userCurrentData.getEmailAddress();
        final String newEmail = getParameter("email");

        if ((newEmail != null) && !newEmail.isEmpty()) {
            if (newEmail.contains(";") || newEmail.contains("<") || newEmail.contains(">")) {
                Logger.error("New e-mail address is not valid \"" + newEmail + "\"");
                throw new WorkflowException("This e-mail address is not valid.", 400);
            } else if (newEmail.chars().filter(ch -> ch == '@').count() != 1) {
                Logger.error("New e-mail address is not valid \"" + newEmail + "\"");
                throw new WorkflowException("The e-mail address is not valid.", 400);
            }
        }

        final boolean emailAddressVerified = Boolean.parseBoolean(getParameter("verifiedemail"))
                && hasPermission("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData");
        final boolean emailAddressChanged = !StringUtils.isNullOrEmpty(newEmail)
                && !newEmail.equalsIgnoreCase(currentEmail)
                && !emailAddressVerified;

        // Check if verification of email address is required
        if (!emailAddressChanged && (newEmail != null) && !newEmail.isEmpty()) {
            if (emailAddressVerified) {
                userNewData.setEmailAddressVerifd(Boolean.TRUE);
            } else {
                userNewData.setEmailAddressVerifd(userCurrentData.getEmailAddressVerifd());
            }
        } else {
            userNewData.setEmailAddressVerifd(Boolean.FALSE);
        }

        // Check mobile phone number change.
        final String currentMobile = userCurrentData.getMobilPhoneNr();
        final PhoneNumber mobilePhone = parsePhoneNumber("mobilephonenr");
        final String mobilePhoneNumber = (mobilePhone != null) ? mobilePhone.getNumber() : "";

        final boolean mobilePhoneChanged = !PhoneNumberParser.isSamePhoneNumber(mobilePhoneNumber, currentMobile);
        boolean sendMobilePhoneVerification = !StringUtils.isNullOrEmpty(mobilePhoneNumber) && mobilePhoneChanged;

        if (sendMobilePhoneVerification && !SmsProviderRegistry.isAvailable(getOrgId())) {
            Logger.warn("Setting the new mobile phone number directly as confirmed since no SMS provider is available "
                            + "to send a confirmation TAN.");
            sendMobilePhoneVerification = false;
            userNewData.setMobilPhoneNrVerifd(Boolean.TRUE);
        }

        if (sendMobilePhoneVerification || StringUtils.isNullOrEmpty(mobilePhoneNumber)) {
            userNewData.setMobilPhoneNrVerifd(Boolean.FALSE);
        }

        // Check landline number change.
        final String currentLandline = userCurrentData.getLandlineNr();
        final PhoneNumber landlinePhone = parsePhoneNumber("landlinenr");
        final String landlinePhoneNumber = (landlinePhone != null) ? landlinePhone.getNumber() : "";

        boolean sendLandlineVerification = !StringUtils.isNullOrEmpty(landlinePhoneNumber)
                && !PhoneNumberParser.isSamePhoneNumber(landlinePhoneNumber, currentLandline);
        if (sendLandlineVerification || StringUtils.isNullOrEmpty(landlinePhoneNumber)) {
            userNewData.setLandlineNrVerifd(Boolean.TRUE);
        }

        if (isAuthorizedForShadow("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", context, connection)) {
            // Take care of all attributes which have not been sent and set the previous value
            // before storing it in the shadow table.

            if ((userNewData.getTitle() == null) && !httpParams.contains("title")) {
                // value is null because not parseable from request -> value has not been sent --> set previous value again
                userNewData.setTitle(userCurrentData.getTitle());
            }

            if ((userNewData.getNobilityTitle() == null) && !httpParams.contains("NobilityTitle")) {
                userNewData.setNobilityTitle(userCurrentData.getNobilityTitle());
            }

            if ((userNewData.getFirstName() == null) && !httpParams.contains("FirstName")) {
                userNewData.setFirstName(userCurrentData.getFirstName());
            }

            if ((userNewData.getMiddleName() == null) && !httpParams.contains("MiddleName")) {
                userNewData.setMiddleName(userCurrentData.getMiddleName());
            }

            if ((userNewData.getLastName() == null) && !httpParams.contains("LastName")) {
                userNewData.setLastName(userCurrentData.getLastName());
            }

            if ((userNewData.getBirthDate() == null) && !httpParams.contains("BirthDate")) {
                userNewData.setBirthDate(userCurrentData.getBirthDate());
            }

            if ((userNewData.getBirthPlace() == null) && !httpParams.contains("BirthPlace")) {
                userNewData.setBirthPlace(userCurrentData.getBirthPlace());
            }

            if ((userNewData.getBirthCountry() == null) && !httpParams.contains("BirthCountry")) {
                userNewData.setBirthCountry(userCurrentData.getBirthCountry());
            }

            if ((userNewData.getEmailAddress() == null) && !httpParams.contains("EmailAddress")) {
                userNewData.setEmailAddress(userCurrentData.getEmailAddress());
            }

            if ((userNewData.getMobilPhoneNr() == null) && !httpParams.contains("MobilPhoneNr")) {
                userNewData.setMobilPhoneNr(userCurrentData.getMobilPhoneNr());
            }

            if ((userNewData.getSalutation() == null) && !httpParams.contains("Salutation")) {
                userNewData.setSalutation(userCurrentData.getSalutation());
            }

            if ((userNewData.getMailSalutation() == null) && !httpParams.contains("MailSalutation")) {
                userNewData.setMailSalutation(userCurrentData.getMailSalutation());
            }

            if ((userNewData.getLanguage() == null) && !httpParams.contains("Language")) {
                userNewData.setLanguage(userCurrentData.getLanguage());
            }

            if ((userNewData.getPosition() == null) && !httpParams.contains("Position")) {
                userNewData.setPosition(userCurrentData.getPosition());
            }

            if ((userNewData.getDepartment() == null) && !httpParams.contains("Department")) {
                userNewData.setDepartment(userCurrentData.getDepartment());
            }

            if ((userNewData.getCompanyName() == null) && !httpParams.contains("CompanyName")) {
                userNewData.setCompanyName(userCurrentData.getCompanyName());
            }

            if ((userNewData.getCo() == null) && !httpParams.contains("Co")) {
                userNewData.setCo(userCurrentData.getCo());
            }

            if ((userNewData.getAttrAddition1() == null) && !httpParams.contains("AttrAddition1")) {
                userNewData.setAttrAddition1(userCurrentData.getAttrAddition1());
            }

            if ((userNewData.getAttrAddition2() == null) && !httpParams.contains("AttrAddition2")) {
                userNewData.setAttrAddition2(userCurrentData.getAttrAddition2());
            }

            if ((userNewData.getAddress1() == null) && !httpParams.contains("Address1")) {
                userNewData.setAddress1(userCurrentData.getAddress1());
            }

            if ((userNewData.getAddress2() == null) && !httpParams.contains("Address2")) {
                userNewData.setAddress2(userCurrentData.getAddress2());
            }

            if ((userNewData.getCity() == null) && !httpParams.contains("City")) {
                userNewData.setCity(userCurrentData.getCity());
            }

            if ((userNewData.getState() == null) && !httpParams.contains("State")) {
                userNewData.setState(userCurrentData.getState());
            }

            if ((userNewData.getZipCode() == null) && !httpParams.contains("ZipCode")) {
                userNewData.setZipCode(userCurrentData.getZipCode());
            }

            if ((userNewData.getCountry() == null) && !httpParams.contains("Country")) {
                userNewData.setCountry(userCurrentData.getCountry());
            }

            if ((userNewData.getUserPrincipalName() == null) && !httpParams.contains("userPrincipalName")) {
                userNewData.setUserPrincipalName(userCurrentData.getUserPrincipalName());
            }

            if ((userNewData.getAdObjectGUID() == null) && !httpParams.contains("adObjectGuid")) {
                userNewData.setAdObjectGUID(userCurrentData.getAdObjectGUID());
            }

            if ((userNewData.getAdObjectSid() == null) && !httpParams.contains("adObjectSid")) {
                userNewData.setAdObjectSid(userCurrentData.getAdObjectSid());
            }

            Logger.info("Store idprofile for secsignid '" + secSignId + "' in shadow database table.");

            final IdProfileShadowWriter dao = new IdProfileShadowWriter(context, getAppSettings());

            final IdProfileShadow shadow = dao.createShadow(userNewData);
            shadow.setShadowCreatedBy(getCurrentUserName());
            shadow.setShadowOrgId(getOrgId());
            shadow.setShadowDateCreated(new java.util.Date()); // use current date as date the action was initiated

            if (notifyBbs && Boolean.parseBoolean(getParameter("sendpwdletter"))) {
                shadow.setShadowActionType(ActionType.UPDATE_AND_SEND_PASSWORD_LETTER);
            } else {
                shadow.setShadowActionType(ActionType.UPDATE);
            }

            try {
                dao.save(shadow, connection); // save shadow
            } catch (ValidationException e) {
                throw wrapError("Cannot store id profile of SecSignID '" + secSignId + "' in shadow table", e);
            } catch (SQLIntegrityConstraintViolationException cvex) {
                throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignId + "' because another update needs to be confirmed first", 409, cvex);
            }
        } else {
            // Execute the user details update for the SecSign ID ...

            if (mobilePhoneChanged && isAuthorizedForShadow("welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber", context, connection)) {
                // The new mobile phone needs confirmation, move the change to a shadow entry.
                Logger.info("Store idprofile for secsignid '" + secSignId
                        + "' in shadow database table for mobile phone number change.");

                final IdProfileShadowWriter dao = new IdProfileShadowWriter(context, getAppSettings());
                final IdProfileShadow phoneUpdate = new IdProfileShadow();
                phoneUpdate.setShadowDateCreated(new java.util.Date()); // use current date as date the action was initiated
                phoneUpdate.setUserIdId(userNewData.getUserIdId());
                phoneUpdate.setShadowCreatedBy(getCurrentUserName());
                phoneUpdate.setShadowOrgId(getOrgId());
                phoneUpdate.setMobilPhoneNr(userNewData.getMobilPhoneNr());
                phoneUpdate.setShadowActionType(ActionType.UPDATE_MOBILE_PHONE_NUMBER);

                try {
                    dao.save(phoneUpdate, connection); // save shadow
                } catch (ValidationException e) {
                    throw wrapError("Cannot store id profile of SecSignID '" + secSignId + "' in shadow table", e);
                } catch (SQLIntegrityConstraintViolationException cvex) {
                    throw new WorkflowException("Cannot update id profile of SecSignID '" + secSignId + "' because another update needs to be confirmed first", 409, cvex);
                }

                // Do not update the mobile phone number directly since this is still unconfirmed.
                userNewData.setMobilPhoneNr(userCurrentData.getMobilPhoneNr());
                httpParams.remove("MobilPhoneNr");
            }

            try {
                final IdProfile keyForUpdate = new IdProfile();
                keyForUpdate.setUserIdId(secSignIdentity.getUserIdId());
                updater.updateProfile(userNewData, keyForUpdate, connection);

                // E-mail was changed, send a link with the confirmation code to the new address
                if (emailAddressChanged) {
                    Logger.debug("Will send an e-mail with a confirmation link for the updated e-mail address of SecSign ID '" + secSignId + "'.");

                    final boolean success;
                    try {
                        success = userDetailsExtMethods().sendEmailConfirmation(secSignId, getOrgId(),
                                                                                userNewData.getEmailAddress(), connection);
                    } catch (MailException e) {
                        throw wrapError("Sending the e-mail with the confirmation code to SecSign ID '" + secSignId
                                            + "' failed: " + e.getMessage(), e);
                    }

                    if (!success) {
                        throw new WorkflowException("Could not send e-mail with the e-mail address confirmation "
                                                        + "code to SecSign ID '" + secSignId + "'",
                                                    500);
                    }
                }

                // Mobile phone number was changed, send SMS with the confirmation TAN to the new number if needed
                if (sendMobilePhoneVerification && !hasPermission("welroren.secsignid.rest.v1.SecSignId.confirmMobilePhoneNumber")) {
                    String userHost = null;
                    final InetAddress clientAddress = getClientAddress();
                    if (clientAddress != null) {
                        userHost = clientAddress.getHostAddress();
                    }

                    final String serverHost = getServerInfo().getPublicHost();
                    Logger.debug("Will send an SMS with a confirmation code for the updated mobile phone number of "
                                     + "SecSign ID '" + secSignId + "'.");

                    try {
                        userDetailsExtMethods().sendSmsConfirmation(secSignIdentity, true,
                                                                    null, userHost, serverHost, getOrgId(),
                                                                    MessageTemplate.NEW_TELEPHONE_NUMBER_CONFIRMATION_WITH_SMS_OTP, connection);
                    } catch (MailException e) {
                        throw wrapError("Sending the SMS with the confirmation code to SecSign ID '" + secSignId + "' "
                                            + "failed: " + e.getMessage(), e);
                    }
                }

                if (notifyBbs && Boolean.parseBoolean(getParameter("sendpwdletter"))) {
                    final String bbsUrl = context.getUserConfig().getBbsPasswordUrl();
                    Logger.info("User is sent a password letter to BBS system '" + bbsUrl
                                    + "' because of an user profile update of user '" + secSignIdentity + "'.");

                    if (bbsUrl != null) {
                        try {
                            userDetailsExtMethods().sendPasswordLetter(secSignIdentity, getCurrentUserName(), getCurrentUserName(),
                                                                       false, false, connection);
                        } catch (MailException e) {
                            throw wrapError("The starter letter cannot be sent for '" + secSignIdentity.getName() + "'", e);
                        }
                    } else {
                        throw new WorkflowException("Cannot export data to BBS because no url for BBS was specified in properties.", 500);
                    }
                }
            } catch (ValidationException ex) {
                throw wrapError("Cannot update the ID profile of SecSignID '" + secSignId + "': " + ex.getMessage(),
                                ex);
            }
        }

        flushChanges();
    }
}

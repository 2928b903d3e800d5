package welroren.secsignerext;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mail.SmtpHostPort;
import welroren.secpki.bo.MailAdminConfig;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class MailAdminConfigService {

    @Injected
    private MailAdminConfigDao mailAdminConfigDao;

    @Injected
    private RequestContext requestContext;

    /**
     * Get MailAdminConfig for a provided orgId from the database
     *
     * @param orgId the orgId
     * @return the MailAdminConfig
     */
    public MailAdminConfig getMailAdminConfig(@NotNull Long orgId) throws ServiceException {
        Objects.requireNonNull(orgId, "MailAdminConfigService.getMailAdminConfigFromDb: orgId must not be null");

        MailAdminConfig criteria = new MailAdminConfig();
        criteria.setOrgId(orgId);

        try {
            return mailAdminConfigDao.findOne(criteria);
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to get MailAdminConfig from database", e);
        }
    }

    @NotNull
    public List<MailAdminConfig> getAllMailAdminConfigs() throws ServiceException {
        try {
            return mailAdminConfigDao.findAll();
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to get all MailAdminConfigs", e);
        }
    }

    /**
     * Get MailAdminConfig for a provided orgId that will be set by the currently active properties for mail
     *
     * @param orgId the orgId
     * @return the MailAdminConfigProps
     */
    public MailAdminConfigProps getMailAdminConfigFromProperties(@NotNull Long orgId) {
        Objects.requireNonNull(orgId, "MailAdminConfigService.getMailAdminConfigFromProperties: orgId must not be null");

        MailAdminConfigProps propConfig = new MailAdminConfigProps();

        // organization
        propConfig.setOrgId(orgId);
        // mail address
        propConfig.setToAddress(this.requestContext.getMailConfig().getSettings().getAlertRecipient());
        propConfig.setFromAddress(this.requestContext.getMailConfig().getSettings().getSender());
        propConfig.setReplyToAddress(this.requestContext.getMailConfig().getSettings().getMailReplyToAddress());
        // smtp config
        SmtpHostPort config = this.requestContext.getMailConfig().getSettings().getSmtpHostPort();
        // Without SMTP settings every SMTP field is null except prvTls, which becomes false
        // because it is built with &&.
        propConfig.setProvider(config != null ? config.getHostName() : null);
        propConfig.setPrvAuthUser(config != null ? config.getAuthUserName() : null);
        propConfig.setPrvPort(config != null ? config.getPort() : null);
        propConfig.setPrvAuthPwd(config != null ? config.getAuthPassword() : null);
        propConfig.setPrvTls(config != null && config.isTls());
        propConfig.setPrvStartTls(config != null ? config.isStartTlsToBeUsed() : null);
        propConfig.setPrvPlaintext(config != null ? config.isSendPlainTextOnly() : null);
        propConfig.setStartSendMail(this.requestContext.getMailConfig().getSettings().isStartSendMail());
        // Error notification config
        propConfig.setSendErrorMail(this.requestContext.getMailConfig().getSettings().isSendErrorMail());
        propConfig.setMinInterval(this.requestContext.getMailConfig().getSettings().getMinMailInterval());
        propConfig.setOcspErrIntv(this.requestContext.getMailConfig().getSettings().getOcspErrorMailInterval());
        propConfig.setSendToTimeout(this.requestContext.getMailConfig().getSettings().getSendToTimeout());
        // esc
        propConfig.setEscConfig(this.requestContext.getMailConfig().getSettings().getEscConfig());
        propConfig.setEscMode(this.requestContext.getMailConfig().getSettings().getEscMode());

        return propConfig;
    }

    /**
     * Create/update MailAdminConfig from properties for a provided orgId. The update is done if at least one of the database fields
     * stays the same as the last time the MailAdminConfigBL was used. In any case if the properties have field values set, the database
     * values will be updated to that values. If the properties have no values set, nothing is changed on the database.
     *
     * @param mailAdminConfig the MailAdminConfig from the database
     * @param propConfig      the MailAdminConfigProps with values from the properties file
     */
    public void updateFromProperties(@Nullable MailAdminConfig mailAdminConfig, @NotNull MailAdminConfigProps propConfig) throws ServiceException {
        Objects.requireNonNull(propConfig, "Cannot update with values from properties: propConfig is null");

        if (mailAdminConfig == null) { // nothing present for org: insert prop config
            Objects.requireNonNull(propConfig.getOrgId(), "Cannot insert MailAdminConfig. OrgId is null");
            try {
                // The orgId check above runs first, so no row without an organization is inserted.
                mailAdminConfigDao.insert(toMailAdminConfig(propConfig));
            } catch (SecSignException e) {
                throw new ServiceException("Error while trying to create MailAdminConfig", e);
            }
        } else { // compare and update if necessary

            // Only fields handed to valuesToUpdate are changed. Each consumer sets the value
            // column and its Prop column together, so the next run can compare the database value
            // with the property value last applied.
            MailAdminConfig valuesToUpdate = new MailAdminConfig();

            // if value in db equals last provided property value, the database value can be overwritten
            checkAndUpdateProperty(
                    "toAddress",
                    mailAdminConfig.getToAddress(),
                    mailAdminConfig.getToAddressProp(),
                    propConfig.getToAddress(),
                    (Object x) -> {
                        valuesToUpdate.setToAddress((String) x);
                        valuesToUpdate.setToAddressProp((String) x);
                    }
            );
            checkAndUpdateProperty(
                    "fromAddress",
                    mailAdminConfig.getFromAddress(),
                    mailAdminConfig.getFromAddressProp(),
                    propConfig.getFromAddress(),
                    (Object x) -> {
                        valuesToUpdate.setFromAddress((String) x);
                        valuesToUpdate.setFromAddressProp((String) x);
                    }
            );
            checkAndUpdateProperty(
                    "replyToAddress",
                    mailAdminConfig.getReplyToAddress(),
                    mailAdminConfig.getReplyToAddressProp(),
                    propConfig.getReplyToAddress(),
                    (Object x) -> {
                        valuesToUpdate.setReplyToAddress((String) x);
                        valuesToUpdate.setReplyToAddressProp((String) x);
                    }
            );
            checkAndUpdateProperty(
                    "provider",
                    mailAdminConfig.getProvider(),
                    mailAdminConfig.getProviderProp(),
                    propConfig.getProvider(),
                    (Object x) -> {
                        valuesToUpdate.setProvider((String) x);
                        valuesToUpdate.setProviderProp((String) x);
                    }
            );
            checkAndUpdateProperty(
                    "prvPort",
                    mailAdminConfig.getPrvPort(),
                    mailAdminConfig.getPrvPortProp(),
                    propConfig.getPrvPort(),
                    (Object x) -> {
                        valuesToUpdate.setPrvPort((Integer) x);
                        valuesToUpdate.setPrvPortProp((Integer) x);
                    }
            );
            checkAndUpdateProperty(
                    "prvAuthUser",
                    mailAdminConfig.getPrvAuthUser(),
                    mailAdminConfig.getPrvAuthUserProp(),
                    propConfig.getPrvAuthUser(),
                    (Object x) -> {
                        valuesToUpdate.setPrvAuthUser((String) x);
                        valuesToUpdate.setPrvAuthUserProp((String) x);
                    }
            );
            checkAndUpdateProperty(
                    "prvAuthPwd",
                    mailAdminConfig.getPrvAuthPwd(),
                    mailAdminConfig.getPrvAuthPwdProp(),
                    propConfig.getPrvAuthPwd(),
                    (Object x) -> {
                        valuesToUpdate.setPrvAuthPwd((String) x);
                        valuesToUpdate.setPrvAuthPwdProp((String) x);
                    }
            );
            checkAndUpdateProperty(
                    "prvTls",
                    mailAdminConfig.getPrvTls(),
                    mailAdminConfig.getPrvTlsProp(),
                    propConfig.getPrvTls(),
                    (Object x) -> {
                        valuesToUpdate.setPrvTls((Boolean) x);
                        valuesToUpdate.setPrvTlsProp((Boolean) x);
                    }
            );
            checkAndUpdateProperty(
                    "prvStartTls",
                    mailAdminConfig.getPrvStartTls(),
                    mailAdminConfig.getPrvStartTlsProp(),
                    propConfig.getPrvStartTls(),
                    (Object x) -> {
                        valuesToUpdate.setPrvStartTls((Boolean) x);
                        valuesToUpdate.setPrvStartTlsProp((Boolean) x);
                        // a null property value clears both columns
                        if (x == null) {
                            valuesToUpdate.setNullColumns("prvstarttls", "prvstarttlsprop");
                        }
                    }
            );
            checkAndUpdateProperty(
                    "prvPlaintext",
                    mailAdminConfig.getPrvPlaintext(),
                    mailAdminConfig.getPrvPlaintextProp(),
                    propConfig.getPrvPlaintext(),
                    (Object x) -> {
                        valuesToUpdate.setPrvPlaintext((Boolean) x);
                        valuesToUpdate.setPrvPlaintextProp((Boolean) x);
                        // a null property value clears both columns
                        if (x == null) {
                            valuesToUpdate.setNullColumns("prvplaintext", "prvplaintextprop");
                        }
                    }
            );
            checkAndUpdateProperty(
                    "startSendMail",
                    mailAdminConfig.getStartSendMail(),
                    mailAdminConfig.getStartSendMailProp(),
                    propConfig.getStartSendMail(),
                    (Object x) -> {
                        // A null property value is stored as false in both columns.
                        valuesToUpdate.setStartSendMail((Boolean) x != null && (boolean) x);
                        valuesToUpdate.setStartSendMailProp((Boolean) x != null && (boolean) x);
                    }
            );
            checkAndUpdateProperty(
                    "sendErrorMail",
                    mailAdminConfig.getSendErrorMail(),
                    mailAdminConfig.getSendErrorMailProp(),
                    propConfig.getSendErrorMail(),
                    (Object x) -> {
                        valuesToUpdate.setSendErrorMail((Boolean) x != null && (boolean) x);
                        valuesToUpdate.setSendErrorMailProp((Boolean) x != null && (boolean) x);
                    }
            );
            checkAndUpdateProperty(
                    "minInterval",
                    mailAdminConfig.getMinInterval(),
                    mailAdminConfig.getMinIntervalProp(),
                    propConfig.getMinInterval(),
                    (Object x) -> {
                        valuesToUpdate.setMinInterval((Integer) x);
                        valuesToUpdate.setMinIntervalProp((Integer) x);
                    }
            );
            checkAndUpdateProperty(
                    "ocspErrIntv",
                    mailAdminConfig.getOcspErrIntv(),
                    mailAdminConfig.getOcspErrIntvProp(),
                    propConfig.getOcspErrIntv(),
                    (Object x) -> {
                        valuesToUpdate.setOcspErrIntv((Integer) x);
                        valuesToUpdate.setOcspErrIntvProp((Integer) x);
                    }
            );
            checkAndUpdateProperty(
                    "sendToTimeout",
                    mailAdminConfig.getSendToTimeout(),
                    mailAdminConfig.getSendToTimeoutProp(),
                    propConfig.getSendToTimeout(),
                    (Object x) -> {
                        valuesToUpdate.setSendToTimeout((Integer) x);
                        valuesToUpdate.setSendToTimeoutProp((Integer) x);
                    }
            );

            // Rows are selected by orgId alone. A count other than one is only logged, not thrown.
            MailAdminConfig c = new MailAdminConfig();
            c.setOrgId(mailAdminConfig.getOrgId());
            long updatedRows;
            try {
                updatedRows = mailAdminConfigDao.update(c, valuesToUpdate);
            } catch (SecSignException e) {
                throw new ServiceException("Error while trying to update MailAdminConfig with values from properties file", e);
            }
            if (updatedRows != 1) {
                Logger.error("Updating MailAdminConfig with property values updated " + updatedRows + " configs in the database. Must be exactly 1!");
            }
        }
    }

    /**
     * Updates the MailAdminConfig in the database and clears the settings that are not used by the given authentication type.
     *
     * @param mailAdminConfig the MailAdminConfig from the database that was changed on the frontend
     * @param authType        the authentication type of the mail provider
     */
    public void updateAuthType(@NotNull MailAdminConfig mailAdminConfig, @NotNull AuthMethod authType) throws ServiceException {
        Objects.requireNonNull(mailAdminConfig, "MailAdminConfigBL.update: mailAdminConfig must not be null");
        Objects.requireNonNull(authType, "MailAdminConfigBL.update: authType must not be null");

        MailAdminConfig c = new MailAdminConfig();
        c.setOrgId(mailAdminConfig.getOrgId());

        // This mutates the caller's object: a missing port is filled with the default before the
        // update.
        if (mailAdminConfig.getPrvPort() == null){
        	mailAdminConfig.setPrvPort(SmtpHostPort.DEFAULT_PORT);
		}

        // These two columns are named for the update on every call, whatever the auth type.
        mailAdminConfig.includeColumns("prvstarttls", "prvplaintext");

        // Each auth type clears the columns of the other methods, so after a switch none of the
        // old credentials remain.
        switch (authType) {
            case OAUTH:
                // delete basic auth
                mailAdminConfig.setNullColumns("prvauthuser", "prvauthpwd");
                break;
            case USERNAME_PASSWORD:
                // delete oauth
                mailAdminConfig.setNullColumns("authOidcIdProvId");
                break;
            case NO_AUTH:
                // delete oauth and basic auth
                mailAdminConfig.setNullColumns("authOidcIdProvId", "prvauthuser", "prvauthpwd");
                break;
        }

        long updatedRows;
        try {
            updatedRows = mailAdminConfigDao.update(c, mailAdminConfig);
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to update MailAdminConfig", e);
        }
        // A row count other than 1 is only logged, and the caller sees success.
        if (updatedRows != 1) {
            Logger.error("Updating MailAdminConfig updated " + updatedRows + " configs in the database for orgId " + mailAdminConfig.getOrgId() + ". Must be exactly 1!");
        }
    }

    /**
     * copy all values from the input MailAdminConfigProps to a new MailAdminConfig
     *
     * @param propConfigValues the MailAdminConfigProps to be copied
     * @return a new MailAdminConfig with all value fields set
     */
    private final MailAdminConfig toMailAdminConfig(@NotNull MailAdminConfigProps propConfigValues) {
        Objects.requireNonNull(propConfigValues, "MailAdminConfigService.copyPropValuesToValues: propsOnly must not be null");

        // The explicit setters that follow make the value fields come from propConfigValues,
        // whatever the conversion copied.
        MailAdminConfig dbConfig = TransferObject.convertTOToBO(propConfigValues, new MailAdminConfig());

        dbConfig.setToAddress(propConfigValues.getToAddress());
        dbConfig.setFromAddress(propConfigValues.getFromAddress());
        dbConfig.setProvider(propConfigValues.getProvider());
        dbConfig.setPrvPort(propConfigValues.getPrvPort());
        dbConfig.setPrvAuthUser(propConfigValues.getPrvAuthUser());
        dbConfig.setPrvAuthPwd(propConfigValues.getPrvAuthPwd());
        dbConfig.setPrvTls(propConfigValues.getPrvTls());
        dbConfig.setPrvStartTls(propConfigValues.getPrvStartTls());
        dbConfig.setPrvPlaintext(propConfigValues.getPrvPlaintext());
        dbConfig.setStartSendMail(propConfigValues.getStartSendMail());
        dbConfig.setSendErrorMail(propConfigValues.getSendErrorMail());
        dbConfig.setMinInterval(propConfigValues.getMinInterval());
        dbConfig.setOcspErrIntv(propConfigValues.getOcspErrIntv());
        dbConfig.setSendToTimeout(propConfigValues.getSendToTimeout());
        dbConfig.setReplyToAddress(propConfigValues.getReplyToAddress());

        return dbConfig;
    }

    /**
     * Updates the value of a member field with the value of a propertyToCompare if the memberValue equals lastMemberValue, else nothing
     * happens and a warning is logged.
     *
     * @param propName            the field name of the member
     * @param memberValue         the value of the member of the db
     * @param lastMemberValue     the value that was fetched the last time when the MailAdminConfigBL was used on the same db field
     * @param propertyToCompare   the value that should be set to the member field value, if the conditions are true
     * @param updateMemberFunction the function to invoke and perform the value overwrite
     */
    private static void checkAndUpdateProperty(@NotNull String propName, @Nullable Object memberValue, @Nullable Object lastMemberValue, @Nullable Object propertyToCompare, Consumer<Object> updateMemberFunction) {
        Objects.requireNonNull(propName, "MailAdminConfigService.checkAndUpdate: propName must not be null");

        // the password must not end up in the log
        Object loggedValue = "prvAuthPwd".equals(propName) ? "***" : propertyToCompare;

        // The rules are checked in this order. The order matters because later checks rely on
        // earlier ones having ruled out null combinations.
        if (memberValue == null && propertyToCompare == null) {
            // nothing will change at database
            return;
        }

        // propertyToCompare is non-null here, because the case with both null already returned.
        if (memberValue == null && lastMemberValue == null) {
            // both member values are null: db was empty
            Logger.debug("MailAdminConfigBL: Property file set property for the first time " + propName + ':' + loggedValue + ". Updating value in database.");
            updateMemberFunction.accept(propertyToCompare);
            return;
        }

        // A value the dashboard cleared is not refilled from the properties file.
        if (memberValue == null) {
            Logger.warn("MailAdminConfigBL: Property file tried to update property " + propName + ". Not allowed, because property was already changed via dashboard.");
            return; // not allow null update if value was already changed at dashboard
        }

        if (memberValue.equals(propertyToCompare)) {
            // databaseFieldValue does not need to be updated
            return;
        }

        // Example: db toAddress 'a', last property 'a', properties now 'b'. The db still equals
        // the last property, so both columns become 'b'. If the dashboard had set 'c' instead, 'c'
        // differs from the last property 'a' and the file's value is ignored.
        if (!memberValue.equals(lastMemberValue)) {
            Logger.warn("MailAdminConfigBL: Property file tried to update property " + propName + ". Not allowed, because property was already changed via dashboard.");
            return;
        }

        Logger.debug("MailAdminConfigBL: Property file changed property " + propName + ':' + loggedValue + ". Updating value in database.");
        // propertyToCompare may be null here, so every consumer must accept null.
        updateMemberFunction.accept(propertyToCompare);
    }

    /**
     * Deletes the MailAdminConfig for the provided org
     *
     * @param orgId the orgId
     * @return the number of deleted MailAdminConfigs (zero or one)
     */
    public long deleteMailAdminConfig(@NotNull Long orgId) throws ServiceException {
        Objects.requireNonNull(orgId, "MailAdminConfigService.deleteForOrg: orgId must not be null");

        long deletedCount;
        try {
            deletedCount = mailAdminConfigDao.deleteByOrgId(orgId);
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to delete MailAdminConfig for orgId " + orgId, e);
        }
        // The delete has already run when this check throws, so the exception does not mean
        // nothing was deleted.
        if (deletedCount > 1 || deletedCount < 0) {
            throw new ServiceException("Deleted " + deletedCount + " MailAdminConfig for orgId " + orgId + ". Must be zero or one!");
        }
        return deletedCount;
    }
}

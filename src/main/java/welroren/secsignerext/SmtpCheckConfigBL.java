/*
 * Data access for per-organization SMTP check configurations, built on AbstractDao with
 * SmtpCheckConfig as its entity. Lookups pass a probe entity to findByExample and allow at most
 * one row per org id; update and deleteForOrg both find the stored row through findByOrgId first.
 * A configuration can come from factory defaults, from server settings, or from a caller's object
 * written over the stored row; deleting one also removes its SmtpCheckClient rows. Database work
 * uses the Connection the caller passes in.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.SmtpCheckClient;
import welroren.secpki.bo.SmtpCheckConfig;

public class SmtpCheckConfigBL extends AbstractDao<SmtpCheckConfig> {

    public SmtpCheckConfigBL(RequestContext context, DbSessionConfig dbSessionConfig) {
        super(context, dbSessionConfig);
    }

    @Override
    protected SmtpCheckConfig newEntity() {
        return new SmtpCheckConfig();
    }

    @Nullable
    public SmtpCheckConfig findByOrgId(@NotNull Long orgId, Connection connection)
            throws SQLException, ServiceException {
        Objects.requireNonNull(orgId, "Cannot get SmtpCheckConfig, orgId was null");

        Logger.trace("Get SmtpCheckConfig for orgId: " + orgId);
        SmtpCheckConfig smtpCheckConfig = new SmtpCheckConfig();
        smtpCheckConfig.setOrgId(orgId);

        List<SmtpCheckConfig> smtpCheckConfigs = findByExample(smtpCheckConfig, connection);
        // Two or more rows for one org throw ServiceException; zero rows returns null and exactly
        // one returns that row.
        if (smtpCheckConfigs.size() > 1) {
            throw new ServiceException("Expected exactly one SmtpCheckConfig for orgId: " + orgId +
                    ", but found: " + smtpCheckConfigs.size());
        }

        return smtpCheckConfigs.isEmpty() ? null : smtpCheckConfigs.get(0);
    }

    public List<SmtpCheckConfig> findAll(Connection connection)
            throws SQLException, ServiceException {
        Logger.trace("Get SmtpCheckConfigs for all Orgs");
        List<SmtpCheckConfig> smtpCheckConfigs = findByExample(newEntity(), connection);

        // An empty result returns a new mutable ArrayList and skips the duplicate check.
        if (smtpCheckConfigs.isEmpty()) {
            Logger.debug("Found no SmtpCheckConfigs in the database");
            return new ArrayList<>();
        }

        // Set.add returns false for an org id already seen, so the second config of an org throws;
        // org ids 3, 5, 3 fail at the third row. Null org ids count as one shared key.
        Set<Long> foundOrgIds = new HashSet<>();
        for (SmtpCheckConfig smtpCheckConfig : smtpCheckConfigs) {
            if (!foundOrgIds.add(smtpCheckConfig.getOrgId())) {
                throw new ServiceException("Expected exactly one SmtpCheckConfig for orgId " + smtpCheckConfig.getOrgId());
            }
        }

        return smtpCheckConfigs;
    }

    @NotNull
    public SmtpCheckConfig createDefaultForOrg(@NotNull Long orgId, Connection connection)
            throws ValidationException, SQLException, ServiceException {
        // Factory defaults get the given org id before the insert, and the same object is
        // returned.
        SmtpCheckConfig config = new DefaultSmtpCheckConfigFactory().create();
        config.setOrgId(orgId);
        insert(config, connection);
        return config;
    }

    // reads SmtpCheckConfig properties from the server settings file
    public SmtpCheckConfig readFromProperties(RequestContext context, Connection connection) throws ServiceException {
        Logger.debug("Read SmtpCheckConfig properties from file");
        ServerSettings serverSettings = ServerContext.getInstance().getSettings();
        SmtpCheckConfig smtpCheckConfig = new SmtpCheckConfig();
        // Without an org name setting, orgId stays unset; otherwise the name is resolved to an id
        // through the request context, the only database use in this method.
        if (serverSettings.getSmtpCheckOrgName() != null) {
            smtpCheckConfig.setOrgId(context.lookUpOrganizationId(serverSettings.getSmtpCheckOrgName(), connection));
        }
        smtpCheckConfig.setPort(serverSettings.getSmtpCheckPort());
        smtpCheckConfig.setServerName(serverSettings.getSmtpCheckServerName());
        smtpCheckConfig.setSmtpDomain(serverSettings.getSmtpCheckSmtpDomain());

        smtpCheckConfig.setListenBacklog(serverSettings.getSmtpCheckListenBacklog());
        smtpCheckConfig.setBindAddress(serverSettings.getSmtpCheckBindAddress());
        smtpCheckConfig.setSendtoPort(serverSettings.getSmtpCheckSendtoPort());

        smtpCheckConfig.setSendtoHost(serverSettings.getSmtpCheckSendtoHost());
        smtpCheckConfig.setSendtoAuthUsername(serverSettings.getSmtpCheckSendtoAuthUsername());
        smtpCheckConfig.setSendtoAuthPassword(serverSettings.getSmtpCheckSendtoAuthPassword());

        smtpCheckConfig.setSendtoStartTls(serverSettings.isSmtpCheckSendtoStartTls());
        smtpCheckConfig.setSendtoUseSsl(serverSettings.getSmtpCheckSendtoUseSsl());
        smtpCheckConfig.setSendtoCheckServerIdentity(serverSettings.getSmtpCheckSendtoCheckServerIdentity());
        smtpCheckConfig.setSendtoFromAddress(serverSettings.getSmtpCheckSendtoFromAddress());

        smtpCheckConfig.setReplyFromAddress(serverSettings.getSmtpCheckReplyFromAddress());
        smtpCheckConfig.setReplyToSender(serverSettings.isSmtpCheckReplyToSender());
        smtpCheckConfig.setReplySubject(serverSettings.getSmtpCheckReplySubject());
        smtpCheckConfig.setReplyText(serverSettings.getSmtpCheckReplyText());
        smtpCheckConfig.setAttachOriginal(serverSettings.isSmtpCheckAttachOriginal());
        smtpCheckConfig.setErrorSubject(serverSettings.getSmtpCheckErrorSubject());
        smtpCheckConfig.setErrorText(serverSettings.getSmtpCheckErrorText());

        // These two flags take class defaults rather than settings.
        smtpCheckConfig.setStoreCheckedMails(SmtpCheckConfig.DEFAULT_STORE_CHECKED_MAILS);
        smtpCheckConfig.setNotifyOnError(SmtpCheckConfig.DEFAULT_NOTIFY_ON_ERROR);

        return smtpCheckConfig;
    }

    /**
     * Writes config over the org's stored row and returns that row's id. config is changed in
     * place: for an org that is not the first, its port, listen backlog, bind address and SMTP
     * domain become null.
     */
    public Long update(@NotNull SmtpCheckConfig config, @NotNull AuthMethod smtpAuthType,
                       Connection connection)
            throws ServiceException, SQLException {
        Logger.trace("Update SmtpCheckConfig");
        Objects.requireNonNull(config, "SmtpCheckConfigBL.update: config must not be null");
        Objects.requireNonNull(smtpAuthType, "SmtpCheckConfigBL.update: smtpAuthType must not be null");
        Objects.requireNonNull(config.getOrgId(), "Cannot update SmtpCheckConfig for an orgId, because orgId is null");

        // The stored row is needed for its id; when none exists this throws ServiceException and
        // never inserts.
        SmtpCheckConfig smtpCheckConfig = findByOrgId(config.getOrgId(), connection);
        if (smtpCheckConfig == null) {
            throw new ServiceException("Cannot update SmtpCheckConfig: config for orgId " + config.getOrgId() + " not in database");
        }
        Long toUpdateId = smtpCheckConfig.getId();
        Objects.requireNonNull(toUpdateId, "Cannot update SmtpCheckConfig, because toUpdateId is null");

        // Names collected here go to setFieldsNotToSet just before the update; dateCreated and
        // createdBy are always among them.
        List<String> fieldsNotToSet = new ArrayList<>(Arrays.asList(
                "dateCreated",
                "createdBy"));

        if (!OrgManager.isFirstOrgId(config.getOrgId(), requestContext, connection)) {
            config.setPort(null);
            config.setListenBacklog(null);
            config.setBindAddress(null);
            config.setSmtpDomain(null);

            fieldsNotToSet.addAll(Arrays.asList(
                    "port",
                    "listenbacklog",
                    "bindaddress",
                    "smtpdomain"));
        }

        // Holds only the stored row's id and is the second argument of the base update call.
        SmtpCheckConfig smtpCheckConfigOldValues = new SmtpCheckConfig();
        smtpCheckConfigOldValues.setId(toUpdateId);

        // USERNAME_PASSWORD adds the two sendtoAuth names, OAUTH adds sendToOidcIdProvId, any
        // other method adds nothing.
        switch (smtpAuthType) {
            case USERNAME_PASSWORD:
                fieldsNotToSet.add("sendtoAuthUsername");
                fieldsNotToSet.add("sendtoAuthPassword");
                break;
            case OAUTH:
                fieldsNotToSet.add("sendToOidcIdProvId");
                break;
            default:
                break;
        }

        long rowsAffected;
        try {
            Logger.debug("Update SmtpCheckConfig in database for orgId: " + config.getOrgId());
            setFieldsNotToSet(config, fieldsNotToSet);
            // A ValidationException from either call is rethrown as ServiceException keeping its
            // message and cause.
            rowsAffected = update(config, smtpCheckConfigOldValues, connection);
        } catch (welroren.secsignerext.ValidationException validationException) {
            throw new ServiceException("Cannot update SmtpCheckConfig: "
                    + validationException.getMessage(), validationException);
        }

        // Zero or several affected rows throw ServiceException after the statement has already run
        // on the connection.
        if (rowsAffected != 1) {
            throw new ServiceException("Updated + " + rowsAffected + " SmtpCheckConfigs. Must be exactly 1!");
        }

        return toUpdateId;
    }

    /**
     * Returns the number of config rows removed, 0 when the org has none; deleted client rows are
     * logged but not counted.
     */
    public long deleteForOrg(@NotNull Long orgId, Connection connection)
            throws SQLException, ServiceException {
        Objects.requireNonNull(orgId, "SmtpCheckConfigBL.deleteForOrg: orgId must not be null");

        SmtpCheckConfig smtpCheckConfig = findByOrgId(orgId, connection);
        if (smtpCheckConfig == null) {
            return 0;
        }

        // Client rows that refer to the config by id are deleted before the config row itself.
        SmtpCheckClient smtpCheckClientFilter = new SmtpCheckClient();
        smtpCheckClientFilter.setSmtpCheckConfigId(smtpCheckConfig.getId());
        long countDeletedSmtpCheckClients = DaoFactory.getDao(SmtpCheckClientRepository.class)
                .delete(smtpCheckClientFilter, connection);

        Logger.info("Deleted " + countDeletedSmtpCheckClients + " SmtpCheckClient objects from DB");

        SmtpCheckConfig sccFilterForDeletion = new SmtpCheckConfig();
        sccFilterForDeletion.setId(smtpCheckConfig.getId());
        // The config row is deleted by id through a DAO from DaoFactory, not through this
        // instance.
        long countDeletedObjects = DaoFactory.getDao(SmtpCheckConfigBL.class)
                .delete(sccFilterForDeletion, connection);
        Logger.info("Deleted " + countDeletedObjects + " SmtpCheckConfig objects from DB");

        return countDeletedObjects;
    }
}

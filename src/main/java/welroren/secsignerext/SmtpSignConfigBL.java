/*
 * Data access for per-organization SMTP sign configurations on top of AbstractDao. findByOrgId and
 * findAll allow at most one configuration row per org id, and update and deleteForOrg locate the
 * stored row through findByOrgId. A configuration can come from factory defaults, from server
 * settings, or from a caller-supplied object written over the stored row after a list of field
 * names is handed to setFieldsNotToSet. Deleting an org's configuration first removes its clients,
 * divert entries, subject replacements and CC rows through their own DAOs, then the configuration
 * row.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.SmtpSignCc;
import welroren.secpki.bo.SmtpSignClients;
import welroren.secpki.bo.SmtpSignConfig;
import welroren.secpki.bo.SmtpSignDivertTo;
import welroren.secpki.bo.SmtpSignSubjRepl;

public class SmtpSignConfigBL extends AbstractDao<SmtpSignConfig> {

    public SmtpSignConfigBL(RequestContext context, DbSessionConfig dbSessionConfig) {
        super(context, dbSessionConfig);
    }

    @Override
    protected SmtpSignConfig newEntity() {
        return new SmtpSignConfig();
    }

    @Nullable
    public SmtpSignConfig findByOrgId(@NotNull Long orgId, Connection connection)
            throws SQLException, ServiceException {
        Logger.trace("Get SmtpSignConfig for orgId " + orgId);
        Objects.requireNonNull(orgId, "Cannot get SmtpSignConfig: orgId is null");

        SmtpSignConfig smtpSignConfig = new SmtpSignConfig();
        smtpSignConfig.setOrgId(orgId);

        // The probe has only orgId set; two or more matches throw ServiceException, none returns
        // null.
        List<SmtpSignConfig> smtpSignConfigs = findByExample(smtpSignConfig, connection);
        if (smtpSignConfigs.size() > 1) {
            throw new ServiceException("Expected exactly one SmtpSignConfig for orgId "
                    + orgId + ", but found " + smtpSignConfigs.size());
        }

        return smtpSignConfigs.isEmpty() ? null : smtpSignConfigs.get(0);
    }

    public List<SmtpSignConfig> findAll(Connection connection)
            throws SQLException, ServiceException {
        Logger.trace("Get SmtpSignConfigs for all orgs");
        List<SmtpSignConfig> smtpSignConfigs = findByExample(newEntity(), connection);

        // Collections.emptyList() is immutable, so callers cannot add to the list returned in this
        // case.
        if (smtpSignConfigs.isEmpty()) {
            Logger.debug("Found no SmtpSignConfigs in the database");
            return Collections.emptyList();
        }

        // The second row with an org id already in the set throws; org ids 2, 7, 2 fail at the
        // third row.
        Set<Long> foundOrgIds = new HashSet<>();
        for (SmtpSignConfig smtpSignConfig : smtpSignConfigs) {
            if (!foundOrgIds.add(smtpSignConfig.getOrgId())) {
                throw new ServiceException("Expected exactly one SmtpSignConfig for orgId " + smtpSignConfig.getOrgId());
            }
        }

        return smtpSignConfigs;
    }

    @NotNull
    public SmtpSignConfig createDefaultForOrg(@NotNull Long orgId, Connection connection)
            throws ValidationException, SQLException, ServiceException {
        // Factory defaults plus the given org id are inserted, and the same object is returned to
        // the caller.
        SmtpSignConfig config = new DefaultSmtpSignConfigFactory().create();
        config.setOrgId(orgId);
        insert(config, connection);
        return config;
    }

    // reads SmtpSignConfig properties from the server settings file
    public SmtpSignConfig readFromProperties(Long orgId) {
        Logger.debug("Read SmtpSignConfig from properties file");
        ServerSettings serverSettings = ServerContext.getInstance().getSettings();
        SmtpSignConfig smtpSignConfig = new SmtpSignConfig();
        // The org id comes from the caller rather than from a setting, so this method touches no
        // database.
        smtpSignConfig.setOrgId(orgId);

        smtpSignConfig.setPort(serverSettings.getSmtpSignPort());
        smtpSignConfig.setSmtpDomain(serverSettings.getSmtpSignSmtpDomain());
        smtpSignConfig.setListenBacklog(serverSettings.getSmtpSignListenBacklog());
        smtpSignConfig.setBindAddress(serverSettings.getSmtpSignBindAddress());
        smtpSignConfig.setSendtoPort(serverSettings.getSmtpSignSendtoPort());
        smtpSignConfig.setSendtoHost(serverSettings.getSmtpSignSendtoHost());

        smtpSignConfig.setSendtoAuthUsername(serverSettings.getSmtpSignSendtoAuthUsername());
        smtpSignConfig.setSendtoAuthPassword(serverSettings.getSmtpSignSendtoAuthPassword());
        smtpSignConfig.setSendtoStartTls(serverSettings.isSmtpSignSendtoStartTls());

        smtpSignConfig.setSendtoUseSsl(serverSettings.getSmtpSignSendtoUseSsl());
        smtpSignConfig.setSendtoCheckServerIdentity(serverSettings.getSmtpSignSendtoCheckServerIdentity());
        smtpSignConfig.setSendtoRequireTls(serverSettings.isSmtpSignSendtoRequireTls());

        smtpSignConfig.setReplaceFrom(serverSettings.isSmtpSignReplaceFrom());
        smtpSignConfig.setReplyToOriginalSender(serverSettings.isSmtpSignReplyToOriginalSender());
        smtpSignConfig.setFromAddress(serverSettings.getSmtpSignFromAddress());

        smtpSignConfig.setDivertEnabled(serverSettings.isSmtpSignDivertEnabled());
        smtpSignConfig.setSubjectReplaceEnabled(serverSettings.isSmtpSignSubjectReplaceEnabled());

        smtpSignConfig.setRateLimitEnabled(serverSettings.isSmtpSignRateLimitEnabled());

        // The four rate limits are copied whatever isSmtpSignRateLimitEnabled returned.
        smtpSignConfig.setRateLimitPerMinute(serverSettings.getSmtpSignRateLimitPerMinute());
        smtpSignConfig.setRateLimitPerHour(serverSettings.getSmtpSignRateLimitPerHour());
        smtpSignConfig.setRateLimitPerDay(serverSettings.getSmtpSignRateLimitPerDay());
        smtpSignConfig.setRateLimitPerWeek(serverSettings.getSmtpSignRateLimitPerWeek());

        smtpSignConfig.setAttachAllOriginal(serverSettings.isSmtpSignAttachAllOriginal());

        // CC, storage and error-notification flags take class defaults rather than settings.
        smtpSignConfig.setCcEnabled(SmtpSignConfig.DEFAULT_CC_ENABLED);
        smtpSignConfig.setStoreSignedMails(SmtpSignConfig.DEFAULT_STORE_SIGNED_MAILS);
        smtpSignConfig.setNotifyOnError(SmtpSignConfig.DEFAULT_NOTIFY_ON_ERROR);
        return smtpSignConfig;

    }

    /**
     * Overwrites the org's stored row with config and returns the stored id; config is modified in
     * place along the way.
     */
    public Long update(@NotNull SmtpSignConfig config, @NotNull AuthMethod smtpAuthType,
                       Connection connection)
            throws ServiceException, SQLException {
        Logger.trace("Update SmtpSignConfig");
        Objects.requireNonNull(config, "Cannot update SmtpSignConfig: config is null");
        Objects.requireNonNull(config.getOrgId(), "Cannot update smtp sign config for an orgId, because orgId is null.");
        Objects.requireNonNull(smtpAuthType, "SmtpSignConfigBL.update: smtpAuthType must not be null");

        // A missing stored row throws ServiceException; this method never inserts.
        SmtpSignConfig smtpSignConfig = findByOrgId(config.getOrgId(), connection);
        if (smtpSignConfig == null) {
            throw new ServiceException("Cannot update SmtpSignConfig: config for orgId " + config.getOrgId() + " not in database");
        }
        Long toUpdateId = smtpSignConfig.getId();
        Objects.requireNonNull(toUpdateId, "Cannot update SmtpSignConfig: toUpdateId is null");

        // dateCreated and createdBy are always in the list handed to setFieldsNotToSet.
        List<String> fieldsNotToSet = new ArrayList<>(Arrays.asList(
                "dateCreated",
                "createdBy"));

        // For any org other than the first, port, listen backlog, bind address and SMTP domain are
        // nulled on config and their names added to the list.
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

        // Only the id is set; it is the second argument to the base update.
        SmtpSignConfig oldSmtpSignConfig = new SmtpSignConfig();
        oldSmtpSignConfig.setId(toUpdateId);

        // USERNAME_PASSWORD adds both sendtoAuth names, OAUTH adds sendToOidcIdProvId, other
        // methods add none.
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
            Logger.debug("Update SmtpSignConfig in the database for orgId " + config.getOrgId());
            setFieldsNotToSet(config, fieldsNotToSet);
            // A ValidationException from setFieldsNotToSet or update is rethrown as
            // ServiceException keeping its message and cause.
            rowsAffected = update(config, oldSmtpSignConfig, connection);
        } catch (welroren.secsignerext.ValidationException validationException) {
            throw new ServiceException("Cannot update smtp sign config: " + validationException.getMessage(), validationException);
        }

        // Zero or several affected rows raise ServiceException after the statement has already
        // run.
        if (rowsAffected != 1) {
            throw new ServiceException("Updated " + rowsAffected + " SmtpSignConfigs. Must be exactly 1!");
        }
        return toUpdateId;
    }

    /**
     * Returns the count of SmtpSignConfig rows deleted, 0 if the org has none; child deletions are
     * only logged.
     */
    public long deleteForOrg(@NotNull Long orgId, Connection connection)
            throws SQLException, ServiceException {
        Objects.requireNonNull(orgId, "SmtpSignConfigBL.deleteForOrg: orgId must not be null");

        SmtpSignConfig smtpSignConfig = findByOrgId(orgId, connection);
        if (smtpSignConfig == null) {
            return 0;
        }

        // Child rows keyed by config id go first, in this order: clients, divert entries, subject
        // replacements.
        SmtpSignClients smtpSignClientsFilter = new SmtpSignClients();
        smtpSignClientsFilter.setSmtpSignConfigId(smtpSignConfig.getId());
        long countDeletedSmtpSignClients = DaoFactory.getDao(SmtpSignClientsBL.class).delete(smtpSignClientsFilter, connection);
        Logger.info("Deleted " + countDeletedSmtpSignClients + " SmtpSignClients objects from DB");

        SmtpSignDivertTo smtpSignDivertToFilter = new SmtpSignDivertTo();
        smtpSignDivertToFilter.setSmtpSignConfigId(smtpSignConfig.getId());
        long countDeletedSmtpSignDivertTos = DaoFactory.getDao(SmtpSignDivertToBL.class).delete(smtpSignDivertToFilter, connection);
        Logger.info("Deleted " + countDeletedSmtpSignDivertTos + " SmtpSignDivertTo objects from DB");

        SmtpSignSubjRepl smtpSignSubjReplFilter = new SmtpSignSubjRepl();
        smtpSignSubjReplFilter.setSmtpSignConfigId(smtpSignConfig.getId());
        long countDeletedSmtpSignSubjRepls = DaoFactory.getDao(SmtpSignSubjReplRepository.class).delete(smtpSignSubjReplFilter, connection);
        Logger.info("Deleted " + countDeletedSmtpSignSubjRepls + " SmtpSignSubjRepl objects from DB");

        SmtpSignCc smtpSignCcFilter = new SmtpSignCc();
        // CC rows are filtered by org id rather than by config id.
        smtpSignCcFilter.setOrgId(orgId);
        long countDeletedSmtpSignCcs = DaoFactory.getDao(SmtpSignCcBL.class).delete(smtpSignCcFilter, connection);
        Logger.info("Deleted " + countDeletedSmtpSignCcs + " SmtpSignCc objects from DB");

        SmtpSignConfig scfFilterForDeletion = new SmtpSignConfig();
        scfFilterForDeletion.setId(smtpSignConfig.getId());
        // The config row itself is deleted last, by id, through a DAO from DaoFactory.
        long countDeletedObjects = DaoFactory.getDao(SmtpSignConfigBL.class)
                .delete(scfFilterForDeletion, connection);
        Logger.info("Deleted " + countDeletedObjects + " SmtpSignConfig objects from DB");

        return countDeletedObjects;
    }
}

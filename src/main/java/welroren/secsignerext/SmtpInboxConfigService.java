/*
 * Manages the single SMTP inbox configuration row an organization may have, together with its
 * client list, which is kept through SmtpInboxService. Reads look the row up by orgId and reject
 * more than one match. The TO getter inserts a default row when none exists and attaches the
 * client strings. An update maps the TO onto a fresh BO and writes it with the created fields held
 * read-only. For an org other than the current user's, the network fields are held read-only too.
 * The update then replaces the clients, refreshes the org's cached TO and the current user's
 * context, and broadcasts a ConfigUpdateAction. Deletion removes the clients before the config
 * row.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.SmtpInboxConfig;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class SmtpInboxConfigService {

    @Injected
    private SmtpInboxConfigRepository smtpInboxConfigDao;
    @Injected
    private RequestContext propertiesService;
    @Injected
    private SmtpInboxService smtpInboxClientService;
    @Injected
    private ConfigUpdateBroadcaster eventPublisher;
    /**
     * Shares the RequestContext type with propertiesService; here it serves the org cache, the
     * current-user org check and the refresh.
     */
    @Injected
    private RequestContext cacheManager;

    @Injected
    private Connection connection;

    @Nullable
    public SmtpInboxConfig getSmtpInboxConfig(@NotNull Long orgId) throws ServiceException, SecSignException {
        Logger.debug("Get SmtpInboxConfig for orgId " + orgId);
        Objects.requireNonNull(orgId, "Cannot get SmtpInboxConfig: orgId is null");

        SmtpInboxConfig filter = new SmtpInboxConfig();
        filter.setOrgId(orgId);

        List<SmtpInboxConfig> result = smtpInboxConfigDao.findMatching(filter);

        if (result.size() > 1) {
            throw new ServiceException("Expected exactly one SmtpInboxConfig for orgId " + orgId + ", but found "
                    + result.size());
        }

        return result.isEmpty() ? null : result.get(0);
    }

    @NotNull
    public SmtpInboxConfigTO getSmtpInboxConfigTO(@NotNull Long orgId) throws ServiceException, SecSignException {
        Objects.requireNonNull(orgId);

        SmtpInboxConfig config = getSmtpInboxConfig(orgId);

        if (config == null) {
            Logger.debug("SmtpInboxConfigServiceImpl: Could not get a TO for orgId " + orgId + ". Will try to insert a default one.");
            config = insertDefaultConfig(orgId);
        }

        SmtpInboxConfigTO to = TransferObject.copyBOToTO(config, new SmtpInboxConfigTO());

        // Clients are not part of the BO and are loaded separately, so the TO's client list always
        // comes from the client service.
        List<String> clients = smtpInboxClientService.getSmtpInboxClientStrings(orgId);

        to.setClients(clients);

        return to;
    }

    @NotNull
    private final SmtpInboxConfig insertDefaultConfig(@NotNull Long orgId) throws SecSignException {
        SmtpInboxConfigTO defaultConfig = new SmtpInboxConfigTO();

        SmtpInboxConfig config = TransferObject.convertTOToBO(defaultConfig, new SmtpInboxConfig());

        config.setOrgId(orgId);

        smtpInboxConfigDao.insert(config);

        return config;
    }

    @NotNull
    public List<SmtpInboxConfigTO> getAllSmtpInboxConfigTOs() throws ServiceException, SecSignException {
        Logger.debug("Get SmtpInboxConfig for all orgs");

        List<SmtpInboxConfig> configs = smtpInboxConfigDao.findAll();
        if (CollectionUtil.isEmpty(configs)) {
            Logger.debug("Found no SmtpInboxConfigs in the database");
            return Collections.emptyList();
        } else {
            List<SmtpInboxConfigTO> tos = new ArrayList<>();
            // at most one SmtpInboxConfig per organization
            Set<Long> seenOrgIds = new HashSet<>();
            for (SmtpInboxConfig config : configs) {
                // Set.add returns false when the orgId was already seen, which is how a second row
                // of the same org is detected.
                if (!seenOrgIds.add(config.getOrgId())) {
                    throw new ServiceException("Expected exactly one SmtpInboxConfig for orgId " + config.getOrgId());
                }

                SmtpInboxConfigTO to = TransferObject.copyBOToTO(config, new SmtpInboxConfigTO());
                List<String> clients = smtpInboxClientService.getSmtpInboxClientStrings(config.getOrgId());

                to.setClients(clients);
                tos.add(to);
            }

            return tos;
        }
    }

    /**
     * Inserts a new row built from server settings rather than updating an existing one, then has
     * the client service write its property-based clients for the org.
     */
    public void resetToDefaults(@NotNull Long orgId) throws SecSignException {
        Objects.requireNonNull(orgId);
        SmtpInboxConfig defaultConfig = readDefaultConfigFromProperties();
        defaultConfig.setOrgId(orgId);
        smtpInboxConfigDao.insert(defaultConfig);
        smtpInboxClientService.writePropertiesToDatabase(orgId);
    }

    @NotNull
    private final SmtpInboxConfig readDefaultConfigFromProperties() {
        Logger.debug("Read SmtpInboxConfig from properties file");

        ServerSettings props = propertiesService.getServerSettings();
        SmtpInboxConfig defaultConfig = new SmtpInboxConfig();
        defaultConfig.setPort(props.getSmtpInboxPort());
        defaultConfig.setInboxDomain(props.getSmtpInboxDomain());
        defaultConfig.setListenBacklog(props.getSmtpInboxListenBacklog());
        defaultConfig.setBindAddress(props.getSmtpInboxBindAddress());

        return defaultConfig;
    }

    /**
     * The order matters: the row must be saved and the clients updated before the cache is
     * refilled, so that the cached TO re-read below holds both. The broadcast comes last.
     */
    public void updateSmtpInboxConfig(@NotNull SmtpInboxConfigTO configTO, @NotNull Long orgId)
            throws ColumnNotFoundException, SecSignException, ServiceException {
        Objects.requireNonNull(configTO);
        Objects.requireNonNull(orgId);

        SmtpInboxConfig config;
        try {
            config = AbstractDao.populate(TransferObject.toMap(configTO), new SmtpInboxConfig());
        } catch (ColumnNotFoundException e) {
            Logger.error("Could not map updated data to SmtpInboxConfig BO: " + e.getMessage());
            throw e;
        }
        // Set after mapping so the orgId argument always wins over any orgId carried in the TO's
        // map.
        config.setOrgId(orgId);


        saveSmtpInboxConfig(config);

        smtpInboxClientService.updateSmtpInboxClients(configTO.getClients(), orgId);

        // Update all necessary caches
        cacheManager.getOrgContext(orgId).setSmtpInboxConfig(getSmtpInboxConfigTO(orgId));

        if (cacheManager.isOrgOfCurrentUser(orgId, connection)) {
            cacheManager.refresh();
        }

        eventPublisher.broadcast(orgId, Collections.singletonList(new ConfigUpdateAction()));
    }

    /**
     * Requires an existing row and updates exactly that one; the update count must be 1 or a
     * ServiceException is thrown.
     */
    private final void saveSmtpInboxConfig(@NotNull SmtpInboxConfig config) throws ServiceException, SecSignException {
        Logger.debug("Update SmtpInboxConfig for orgId " + config.getOrgId());
        Objects.requireNonNull(config, "Cannot update SmtpInboxConfig: config is null.");
        Objects.requireNonNull(config.getOrgId(), "Cannot update SmtpInboxConfig for an orgId, because orgId is null.");

        SmtpInboxConfig persistedVersion = getSmtpInboxConfig(config.getOrgId());
        if (persistedVersion == null) {
            throw new ServiceException("Cannot update SmtpInboxConfig: config for orgId " + config.getOrgId()
                    + " not in database");
        }

        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and addAll
        // below would fail on it.
        List<String> readonlyColumns = new ArrayList<>(Arrays.asList("dateCreated", "createdBy"));

        // When the org is not the current user's, the four network fields are nulled and also
        // listed as not to be set, so the stored port, backlog, bind address and domain stay
        // unchanged.
        if (!cacheManager.isOrgOfCurrentUser(config.getOrgId(), connection)) {
            // The casts pick the setter overload for a null argument.
            config.setPort((Integer) null);
            config.setListenBacklog((Integer) null);
            config.setBindAddress((String) null);
            config.setInboxDomain((String) null);

            readonlyColumns.addAll(Arrays.asList("port", "listenbacklog", "bindaddress", "inboxdomain"));
        }

        SmtpInboxConfig filter = new SmtpInboxConfig();
        filter.setOrgId(config.getOrgId());

        // Do not update dateCreated and createdBy
        long updatedCount;
        try {
            Logger.debug("Update SmtpInboxConfig in the database for orgId: " + config.getOrgId());
            // Must run before update so the listed columns are excluded from the written fields.
            AbstractDao.setFieldsNotToSet(config, readonlyColumns);
            updatedCount = smtpInboxConfigDao.update(filter, config);
        } catch (SecSignException e) {
            throw new ServiceException("Cannot update SmtpInboxConfig: " + e.getMessage(), e);
        }

        if (updatedCount != 1) {
            throw new ServiceException("Updated " + updatedCount + " SmtpInboxConfigs. Must be exactly 1!");
        }
    }

    /**
     * Returns 0 without deleting anything when the org has no config. Otherwise it removes the
     * clients first, then returns the number of config rows deleted.
     */
    public long deleteSmtpInboxConfig(@NotNull Long orgId) throws ServiceException {
        Objects.requireNonNull(orgId, "SmtpInboxConfigService.deleteForOrg: orgId must not be null");
        SmtpInboxConfig smtpInboxConfig;
        try {
            smtpInboxConfig = getSmtpInboxConfig(orgId);
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to get SmtpInboxConfig for orgId " + orgId, e);
        }
        if (smtpInboxConfig == null) {
            return 0;
        }

        try {
            long count = smtpInboxClientService.deleteSmtpInboxClients(orgId);
            Logger.info("Deleted " + count + " SmtpInboxClient objects from DB");
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to delete SmtpInboxClients for smtpInboxConfigId " + orgId, e);
        }

        SmtpInboxConfig filter = new SmtpInboxConfig();
        filter.setOrgId(orgId);
        try {
            return smtpInboxConfigDao.deleteByExample(filter);
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to delete SmtpInboxConfig for orgId " + orgId, e);
        }
    }
}

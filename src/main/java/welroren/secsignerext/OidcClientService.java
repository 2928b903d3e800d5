/*
 * Manages an org's OIDC client configurations by delegating to OrgConfigService with
 * ConfigType.OIDC_IDP_CONFIG and the request's Connection. Lookups, create, update and delete
 * forward the orgId and id. Searches by name or clientId pass a probe OidcClient with one field
 * set to listConfigsByPattern and reduce the result with QueryResults.singleOrThrow.
 * deleteOidcClientsForOrg removes linked rows through DAOs before it deletes the clients
 * themselves.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.OidcAttrClient;
import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.OidcClientUsrGroup;
import welroren.mobile.bo.OidcTokenAttrib;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class OidcClientService {

    @Injected
    private Connection connection;

    @Injected
    private OrgConfigService configRepository;

    public List<OidcClient> listOidcClients(@NotNull final Long orgId) throws SQLException, ServiceException, WorkflowException {
        return configRepository.listConfigsByOrg(orgId, ConfigType.OIDC_IDP_CONFIG, connection);
    }


    /**
     * Uses getConfigById and casts the result to OidcClient.
     */
    public OidcClient getOidcClient(@NotNull final Long orgId, @NotNull final Long oidcClientId) throws ServiceException, SQLException {
        return (OidcClient) configRepository.getConfigById(oidcClientId, orgId, ConfigType.OIDC_IDP_CONFIG, connection);
    }

    public void deleteOidcClient(@NotNull final Long orgId, @NotNull final Long oidcClientId)
            throws ServiceException, SQLException, WorkflowException {
        configRepository.deleteConfigById(oidcClientId, orgId, ConfigType.OIDC_IDP_CONFIG, connection);
    }

    /**
     * The order of deletes matters. For each client, the OidcAttrClient and OidcClientUsrGroup
     * rows carrying its id go first, then the OidcAttrClient rows of each OidcTokenAttrib, then
     * the token attributes, and the clients last. The return value counts only the deleted
     * clients.
     */
    public long deleteOidcClientsForOrg(@NotNull final Long orgId) throws ServiceException, SQLException {
        List<OidcClient> clients = configRepository.listAllConfigs(orgId, ConfigType.OIDC_IDP_CONFIG, connection);
        for (OidcClient client : clients) {
            // The probe has only oidcClientId set and is passed to the DAO's delete.
            OidcAttrClient oidcAttrClient = new OidcAttrClient();
            oidcAttrClient.setOidcClientId(client.getId());
            long deleted = DaoFactory.getDao(OidcAttrClientDao.class).delete(oidcAttrClient, connection);
            Logger.debug("Deleted " + deleted + " OidcAttrClient objects for OidcClient:" + client);

            OidcClientUsrGroup oidcClientUsrGroup = new OidcClientUsrGroup();
            oidcClientUsrGroup.setOidcClientId(client.getId());
            long oidcClientUsrGroupsDeleted = DaoFactory.getDao(OidcClientUsrGroupDao.class)
                    .delete(oidcClientUsrGroup, connection);
            Logger.debug("Deleted " + oidcClientUsrGroupsDeleted + " OidcClientUsrGroup objects");
        }

        List<OidcTokenAttrib> oidcTokenAttribs = configRepository.listWithSupplier(orgId, ConfigType.SAML_IDP_CONFIG,
                () -> DaoFactory.getDao(OidcTokenAttribDao.class), new OidcTokenAttrib(), connection);

        // The attribute links are removed per token attribute before the attributes themselves are
        // deleted below.
        for (OidcTokenAttrib oidcTokenAttrib : oidcTokenAttribs) {
            final OidcAttrClient oidcAttrClient = new OidcAttrClient();
            oidcAttrClient.setOidcTokenAttribId(oidcTokenAttrib.getId());
            long delete = DaoFactory.getDao(OidcAttrClientDao.class).delete(oidcAttrClient, connection);
            Logger.debug("Deleted " + delete + " OidcAttrClient objects for OidcTokenAttrib: " + oidcTokenAttrib);
        }
        long deletedTokenAttribs = configRepository.deleteWithSupplier(orgId, ConfigType.SAML_IDP_CONFIG,
                () -> DaoFactory.getDao(OidcTokenAttribDao.class), new OidcTokenAttrib(), connection);
        Logger.debug("Deleted " + deletedTokenAttribs + " OidcTokenAttrib objects");

        return configRepository.deleteAllForOrg(orgId, ConfigType.OIDC_IDP_CONFIG, connection);
    }

    public void updateOidcClient(@NotNull final OidcClient oidcClient, @NotNull final Long oidcClientId, @NotNull final Long orgId) throws WorkflowException, SQLException, ServiceException {
        Objects.requireNonNull(oidcClient, "Cannot update oidc idp configuration because oidcClient is null!");
        Objects.requireNonNull(oidcClientId, "Cannot update oidc idp configuration because oidcClientId is null!");
        Objects.requireNonNull(orgId, "Cannot update oidc idp configuration because orgid is null!");
        configRepository.updateConfigById(orgId, oidcClientId, oidcClient, ConfigType.OIDC_IDP_CONFIG, connection);
    }

    public void createOidcClient(@NotNull final OidcClient oidcClient, @NotNull final Long orgId) throws SQLException, ServiceException, WorkflowException {
        configRepository.insertConfigAndGetId(orgId, ConfigType.OIDC_IDP_CONFIG, oidcClient, connection);
    }

    /**
     * The probe carries only clientName, and singleOrThrow reduces the matching list to one
     * client.
     */
    public OidcClient findOidcClientByName(@NotNull final String oidcClientName,@NotNull final Long orgId) throws ServiceException, SQLException, WorkflowException {
        OidcClient oidcClient = new OidcClient();
        oidcClient.setClientName(oidcClientName);

        List<OidcClient> oidcClientList = configRepository.listConfigsByPattern(orgId, ConfigType.OIDC_IDP_CONFIG, oidcClient, connection);
        return QueryResults.singleOrThrow(oidcClientList, "OidcClient", oidcClientName, true);
    }

    /** @return the org's OIDC client of the OAuth client ID; a WorkflowException (404) if there is none */
    public OidcClient getClient(@NotNull final String clientId, @NotNull final Long orgId) throws ServiceException, SQLException, WorkflowException {
        OidcClient oidcClient = new OidcClient();
        oidcClient.setClientId(clientId);

        List<OidcClient> oidcClientList = configRepository.listConfigsByPattern(orgId, ConfigType.OIDC_IDP_CONFIG, oidcClient, connection);
        return QueryResults.singleOrThrow(oidcClientList, "OidcClient", clientId, false);
    }

    /**
     * Returns null for an org without a client. Otherwise it returns the first element in the
     * order given by listConfigsByOrg and ignores any further clients.
     */
    public OidcClient getOidcClientForOrg(@NotNull final Long orgId) throws ServiceException, SQLException, WorkflowException {
        List<OidcClient> oidcClients = configRepository.listConfigsByOrg(orgId, ConfigType.OIDC_IDP_CONFIG, connection);
        return oidcClients.isEmpty() ? null : oidcClients.get(0);
    }
}

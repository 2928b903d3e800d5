/*
 * Reads and changes an org's OIDC identity provider configurations, forwarding each call to
 * OrgConfigService with ConfigType.OIDC_SP_CONFIG and the request's Connection. Single lookups
 * come in two forms: requireConfigById behind getOidcIdentityProvider, and getConfigById behind
 * the nullable getById. Filtered lists build a probe OidcIdentityProv and pass it to
 * listConfigsByPattern.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.OidcIdentityProv;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class OidcIdentityProvService {

    @Injected
    private Connection connection;

    @Injected
    private OrgConfigService configRepository;

    @NotNull
    public List<OidcIdentityProv> listOidcIdentityProviders(@NotNull final Long orgId) throws SQLException, ServiceException, WorkflowException {
        return configRepository.listConfigsByOrg(orgId, ConfigType.OIDC_SP_CONFIG, connection);
    }

    /**
     * Uses requireConfigById where getById uses getConfigById; only getById is marked as possibly
     * returning null.
     */
    @NotNull
    public OidcIdentityProv getOidcIdentityProvider(@NotNull final Long orgId, @NotNull final Long oidcIdentityProvId) throws ServiceException, SQLException {
        return (OidcIdentityProv) configRepository.requireConfigById(oidcIdentityProvId, orgId, ConfigType.OIDC_SP_CONFIG, connection);
    }

    /** @return the identity provider of the ID in the org; null if there is none */
    @Nullable
    public OidcIdentityProv getById(@NotNull final Long oidcIdentityProvId, @NotNull final Long orgId) throws ServiceException, SQLException {
        return (OidcIdentityProv) configRepository.getConfigById(oidcIdentityProvId, orgId, ConfigType.OIDC_SP_CONFIG, connection);
    }

    @NotNull
    public List<OidcIdentityProv> listEnabledOidcIdentityProviders(@NotNull final Long orgId) throws ServiceException, SQLException, WorkflowException {
        // The probe sets only enabled=true.
        OidcIdentityProv oidcIdentityProv = new OidcIdentityProv();
        oidcIdentityProv.setEnabled(true);
        return configRepository.listConfigsByPattern(orgId, ConfigType.OIDC_SP_CONFIG, oidcIdentityProv, connection);
    }


    @NotNull
    public List<OidcIdentityProv> searchOidcIdentityProviders(@Nullable final String opNameSearchExp, @Nullable final String opTypeSearchExp, @Nullable final Boolean enabled, @NotNull final Long orgId) throws ServiceException, SQLException, WorkflowException {
        // Each null argument leaves its field unset on the probe. The orgId is set on the probe
        // and is also passed separately.
        OidcIdentityProv oidcIdentityProv = new OidcIdentityProv();
        oidcIdentityProv.setOpName(opNameSearchExp);
        oidcIdentityProv.setOpType(opTypeSearchExp);
        oidcIdentityProv.setEnabled(enabled);
        oidcIdentityProv.setOrgId(orgId);
        return configRepository.listConfigsByPattern(orgId, ConfigType.OIDC_SP_CONFIG, oidcIdentityProv, connection);
    }

    public void deleteOidcIdentityProvider(@NotNull final Long orgId, @NotNull final Long oidcIdentityProvId) throws ServiceException, SQLException, WorkflowException {
        configRepository.deleteConfigById(oidcIdentityProvId, orgId, ConfigType.OIDC_SP_CONFIG, connection);
    }

    /**
     * Returns the count from deleteAllForOrg. Unlike deleteOidcClientsForOrg, it removes no linked
     * rows first.
     */
    public long deleteOidcIdentityProvidersForOrg(@NotNull final Long orgId) throws ServiceException, SQLException {
        return configRepository.deleteAllForOrg(orgId, ConfigType.OIDC_SP_CONFIG, connection);
    }

    /**
     * Checks all three arguments for null, each with its own message, before the update is
     * forwarded.
     */
    public void updateOidcIdentityProvider(@NotNull final OidcIdentityProv oidcIdentityProv, @NotNull final Long oidcIdentityProvId, @NotNull final Long orgId) throws WorkflowException, SQLException, ServiceException {
        Objects.requireNonNull(oidcIdentityProv, "Cannot update oidc sp configuration because oidcIdentityProv is null!");
        Objects.requireNonNull(oidcIdentityProvId, "Cannot update oidc sp configuration because oidcIdentityProvId is null!");
        Objects.requireNonNull(orgId, "Cannot update oidc sp configuration because orgid is null!");
        configRepository.updateConfigById(orgId, oidcIdentityProvId, oidcIdentityProv, ConfigType.OIDC_SP_CONFIG, connection);
    }

    /**
     * Both arguments are null-checked before the insert, and nothing is returned to the caller.
     */
    public void createOidcIdentityProvider(@NotNull final OidcIdentityProv oidcIdentityProv, @NotNull final Long orgId) throws SQLException, ServiceException, WorkflowException {
        Objects.requireNonNull(oidcIdentityProv, "Cannot update oidc sp configuration because oidcIdentityProv is null!");
        Objects.requireNonNull(orgId, "Cannot update oidc sp configuration because orgId is null!");
        configRepository.insertConfigAndGetId(orgId, ConfigType.OIDC_SP_CONFIG, oidcIdentityProv, connection);
    }
}

/*
 * Keeps the per-org settings that decide which configs a tenant inherits from its parent org, and
 * whether each is visible or editable there. A top-level org has a null parentId, and a tenant's
 * parentId is its org's id. The service copies an org's inherit rows to one of its tenants and
 * builds a read view that falls back from the org's own rows to its parent's rows and then to
 * defaults. It also writes a tenant's visible and editable flags and then clears and rebuilds the
 * caches tied to that tenant. Finally, it can add a works-for relation for a new tenant user when
 * the tenant's settings enable it.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Org;
import welroren.bo.OrgInheritConfig;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class OrgInheritConfigService {
  /**
   * Request-scoped connection passed to the repository, DAO and lookup calls made here.
   */
  @Injected
  private Connection connection;

  /**
   * Used only by ensureWorksForRelation to read the tenant's feature settings.
   */
  @Injected
  private TenantConfigService tenantConfigService;

  public void copyOrgConfigToTenant(@NotNull Long orgId, @NotNull Long tenantId) throws SQLException, ServiceException, WorkflowException {
    Objects.requireNonNull(orgId, "Cannot copy config for inheriting configs. OrgId is null.");
    Objects.requireNonNull(tenantId, "Cannot copy config for inheriting configs. TenantId is null.");
    Org org = OrgConfigService.getOrg(orgId, connection);
    // The source must be top-level and the target must be its direct tenant. For example, org 3
    // with tenant 7 (parent 3) passes all three checks, while tenant 8 with parent 5 fails the
    // check at the equality test below.
    if (org.getParentId() != null) {
      throw new WorkflowException("Cannot copy the configs from the org to the tenant. The org is a tenant itself.");
    }
    Org tenant = OrgConfigService.loadTenant(tenantId, connection);
    if (tenant.getParentId() == null) {
      throw new WorkflowException("Cannot copy the configs from the org to the tenant. The tenant is not a tenant.");
    }
    if (!Objects.equals(tenant.getParentId(), org.getId())) {
      throw new WorkflowException("Cannot copy the configs from the org to the tenant. The tenant '" + tenant.getId() + "' is not a tenant of the " +
          "org '" + org.getId() + "'.");
    }
    OrgInheritConfigRepository repository = DaoFactory.getDao(OrgInheritConfigRepository.class);
    // Each loaded row is relabelled with the tenant id before it is saved. A ValidationException
    // is rethrown as ServiceException and ends the loop.
    for (OrgInheritConfig config : repository.findByOrgId(orgId, connection)) {
      config.setOrgId(tenantId);
      try {
        repository.save(config, connection);
      } catch (ValidationException e) {
        throw new ServiceException(e.getMessage(), e);
      }
    }
  }

  public OrgInheritedConfigTO getOrgConfigView(@NotNull Long orgId) throws SQLException {
    Org org = OrgConfigService.getOrg(orgId, connection);
    Set<OrgInheritConfig> orgConfig = collectInheritConfigs(org);
    return OrgInheritedConfigTO.create(org.getId(), org.getParentId(), orgConfig);
  }

  private final @NotNull Set<OrgInheritConfig> collectInheritConfigs(@NotNull Org org) throws SQLException {
    Set<OrgInheritConfig> defaultOrgInheritConfigs = OrgConfigService.getAllInheritConfigs(org.getId());
    Set<OrgInheritConfig> orgInheritConfigs = findInheritConfigs(org.getId());
    // The org's own rows win over its parent's rows. When the org has its own rows, the parent is
    // never queried.
    if (!orgInheritConfigs.isEmpty()) {
      return new HashSet<>(CollectionUtil.mergeByKey(orgInheritConfigs, defaultOrgInheritConfigs, OrgInheritConfig::getConfigName));
    }
    // For a top-level org, the set stays empty here, so the defaults are returned unchanged.
    if (org.getParentId() != null) {
      orgInheritConfigs = findInheritConfigs(org.getParentId());
    }
    if (!orgInheritConfigs.isEmpty()) {
      // Parent rows are relabelled so the view presents them as this org's. For example, tenant 7
      // with no rows and parent 3 with rows gets the rows of 3 carrying orgId 7.
      orgInheritConfigs.forEach(config -> config.setOrgId(org.getId()));
      return new HashSet<>(CollectionUtil.mergeByKey(orgInheritConfigs, defaultOrgInheritConfigs, OrgInheritConfig::getConfigName));
    }
    return defaultOrgInheritConfigs;
  }

  private final Set<OrgInheritConfig> findInheritConfigs(@NotNull Long orgId) throws SQLException {
    return DaoFactory.getDao(OrgInheritConfigRepository.class).findByOrgId(orgId, connection);
  }

  public void updateInheritConfigs(@NotNull Long tenantId, @NotNull List<TenantInheritedConfigTO> tenantConfigTOList) throws SQLException, ServiceException {
    Objects.requireNonNull(tenantId, "Cannot update tenant config. TenantId is null.");
    //update visible and editable for current tenant
    OrgInheritConfigRepository repository = DaoFactory.getDao(OrgInheritConfigRepository.class);
    for (TenantInheritedConfigTO tenantConfig : tenantConfigTOList) {
      AbstractConfigType<?, ?> configType = OrgConfigService.getConfig(ConfigType.fromName(tenantConfig.getConfigName()));
      OrgInheritConfig orgInheritConfig = repository.findByName(tenantId, tenantConfig.getConfigName(), connection);
      // A flag is stored as true only if the config type supports it. For example, a request with
      // visible=true for a type without inherited read stores false.
      boolean visible = configType.supportsInheritedRead() && tenantConfig.isVisible();
      boolean editable = configType.supportsInheritedWrite() && tenantConfig.isEditable();

      // The existing row for the tenant and config name decides between update and insert, so
      // repeated calls do not add duplicates.
      if (orgInheritConfig != null) {
        repository.update(tenantId, tenantConfig.getConfigName(), String.valueOf(tenantConfig.getInheritanceType()), visible, editable, connection);
      } else {
        repository.insert(tenantId, tenantConfig.getConfigName(), String.valueOf(tenantConfig.getInheritanceType()), visible, editable, connection);
      }
    }
    //clear the org caches as the editable and visible flags have been changed
    PermissionCache.clearCache(tenantId);
    CacheManager.getInstance().invalidate(tenantId);
    // reapply the defaults
    OrgTenantHelper.clearCaches();
    OrgTenantHelper.evictOrgCache(tenantId, connection);
    LocalizerFactory.refresh(tenantId, connection);
  }

  public void ensureWorksForRelation(@NotNull Long userId, @NotNull Long tenantId) throws WorkflowException {
    Objects.requireNonNull(userId, "Cannot update new tenant user details. Tenant userIdId is null.");
    Objects.requireNonNull(tenantId, "Cannot update new tenant user details. TenantId is null.");
    boolean isTenant = OrgManager.isTenant(tenantId, connection);
    // Non-tenants are skipped silently rather than rejected.
    if (!isTenant) return;

    if (tenantConfigService.getTenantAttributeSet(tenantId).isFeatureEnabled(TenantSettingsName.REGISTER_USER_WORKS_FOR_TENANT_COMPANY)) {
      try {
        var worksForDao = DaoFactory.getDao(WorksForDao.class);
        worksForDao.insert(userId, tenantId, connection);
      } catch (ServiceException | SQLException e) {
        throw new WorkflowException("Could not insert works for relation of user '" + userId + "' and org '" + tenantId + "'.", e);
      }
    }
  }
}

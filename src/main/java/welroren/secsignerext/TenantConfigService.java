package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.TenantConfig;

/**
 * Request-scoped service over one tenant's config entries. Writes go through delete-then-insert,
 * so each call leaves at most one entry per name.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class TenantConfigService {
  @Injected
  private Connection connection;

  static {
    OrgConfigService.validateConfigClass(TenantConfigRepository.class);
  }

  /**
   * Looked up from the registry on every call. The cast assumes the registry maps TenantConfig to
   * a TenantConfigRepository.
   */
  private final TenantConfigRepository tenantConfigService() {
    return (TenantConfigRepository) RepositoryRegistry.getRepository(TenantConfig.class);
  }

  /**
   * Get the list of all tenant config entries for a given tenant id. </br>
   * Does not return any default config settings.
   *
   * @param tenantId tenant id
   * @return the list of config settings.
   * @throws WorkflowException any error
   */
  public @NotNull List<TenantConfig> getTenantConfigs(@NotNull Long tenantId) throws WorkflowException {
    Objects.requireNonNull(tenantId, "Cannot get tenant config. TenantId is null.");
    var query = new TenantConfig();
    query.setTenantId(tenantId);
    try {
      // Query by example with only the tenant id set, so every entry of the tenant matches
      // regardless of name.
      return tenantConfigService().findByExample(query, connection);
    } catch (SQLException e) {
      throw new WorkflowException("Cannot load the tenant config list for tenant with ID '" + tenantId + "': " + e.getMessage(), e);
    }
  }

  /**
   * Get the tenant config entry of a certain tenant with a certain {@link TenantSettingsName name}.
   *
   * @param settingName the name
   * @param tenantId    the tenant id
   * @return the tenant config object.
   * @throws WorkflowException any error
   */
  public @Nullable TenantConfig getTenantConfig(@NotNull TenantSettingsName settingName, @NotNull Long tenantId) throws WorkflowException {
    Objects.requireNonNull(settingName, "Cannot get tenant config. Tenant name is null.");
    Objects.requireNonNull(tenantId, "Cannot get tenant config. TenantId is null.");

    return findTenantConfig(settingName.getName(), tenantId);
  }

  /**
   * Get the tenant config entry of a certain tenant with a certain {@link TenantOrganisationAttribute organisation attribute}.
   *
   * @param organisationAttribute the org attribute name
   * @param tenantId              the tenant id
   * @return the tenant config object.
   * @throws WorkflowException any error
   */
  public @Nullable TenantConfig getTenantOrgConfig(@NotNull TenantOrganisationAttribute organisationAttribute, @NotNull Long tenantId) throws WorkflowException {
    Objects.requireNonNull(organisationAttribute, "Cannot get tenant config. Tenant org attribute name is null.");
    Objects.requireNonNull(tenantId, "Cannot get tenant config. TenantId is null.");

    return findTenantConfig(organisationAttribute.getName(), tenantId);
  }

  /**
   * Get the tenant config entry of a certain tenant with a certain {@link TenantOrganisationTspAttribute organisation attribute}.
   *
   * @param organisationTspAttribute the org attribute name
   * @param tenantId                 the tenant id
   * @return the tenant config object.
   * @throws WorkflowException any error
   */
  public @Nullable TenantConfig getTenantOrgTspConfig(@NotNull TenantOrganisationTspAttribute organisationTspAttribute, @NotNull Long tenantId) throws WorkflowException {
    Objects.requireNonNull(organisationTspAttribute, "Cannot get tenant config. Tenant org tsp attribute name is null.");
    Objects.requireNonNull(tenantId, "Cannot get tenant config. TenantId is null.");

    return findTenantConfig(organisationTspAttribute.getName(), tenantId);
  }

  /**
   * Get a tenant config entry with a config name from the list of all config entries of a tenant.
   *
   * @param configName the config name
   * @param tenantId   the tenant id
   * @return the config entry
   * @throws WorkflowException any error
   */
  private @Nullable TenantConfig findTenantConfig(@NotNull String configName, @NotNull Long tenantId) throws WorkflowException {
    var tenantConfig = new TenantConfig();
    tenantConfig.setTenantId(tenantId);
    tenantConfig.setName(configName);
    try {
      // Matches on tenant id and name. If several rows match, the first one is used.
      return CollectionUtil.getFirst(tenantConfigService().findByExample(tenantConfig, connection));
    } catch (SQLException e) {
      throw new WorkflowException("Cannot load the tenant config '" + configName + "' for tenant with ID '" + tenantId + "': " + e.getMessage(),
          e);
    }
  }

  /**
   * Gets a list of configuration values defining the tenant's settings and the organisation data.
   *
   * @param tenantId the id of the tenant
   * @return the list of configuration values
   */
  public @NotNull List<TenantConfigTO> getTenantAttributes(@NotNull Long tenantId) {
    return ConfigResolver.createDefaultConfigs(tenantId);
  }

  /**
   * Gets the tenant settings, the organisation attributes and the organisation TSP attributes of a tenant.
   * For entries the tenant lacks in its current config settings, default entries are returned.
   *
   * @param tenantId tenant id
   * @return the list of config settings.
   * @throws WorkflowException any error
   */
  public @NotNull List<TenantConfigTO> getAllTenantAttributes(@NotNull Long tenantId) throws WorkflowException {
    // Capacity covers only the settings; the list grows past it. The result holds settings, then
    // org attributes, then TSP attributes, each in enum order.
    List<TenantConfigTO> attributes = new ArrayList<>(TenantSettingsName.values().length);

    // One database query per enum constant. A missing entry gets a default built by the factory of
    // its group.
    for (TenantSettingsName configAttribute : TenantSettingsName.values()) {
      TenantConfig tenantConfig = getTenantConfig(configAttribute, tenantId);
      // if tenant does not have the config value set, build a default config value instead
      if (tenantConfig == null) {
        attributes.add(TenantConfigTO.fromSecretConfig(configAttribute, tenantId));
      } else {
        attributes.add(TenantConfigTO.fromTenantConfig(tenantConfig));
      }
    }
    for (TenantOrganisationAttribute orgAttribute : TenantOrganisationAttribute.values()) {
      TenantConfig tenantConfig = getTenantOrgConfig(orgAttribute, tenantId);
      if (tenantConfig == null) {
        // if tenant does not have the config value set, build a default config value instead
        attributes.add(TenantConfigTO.fromCertConfig(orgAttribute, tenantId));
      } else {
        attributes.add(TenantConfigTO.fromTenantConfig(tenantConfig));
      }
    }
    for (TenantOrganisationTspAttribute orgTspAttribute : TenantOrganisationTspAttribute.values()) {
      TenantConfig tenantConfig = getTenantOrgTspConfig(orgTspAttribute, tenantId);
      if (tenantConfig == null) {
        // if tenant does not have the config value set, build a default config value instead
        attributes.add(TenantConfigTO.fromTokenConfig(orgTspAttribute, tenantId));
      } else {
        attributes.add(TenantConfigTO.fromTenantConfig(tenantConfig));
      }
    }

    return attributes;
  }

  /**
   * Unlike getTenantAttributes, this reads the stored entries and hands them to the resolver
   * together with the tenant id.
   */
  public @NotNull ConfigResolver getTenantAttributeSet(@NotNull Long tenantId) throws WorkflowException {
    return ConfigResolver.create(tenantId, getTenantConfigs(tenantId));
  }

  /**
   * Gets the organisation attributes of a tenant. For attributes the tenant lacks in its current
   * config settings, default entries are returned.
   *
   * @param tenantId the id of the tenant
   * @return the list of configuration values
   * @throws WorkflowException any error
   */
  public @NotNull List<TenantConfigTO> getTenantOrgAttributes(@NotNull Long tenantId) throws WorkflowException {
    Objects.requireNonNull(tenantId, "Cannot get tenant org attributes. TenantId is null.");
    List<TenantConfigTO> attributes = new ArrayList<>(TenantOrganisationAttribute.values().length);
    for (TenantOrganisationAttribute attribute : TenantOrganisationAttribute.values()) {
      TenantConfig tenantConfig = getTenantOrgConfig(attribute, tenantId);
      if (tenantConfig == null) {
        attributes.add(TenantConfigTO.fromCertConfig(attribute, tenantId));
      } else {
        attributes.add(TenantConfigTO.fromTenantConfig(tenantConfig));
      }
    }
    return attributes;
  }

  /**
   * Get the list of tenant admin settings.
   *
   * @param tenantId the tenant id
   * @return the list of tenant admin settings
   * @throws WorkflowException any error
   */
  public @NotNull List<TenantConfigTO> getTenantAdminAttributes(@NotNull Long tenantId) throws WorkflowException {
    Objects.requireNonNull(tenantId, "Cannot get tenant admin attributes. TenantId is null.");
    // Admin attributes exist only for tenants, so a top-level org id is rejected before any
    // lookup.
    if (!OrgManager.isTenant(tenantId, connection)) {
      throw new ArchiveConfigException("Cannot access tenant admin attributes. Tenant ID '" + tenantId + "' is not a tenant.");
    }

    List<TenantConfigTO> attributes = new ArrayList<>(TenantAdminAttribute.values().length);
    for (TenantAdminAttribute attribute : TenantAdminAttribute.values()) {
      // getTenantAdminAttribute repeats the tenant check, which costs one extra tenant lookup per
      // attribute.
      var tenantConfig = getTenantAdminAttribute(attribute, tenantId);
      if (tenantConfig == null) {
        attributes.add(TenantConfigTO.fromDataTypeConfig(attribute, tenantId));
      } else {
        attributes.add(TenantConfigTO.fromTenantConfig(tenantConfig));
      }
    }
    return attributes;
  }

  public TenantConfig getTenantAdminAttribute(@NotNull TenantAdminAttribute attribute, @NotNull Long tenantId) throws WorkflowException {
    Objects.requireNonNull(attribute, "Cannot get tenant admin attribute. The tenant admin attribute is null.");
    Objects.requireNonNull(tenantId, "Cannot get tenant admin attribute. The tenantId is null.");
    if (!OrgManager.isTenant(tenantId, connection)) {
      throw new ArchiveConfigException("Cannot access tenant admin attributes. Tenant ID '" + tenantId + "' is not a tenant.");
    }
    // Every attribute group is stored under getName().
    return findTenantConfig(attribute.getName(), tenantId);
  }

  /**
   * Update some tenant config settings.
   *
   * @param tenantData data to set
   * @param tenantId   the id of the tenant for which to set the new settings
   * @param userId     the user id of who changed it.
   * @throws WorkflowException any error
   */
  public void updateTenantConfig(@NotNull Map<String, Object> tenantData, @NotNull Long tenantId, Long userId) throws WorkflowException {
    Objects.requireNonNull(tenantId, "Cannot update tenant config with request data. Tenant id is null.");
    Objects.requireNonNull(tenantData, "Cannot update tenant config with request data. Request data is null.");

    Logger.info("Update the tenant config settings for tenant with ID '" + tenantId + "'.");

    // Settings and TSP attributes are always written. Org attributes are written only while
    // ORG_DATA_EDITABLE allows it; otherwise their stored rows stay untouched.
    var attributeNames = new ArrayList<String>();
    attributeNames.addAll(TenantSettingsName.getAllNames());
    attributeNames.addAll(TenantOrganisationTspAttribute.getAllNames());
    if (isOrgAttributesEditable(tenantId)) {
      attributeNames.addAll(TenantOrganisationAttribute.getAllNames());
    } else {
      Logger.warn("The tenant org attributes cannot be altered any longer as the org attributes have been marked as non-editable.");
    }
    // One timestamp for the whole batch, so every row written by this call carries the same
    // modified date.
    Date timeModified = new Date();
    // Every listed name is rewritten, not just those in tenantData. A name whose value resolves to
    // null is deleted and not re-inserted, so the tenant falls back to the default for it.
    for (String key : attributeNames) {
      // any attribute settings update should also delete the existing configuration first
      // and then insert the new value
      saveTenantConfig(key, MapUtil.getString(tenantData, key), tenantId, userId, timeModified);
    }
  }

  public void updateTenantAdminAttributes(@NotNull Map<String, Object> tenantData, @NotNull Long tenantId, Long userId) throws WorkflowException {
    Objects.requireNonNull(tenantData, "Cannot update tenant admin attribute. Request data is null.");
    Objects.requireNonNull(tenantId, "Cannot update tenant admin attribute. The tenantId is null.");
    if (!OrgManager.isTenant(tenantId, connection)) {
      throw new ArchiveConfigException("Cannot access tenant admin attributes for update. Tenant ID '" + tenantId + "' is not a tenant.");
    }

    Date timeModified = new Date();
    // Every admin attribute is rewritten. The request value is turned into a string by
    // BooleanUtil.convert, and a null result removes the entry.
    for (TenantAdminAttribute key : TenantAdminAttribute.values()) {
      // any attribute settings update should also delete the existing configuration first
      // and then insert the new value
      saveTenantConfig(key.getName(), BooleanUtil.convert(tenantData.get(key.getName()), String.class), tenantId, userId, timeModified);
    }
  }

  /**
   * Creates or updates a tenant setting.
   *
   * @param name         the name of the setting
   * @param valueToPersist the value of the setting
   * @param tenantId     the id of the tenant for which to create the setting
   * @throws WorkflowException if the setting could not be created or updated due to an error
   */
  private final void saveTenantConfig(@NotNull String name, @Nullable String valueToPersist, @NotNull Long tenantId, Long userId,
                                      Date timeModified) throws WorkflowException {
    // first delete previous setting as we just want to write a new one
    deleteTenantConfig(name, tenantId);
    // A null value means unset. The old row is already gone, so from now on the tenant reads the
    // default.
    if (valueToPersist == null) {
      return;
    }

    // Inserted only after the delete, so each call leaves at most one row for the name.
    final TenantConfig tenantConfig = new TenantConfig();
    tenantConfig.setTenantId(tenantId);
    tenantConfig.setName(name);
    tenantConfig.setValue(valueToPersist);
    tenantConfig.setModifiedBy(userId);
    tenantConfig.setModifiedDate(timeModified);

    try {
      tenantConfigService().insert(tenantConfig, connection);
    } catch (ServiceException | ValidationException | SQLException e) {
      throw new WorkflowException("Could not update tenant config setting '" + name + "': " + e.getMessage(), e);
    }
  }

  /**
   * Delete a tenant config setting.
   *
   * @param name   setting name
   * @param tenantId the tenant id
   * @throws WorkflowException any error
   */
  private final void deleteTenantConfig(@NotNull String name, @NotNull Long tenantId) throws WorkflowException {
    final var tenantConfig = new TenantConfig();
    tenantConfig.setTenantId(tenantId);
    tenantConfig.setName(name);
    try {
      long numberDeletedObjects = tenantConfigService().delete(tenantConfig, connection);
      // Zero deletions is fine because the setting was simply not set. More than one means the
      // one-row-per-name rule was already broken and is reported. The rows have been deleted by
      // then.
      if (numberDeletedObjects > 1) {
        throw new WorkflowException("Deleted " + numberDeletedObjects + " tenant config entries for '" + name + "'. Must be exactly 1!");
      }
    } catch (ServiceException | SQLException e) {
      throw new WorkflowException("Could not delete tenant config setting '" + name + "': " + e.getMessage(), e);
    }
  }

  /**
   * Delete all tenant config entries of the tenant with the given tenantId.
   *
   * @param tenantId the tenant id
   * @return the number of deleted config settings.
   * @throws WorkflowException when the deletion of the config settings goes wrong
   */
  public long deleteTenantConfigs(@NotNull Long tenantId) throws WorkflowException {
    Objects.requireNonNull(tenantId, "Cannot delete tenant config. Tenant id is null.");

    var query = new TenantConfig();
    query.setTenantId(tenantId);
    try {
      // Only the tenant id is set, so every entry of the tenant is removed, including
      // ORG_DATA_EDITABLE and QSEALID_SIGNUNIT_ID.
      return tenantConfigService().delete(query, connection);
    } catch (ServiceException | SQLException e) {
      throw new WorkflowException("Could not delete tenant config settings: " + e.getMessage(), e);
    }
  }

  /**
   * Sets the flag indicating that the tenant organisation data has been set up and should not be changed any longer.
   *
   * @param tenantId the id of the tenant
   */
  public void markOrgAttributesNotEditable(@NotNull Long tenantId) throws WorkflowException {
    Objects.requireNonNull(tenantId, "Cannot mark org attributes as not editable. TenantId is null.");
    // No user is recorded as modifier when this flag is set.
    saveTenantConfig("ORG_DATA_EDITABLE", "FALSE", tenantId, null, new Date());
  }

  /**
   * Sets the flag indicating that the tenant organisation data may be changed.
   *
   * @param tenantId the id of the tenant
   */
  public void markOrgAttributesEditable(@NotNull Long tenantId) throws WorkflowException {
    Objects.requireNonNull(tenantId, "Cannot mark org attributes as editable. TenantId is null.");
    saveTenantConfig("ORG_DATA_EDITABLE", "TRUE", tenantId, null, new Date());
  }

  /**
   * Gets a boolean indicating whether the tenant organisation data can be altered.
   *
   * @param tenantId the id of the tenant
   * @return true if the flag is not set or set to "TRUE"
   */
  public boolean isOrgAttributesEditable(@NotNull Long tenantId) throws WorkflowException {
    Objects.requireNonNull(tenantId, "Cannot get if org attributes are editable. TenantId is null.");
    TenantConfig tenantConfig = findTenantConfig("ORG_DATA_EDITABLE", tenantId);
    if (tenantConfig == null) {
      // by default the org attributes are editable
      return true;
    }
    // Case-sensitive: once the flag is stored, only the exact value "TRUE" counts as editable.
    // "true" or any other value locks the org attributes.
    return "TRUE".equals(tenantConfig.getValue());
  }

  public void saveQSealIdSignUnitId(@NotNull Long qSealIdSgnUnitId, @NotNull Long tenantId) throws WorkflowException {
    Objects.requireNonNull(qSealIdSgnUnitId, "Cannot save qSealId signunitid. qSealIdSgnUnitId is null.");
    Objects.requireNonNull(tenantId, "Cannot save qSealId signunitid. TenantId is null.");
    // Stored as decimal text, for example 42 becomes "42". It is read back through
    // BooleanUtil.convert.
    saveTenantConfig("QSEALID_SIGNUNIT_ID", qSealIdSgnUnitId.toString(), tenantId, null, new Date());
  }

  public Long getQSealIdSignUnitId(@NotNull Long tenantId) throws WorkflowException {
    Objects.requireNonNull(tenantId, "Cannot get qSealId signunitid. TenantId is null.");
    var tenantConfig = findTenantConfig("QSEALID_SIGNUNIT_ID", tenantId);
    return tenantConfig != null ? BooleanUtil.convert(tenantConfig.getValue(), Long.class) : null;
  }

  /**
   * A null id never matches and skips the database lookup. Otherwise the Long is compared with the
   * stored value converted by BooleanUtil.convert.
   */
  public boolean isQSealIdSignUnitIdMatch(Long qSealIdSgnUnitId, @NotNull Long tenantId) throws WorkflowException {
    if (qSealIdSgnUnitId == null) {
      return false;
    }
    var tenantConfig = findTenantConfig("QSEALID_SIGNUNIT_ID", tenantId);
    return tenantConfig != null && qSealIdSgnUnitId.equals(BooleanUtil.convert(tenantConfig.getValue(), Long.class));
  }

  public void deleteQSealIdSignUnitId(@NotNull Long tenantId) throws WorkflowException {
    Objects.requireNonNull(tenantId, "Cannot delete qSealId signunitid. TenantId is null.");
    // Removes the stored id without inserting a new one. Calling it when none is stored is not an
    // error.
    deleteTenantConfig("QSEALID_SIGNUNIT_ID", tenantId);
  }
}

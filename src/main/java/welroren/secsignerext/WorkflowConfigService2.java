package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

/**
 * Reads and writes an organisation's workflow configuration (WorkflowConf row) and its named
 * workflow settings (rows of WorkflConfSetting: OrgId, Name, Value, ConfigName).
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WorkflowConfigService2 {

  private final AbstractDao<WorkflowConf> dao = OrgConfigService.repositoryOf(WorkflowConf.class);

  @Injected @NotNull private Connection conn;

  /** A portfolio is documented (protocol) when the organisation signs all protocols. */
  public static boolean shallDocument(@NotNull WorkflowConf conf, @NotNull WorkflPortfolio portfolio) {
    return Boolean.TRUE.equals(conf.getAutoSigPosDefault());
  }

  /** Documents are sealed when the portfolio asks for it or the organisation signs all documents. */
  public static boolean shallSeal(@NotNull WorkflowConf conf, @NotNull WorkflPortfolio portfolio) {
    return Boolean.TRUE.equals(portfolio.getSealDocsAtEnd()) || Boolean.TRUE.equals(conf.getAutoSigPosOnlyDocs());
  }

  /**
   * @return the stored configuration of the organisation with its settings loaded, or, when the
   * organisation has none, one with every option off and the default settings
   */
  @NotNull
  public WorkflowConf getWorkflowConf(@NotNull Long orgId) {
    WorkflowConf filter = new WorkflowConf();
    filter.setOrgId(orgId);
    try {
      List<WorkflowConf> found = dao.findByExample(filter, conn);
      WorkflowConf conf = found.isEmpty() ? Defaults.withOptionsOff(filter) : found.get(0);
      Map<String, String> settings = new HashMap<>();
      try (PreparedStatement ps = conn.prepareStatement("SELECT Name, Value FROM WorkflConfSetting WHERE OrgId = ?")) {
        ps.setLong(1, orgId);
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next()) {
            settings.put(rs.getString(1), rs.getString(2));
          }
        }
      }
      conf.setSettings(settings);
      return conf;
    } catch (SQLException e) {
      throw new ArchiveStateException("Cannot load workflow config of org " + orgId + ": " + e.getMessage(), e);
    }
  }

  /** @return the setting's value for the organisation, else its default; may be null */
  @Nullable
  public String getSetting(@NotNull String name, @NotNull Long orgId) {
    return getWorkflowConf(orgId).getSetting(name);
  }

  /** @return the user search sources the organisation enables, as a modifiable set */
  @NotNull
  public Set<EntityType> getContactSources(@NotNull Long orgId) {
    WorkflowConf conf = getWorkflowConf(orgId);
    Set<EntityType> sources = EnumSet.noneOf(EntityType.class);
    if (Boolean.TRUE.equals(conf.getUsersearchtenant())) sources.add(EntityType.TENANT);
    if (Boolean.TRUE.equals(conf.getUsersearchcontinge())) sources.add(EntityType.CONTINGENT);
    if (Boolean.TRUE.equals(conf.getUsersearchaddressb())) sources.add(EntityType.ADDRESSBOOK);
    return sources;
  }

  public boolean isForbidSameSignerEnabled(@NotNull Long orgId) {
    return Boolean.TRUE.equals(getWorkflowConf(orgId).getInfrmSignrOnFinish());
  }

  /**
   * Whether one signer may not take this action type and another one in the same workflow, by the
   * setting "forbidsamesigner_..." of the action type (10000 stands for SecSigner). Action types
   * without such a setting are not restricted.
   */
  public boolean isSameSignerRestricted(@NotNull Long orgId, int actionTypeId) {
    String key;
    switch (actionTypeId) {
      case 1: key = "forbidsamesigner_viewcheck"; break;
      case 2: key = "forbidsamesigner_simplesig"; break;
      case 3: key = "forbidsamesigner_advsig"; break;
      case 4: key = "forbidsamesigner_qualsig"; break;
      case 5: key = "forbidsamesigner_seal"; break;
      case 8: key = "forbidsamesigner_remote_advsig"; break;
      case 9: key = "forbidsamesigner_remote_qualsig"; break;
      case 17: key = "forbidsamesigner_remote_seal"; break;
      case 24: key = "forbidsamesigner_initials"; break;
      case 10000: key = "forbidsamesigner_secsigner"; break;
      default: return false;
    }
    return getWorkflowConf(orgId).getSettingBoolean(key);
  }

  /**
   * Whether a new signer of a delegated step must hold the permission of the step's action type,
   * by the organisation's setting "delegate_permission_check".
   */
  public boolean isPermissionCheckEnabled(@NotNull Long orgId) {
    return getWorkflowConf(orgId).getSettingBoolean("delegate_permission_check");
  }

  /** Whether the contacts offered for an object are filtered by the user's access to them. */
  public boolean isFilterEnabled(@NotNull Long orgId) {
    return getWorkflowConf(orgId).getSettingBoolean("filtercontacts");
  }

  /** Counts one use of the automatic form filling in the organisation's setting "formfillerusage". */
  public void trackUsage(@NotNull Long orgId) {
    String count = getSetting("formfillerusage", orgId);
    setSetting("formfillerusage", String.valueOf(count == null || count.isBlank() ? 1L : Long.parseLong(count.trim()) + 1L), orgId);
  }

  /**
   * Sets the non-null fields of {@code values} on the organisation's stored configuration; stores
   * them as its configuration when it has none yet.
   */
  public void updateConf(@NotNull WorkflowConf values, @NotNull Long orgId) throws ServiceException, SQLException {
    WorkflowConf filter = new WorkflowConf();
    filter.setOrgId(orgId);
    try {
      if (dao.findByExample(filter, conn).isEmpty()) {
        values.setOrgId(orgId);
        dao.insert(values, conn);
      } else {
        dao.update(values, filter, conn);
      }
    } catch (ValidationException e) {
      throw new ServiceException("Cannot update workflow config of org " + orgId + ": " + e.getMessage(), e);
    }
  }

  /**
   * Drops the organisation's caches, so values derived from its settings are read anew; the
   * settings themselves are read from the database on every call.
   */
  public void flushSettings(@NotNull Long orgId) {
    CacheManager.getInstance().evictOrgCaches(orgId);
  }

  /** Stores (replaces) one workflow setting of the organisation. */
  public void setSetting(@NotNull String name, @Nullable String value, @NotNull Long orgId) {
    saveSetting(name, value, null, orgId);
  }

  /** Stores (replaces) one setting of the organisation, recording the config it belongs to. */
  public void saveSetting(@NotNull String name, @Nullable String value, @Nullable ConfigType configType, @NotNull Long orgId) {
    try (PreparedStatement del = conn.prepareStatement("DELETE FROM WorkflConfSetting WHERE OrgId = ? AND Name = ?");
        PreparedStatement ins = conn.prepareStatement("INSERT INTO WorkflConfSetting (OrgId, Name, Value, ConfigName) VALUES (?, ?, ?, ?)")) {
      del.setLong(1, orgId);
      del.setString(2, name);
      del.executeUpdate();
      ins.setLong(1, orgId);
      ins.setString(2, name);
      ins.setString(3, value);
      ins.setString(4, configType == null ? null : configType.getDisplayName());
      ins.executeUpdate();
    } catch (SQLException e) {
      throw new ArchiveStateException("Cannot save workflow setting '" + name + "' of org " + orgId + ": " + e.getMessage(), e);
    }
  }

  /** Deletes the organisation's workflow configuration and its settings; returns the WorkflowConf rows deleted. */
  public long removeConfig(@NotNull Long orgId) throws ServiceException, SQLException {
    WorkflowConf filter = new WorkflowConf();
    filter.setOrgId(orgId);
    long res = dao.delete(filter, conn);
    try (PreparedStatement ps = conn.prepareStatement("DELETE FROM WorkflConfSetting WHERE OrgId = ?")) {
      ps.setLong(1, orgId);
      ps.executeUpdate();
    }
    return res;
  }
}

package welroren.secsignerext;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.Group;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class UserGroupVisibilityService {
  @Injected
  private Connection connection;

  @Injected
  private ServerConfig serverConfig;

  @Injected
  private EmailNotificationListener emailNotificationListener;

  /**
   * Invalidates the cache entries of this org and all of its tenants.
   *
   * @param orgId the organisation for which to invalidate the cache entries.
   */
  public static void invalidateOrgCaches(@NotNull Long orgId) {
    // A tenant id yields only itself, while an org yields itself and its children, so invalidating
    // an org also clears its tenants.
    OrgTenantHelper.getOrgAndTenantIds(orgId).forEach(CacheManager.getInstance()::evictOrgCaches);
  }

  private final boolean isGroupVisible(Group ug, @NotNull Long orgId) {
    Objects.requireNonNull(orgId, "Cannot check if usergroup is visible in tenant. OrgId is null.");
    if(ug == null) {
      return false;
    }
    // A group of another org is a caller error, not a hidden group. It throws, and in
    // filterVisibleGroups one such group aborts the whole filter.
    if (!Objects.equals(orgId, ug.getOrgId())) {
      throw new IllegalArgumentException("The usergroup belongs to a different org.");
    }
    // Non-tenant orgs see all groups, and so do tenants with shared user groups enabled. Other
    // tenants hide groups whose name is in the reserved username set.
    if (OrgManager.isTenant(ug.getOrgId(), connection)) {
      // if the org is a tenant mark user groups of reserved names as not visible
      if (SharedUserGroups.isEnabled(this.serverConfig, connection)) {
        // return true for ALL the user groups if shared user group is enabled.
        return true;
      } else if (!OrgTenantHelper.isNotReservedUsername(ug.getName())) {
        return false;
      }
    }
    return true;
  }

  /** @return whether a user group of that name is visible to the org: a tenant does not see groups with reserved names */
  public final boolean isGroupNameVisible(String ugName, @NotNull Long orgId) {
    Objects.requireNonNull(orgId, "Cannot check if usergroup is visible in tenant. OrgId is null.");
    if(ugName == null) {
      return false;
    }
    // Same rules as isGroupVisible, but only a name is known, so there is no org ownership check.
    if (OrgManager.isTenant(orgId, connection)) {
      // if the org is a tenant mark user groups of reserved names as not visible
      if (SharedUserGroups.isEnabled(this.serverConfig, connection)) {
        // return true for ALL the user groups if shared user group is enabled.
        return true;
      } else if (!OrgTenantHelper.isNotReservedUsername(ugName)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks if the specified usergroup is visible. In most cases this is used to test whether a requested entity is visible
   * to a specific org or tenant. In a tenant, usergroups with reserved names are not visible.
   * If the usergroup belongs to a different org, an IllegalArgumentException is thrown.
   *
   * @param ug the usergroup to check
   * @param orgId the orgid
   * @return the usergroup or 'null' if the usergroup was filtered out
   */
  public @Nullable <G extends Group> G filterVisibleGroup(G ug, @NotNull Long orgId) {
    if(isGroupVisible(ug, orgId)) {
      return ug;
    }
    return null;
  }

  /**
   * Filters a list of user group objects for visibility. That is, those user groups that are not visible will be removed.
   *
   * @param ugList the usergroup list
   * @param orgId the orgid
   * @return the filtered usergroup list
   */
  public @NotNull <G extends Group> List<G> filterVisibleGroups(@NotNull List<G> ugList, @NotNull Long orgId) {
    // avoid unnecessary overhead
    if (ugList.isEmpty()) {
      // The empty case returns the caller's own list; all other cases return a new list.
      return ugList;
    }
    return ugList.stream().filter(ug -> isGroupVisible(ug, orgId)).collect(Collectors.toList());
  }

  /**
   * Filters a map keyed by names of user groups for visibility. That is, those user groups with names that are not visible will be removed.
   *
   * @param groupMap the usergroup data keyed by the usergroup names
   * @param orgId the orgid
   * @return the filtered usergroup map
   */
  public @NotNull Map<String, Map<String, Object>> filterVisibleGroupMap(@NotNull Map<String, Map<String, Object>> groupMap,
      @NotNull Long orgId) {
    Objects.requireNonNull(groupMap, "Cannot filter usergroup map. Usergroup map is null.");
    Objects.requireNonNull(orgId, "Cannot filter usergroup map. orgId is null.");

    // avoid unnecessary overhead
    if (groupMap.isEmpty()) {
      return groupMap;
    }
    // The result is a new HashMap, so the input map's iteration order is not kept.
    Map<String, Map<String, Object>> filteredMap = new HashMap<>();
    for (var entry : groupMap.entrySet()) {
      if(isGroupNameVisible(entry.getKey(), orgId)) {
        filteredMap.put(entry.getKey(), entry.getValue());
      }
    }

    return filteredMap;
  }

  /**
   * Filters a list of user group objects but only removes the user groups with reserved names,
   * regardless of whether the org is a tenant.
   *
   * @param ugList the usergroup list
   * @param orgId the orgid
   * @return the filtered usergroup list
   */
  public @NotNull <G extends Group> List<G> filterOutReservedGroups(@NotNull List<G> ugList, @NotNull Long orgId) {
    // orgId is only null-checked. Reserved names are removed for any org, and a null group in the
    // list fails on getName().
    Objects.requireNonNull(orgId, "Cannot filter invisible usergroups. OrgId is null.");

    // avoid unnecessary overhead
    if (ugList.isEmpty()) {
      return ugList;
    }

    // in this method we do only take the user group with a reserved name out of the return list
    return ugList.stream().filter(ug -> OrgTenantHelper.isNotReservedUsername(ug.getName())).collect(Collectors.toList());
  }

  /**
   * Returns the IDs of all generic usergroups a user is a member of.<br/>
   *
   * @param userId the id of the user
   * @param orgId the id of the organisation of the user
   * @return the list of IDs
   * @throws ServiceException if accessing the user groups service fails
   */
  public List<Long> getGenericUsergroupIds(@NotNull Long userId, @NotNull Long orgId) throws ServiceException {
    Objects.requireNonNull(userId, "Cannot get list of generic usergroup ids for user. Userid is null.");
    Objects.requireNonNull(orgId, "Cannot get list of generic usergroup ids for user. OrgId is null.");
    return ExternalDirectory.create(this.serverConfig, this.emailNotificationListener, orgId).getUserGroupIds(userId, connection, false);
  }

}

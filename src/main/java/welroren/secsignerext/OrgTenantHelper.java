package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.STATELESS)
public class OrgTenantHelper {

    private static final Set<String> reservedUsernames;

    /**
     * Check if the username is NOT one of the reserved user names.
     * @param username the user name to check
     * @return true if the user name is not reserved
     */
    public static boolean isNotReservedUsername(String username) {
      // Exact, case-sensitive match, so "sysadmin" is not reserved.
      return !reservedUsernames.contains(username);
    }

    static {
      // Built once at class load from the names of all API bindings not of ComponentMarker type,
      // plus SysAdmin and Anonymous. Later changes to the bindings are not picked up.
      var tmp = ApiBindingBase.getAll().stream().filter(x -> !AnnotationUtil.isAnnotated(x, ComponentMarker.class))
          .map(ApiBindingBase::getName).collect(Collectors.toSet());
      tmp.add("SysAdmin");
      tmp.add("Anonymous");
      // Wrapped read-only and never written after this block.
      reservedUsernames = Collections.unmodifiableSet(tmp);
    }


  /**
   * Gets the id list of the organisation and all of its tenants
   *
   * @param orgId the id of the organisation
   * @return the id list containing the organisation itself if it is a tenant (and nothing else), </br>
   * or the organisation and all of its tenants (sorted by id)
   */
  public static @NotNull List<Long> getOrgAndTenantIds(@NotNull Long orgId) {
    Objects.requireNonNull(orgId, "Cannot get org and tenant list because the orgid is null");
    var orgAndTenantList = new ArrayList<Long>();
    orgAndTenantList.add(orgId); // is either the tenant or the org itself
    // Uses the cached tenant flag. A tenant returns a one-element list holding only itself; an org
    // adds its child ids.
    if (OrgManager.isTenantCached(orgId)) {
      // tenants do not have children
      return orgAndTenantList;
    }
    // else it is an org
    orgAndTenantList.addAll(OrgManager.getChildOrgIds(orgId));

    // Sorted ascending with the org included. Org 7 with children 12 and 3 gives [3, 7, 12].
    Collections.sort(orgAndTenantList);
    return orgAndTenantList;
  }

  /**
   * Gets the id list of the organisation and all of its tenants, with their
   * short names.
   *
   * @param orgId the id of the organisation
   * @return the id list including the shortname.
   */
  public static @NotNull List<Map<String, Object>> getOrgAndTenantIdsWithShortnames(@NotNull Long orgId, Connection connection) {
    Objects.requireNonNull(orgId, "Cannot get org and tenant id and shortname list because the orgid is null");
    var orgAndTenantList = getOrgAndTenantIds(orgId);

    var orgAndTenantShortnameList = new LinkedList<Map<String, Object>>();

    for (var tmpOrgId : orgAndTenantList) {
      var orgMap = new HashMap<String, Object>();
      orgMap.put("id", tmpOrgId);

      // One shortname lookup per id. Each map has the keys "id" and "shortname", in the order of
      // getOrgAndTenantIds.
      orgMap.put("shortname", OrgManager.getShortNameByOrgId(tmpOrgId, connection));

      orgAndTenantShortnameList.add(orgMap);
    }

    return orgAndTenantShortnameList;
  }

  /**
   * Compares two orgIds and checks if they are the same or the second is a tenant of the first
   *
   * @param orgId1 the first org id
   * @param orgId2 the second org id to compare with
   * @return true - the two ids are the same or the second is a tenant of the first
   */
  public static boolean isSameOrgOrTenant(@NotNull Long orgId1, @NotNull Long orgId2) {
    Objects.requireNonNull(orgId1, "Cannot compare orgid with other id because the orgid is null");
    Objects.requireNonNull(orgId2, "Cannot compare orgid with other id because the otherOrgId is null");
    // Only direct children of orgId1 count. The reverse case, where orgId1 is a tenant of orgId2,
    // returns false.
    return orgId1.equals(orgId2) || OrgManager.getChildOrgIds(orgId1).contains(orgId2);
  }

  /**
   * Ensures that the username is exists only in the current organisation or tenant
   *
   * @param userName    the Name of the user whose usernames should be checked
   * @param orgId       id of the organisation or tenant where the uniqueness should be enforced
   * @param connection  database connection
   * @throws WorkflowException if the username is assigned to another user in an organisation or tenant with the same
   *                           parent as "orgId"
   */
  public static void assertUsernameUnused(@NotNull String userName, @NotNull Long orgId, Connection connection) throws WorkflowException {
    // The result is ignored because throwing mode turns a taken name into a WorkflowException.
    isUsernameUnused(userName, orgId, true, connection);
  }

  /**
   * Check if the username is already used by another user in an organisation or tenant with the same
   * parent as "orgId"
   *
   * @param userName    the Name of the user whose usernames should be checked
   * @param orgId       id of the organisation or tenant where the uniqueness should be enforced
   * @param throwWorkflowException if true and there is a workflow exception, the workflow exception will be thrown </br>
   *                               if false, and there is a workflow exception, false will be returned, else true
   * @param connection  database connection
   * @return false: the username is already used in any other organisation or tenant </br>
   * true: the username is valid and not used in any other organisation or tenant
   * @throws WorkflowException if the username is already use by another user,
   * or on database access errors when checking whether the username is already used
   */
  public static boolean isUsernameUnused(@NotNull String userName, @NotNull Long orgId, boolean throwWorkflowException, Connection connection)
      throws WorkflowException {
    Objects.requireNonNull(userName, "Can't check if the username is used across orgs and tenants because the username is null");
    Objects.requireNonNull(orgId, "Can't check if the username is used across orgs and tenants because the orgId is null");
    try {
      Long orgIdToCheck = orgId;
      // in case the ${orgId} is already a tenant, get its parent org id first
      if (OrgManager.isTenant(orgId, connection)) {
        // Uniqueness spans the whole family, so a tenant is replaced by its parent org. The flag
        // is then read from the parent's config.
        orgIdToCheck = OrgManager.getParentOrgId(orgId, connection);
      }
      var uniqueIdsOrgTenants = DaoFactory.getDao(UrlUtils.class).loadByOrgId(orgIdToCheck, connection).getUniqueIdsOrgTenants();
      // With the flag off, no lookup is done and the name always counts as unused.
      if (BooleanUtil.isTrue(uniqueIdsOrgTenants)) {
        var orgIds = DaoFactory.getDao(OrgManager.class)
            .getSubOrgs(orgIdToCheck, connection)
            .stream()
            .map(Entity::getId)
            .collect(Collectors.toList());
        // check the org itself as well, in case the given orgId was a tenant
        orgIds.add(orgIdToCheck);
        Logger.debug("OrgConfig.UnqIdsOrgTenants is enabled. Will check SecSign ID " + userName + " on the orgIds " + orgIds);
        if (DaoFactory.getDao(SecSignIdLookup.class).isUsed(userName, orgIds, connection)) {
          if (throwWorkflowException) {
            throw new WorkflowException("The user name '" + userName + "' is already used.");
          }
          return false;
        }
      }
      return true;
    } catch (SQLException | ServiceException e) {
      // Lookup failures are treated like a taken name: they are thrown or reported as false.
      if (throwWorkflowException) {
        throw new WorkflowException("The user name '" + userName + "' is already used.", e);
      }
      return false;
    }
  }

  public static void assertTenantOfOrg(@NotNull Long orgId, @NotNull Long tenantId, Connection connection) throws WorkflowException {
    if (!OrgManager.isTenant(orgId, connection)) {
      throw new WorkflowException("OrgId is not a tenant", 403);
    }
    try {
      // Passes only if orgId is a tenant and its parent id equals tenantId. Both failures carry
      // status 403.
      if (!OrgManager.getParentOrgId(orgId, connection).equals(tenantId)) {
        throw new WorkflowException("Tenant is not child of this org", 403);
      }
    } catch (ServiceException e) {
      throw new WorkflowException("Tenant is not child of this org", 403, e);
    }
  }

  public static <T extends Entity, U extends AbstractDao<T>> boolean loadCachedEntity(@NotNull String attributeName, @NotNull Long orgId, Connection connection) {
    return OrgConfigService.hasAttributeSetting(attributeName, orgId, connection);
  }
  /**
   * Clears all config type caches
   */
  public static void clearCaches() {
    OrgConfigService.clearCaches();
  }

  public static <T extends Entity, U extends AbstractDao<T>> AbstractConfigType<T,U> getEntityCache(@NotNull ConfigType configType) {
    return OrgConfigService.getConfig(configType);
  }

  public static void evictOrgCache(@NotNull Long orgId, Connection connection) {
    OrgConfigService.applyDefaults(orgId, connection);
  }

  /**
   * Gets the id list of this organisation and all of its tenants.
   * Acts as a forEach function iterating through every orgId of this
   * organisation and its tenants.
   *
   * @param orgId the id of the organisation.
   */
  public void forEachOrgAndTenant(@NotNull Long orgId, IdConsumer idConsumer) {
    getOrgAndTenantIds(orgId).forEach(idConsumer);
  }
}

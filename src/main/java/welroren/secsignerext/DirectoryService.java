/*
 * Provides the shared part of every directory service of an organisation: the manager that holds
 * all services, the organisation id, its configuration and settings, and per-class caches for
 * users, memberships and member groups. Group lookups start at findUserGroups, implemented by each
 * subclass, pass through findAllUserGroups, which adds parent groups, and reach getUserGroups and
 * the id lists built on it. getAllGroups reads the organisation's external generic user groups
 * from the database, keeps those with this service's provider id and service type, and turns each
 * into a group with the subclass's toUserGroup. Name and DN lookups are delegated to the manager,
 * and LDAP-only calls answer null.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * Base class for directory services, holding the organization context and the caches of a service.
 *
 */
public abstract class DirectoryService implements DirectoryServiceApi {

  /**
   * Holds all services of the organisation; the name and DN lookups below go through it.
   */
  protected ExternalDirectory directoryServiceManager;
  protected Long organizationId;
  /**
   * Can be replaced by setOrganization; each cache getter reads it at call time.
   */
  protected ServerConfig organization;
  protected EmailNotificationListener settings;

  protected DirectoryService(ExternalDirectory directoryServiceManager, Long organizationId, ServerConfig organization,
      EmailNotificationListener settings) {
    this.directoryServiceManager = directoryServiceManager;
    this.organizationId = organizationId;
    this.organization = organization;
    this.settings = settings;
  }

  public ServerConfig getOrganization() {
    return organization;
  }

  public EmailNotificationListener getSettings() {
    return settings;
  }

  @Override
  @NotNull
  public Cache<String, CachedUserList> getUsersCache() {
    // With a configuration the cache is scoped to this class and that configuration, otherwise to
    // the class alone; the membership and member groups caches below follow the same rule.
    if (this.organization != null) {
      return CacheManager.getInstance().getCache(getClass(), this.organization, String.class, CachedUserList.class);
    }
    return CacheManager.getInstance().getCache(getClass(), String.class, CachedUserList.class);
  }

  @Override
  @NotNull
  public Cache<String, Boolean> getMembershipCache() {
    if (this.organization != null) {
      return CacheManager.getInstance().getCache(getClass(), this.organization, String.class, Boolean.class);
    }
    return CacheManager.getInstance().getCache(getClass(), String.class, Boolean.class);
  }

  @NotNull
  public Cache<String, CachedStringSet> getMemberGroupsCache() {
    if (this.organization != null) {
      return CacheManager.getInstance().getCache(getClass(), this.organization, String.class, CachedStringSet.class);
    }
    return CacheManager.getInstance().getCache(getClass(), String.class, CachedStringSet.class);
  }

  /**
   * Creates (caching) keys for concrete service type instances based on its name and the supplied parts.
   *
   * @see #getName()
   */
  @Override
  public String buildKey(String id, Object ... parts) {
    // Example: id users, name main and parts 5 and x give users=main.5.x, and null parts give
    // users=main.
    StringBuilder sb = new StringBuilder(id).append("=").append(getName());
    if (parts != null) {
      for (Object part : parts) {
        sb.append(".").append(part);
      }
    }
    return sb.toString();
  }

  @Override
  public Long getOrgId() {
    return organizationId;
  }

  @Override
  public void setOrganization(ServerConfig organization) {
    this.organization = organization;
  }

  @Override
  public void setSettings(EmailNotificationListener settings) {
    this.settings = settings;
  }

  @Override
  public DirectoryServiceApi getServiceByName(String name) {
    return directoryServiceManager.getServiceByName(name);
  }

  @Override
  public DirectoryServiceApi getServiceByDn(String dn) {
    return directoryServiceManager.getServiceByDn(dn);
  }

  public List<DirectoryServiceApi> getServicesByName(String name) {
    return directoryServiceManager.getServicesByName(name);
  }

  public void addService(DirectoryServiceApi service, String name) {
    directoryServiceManager.addService(service, name);
  }

  @Override
  public String getDnForObjectSid(String objectSid) throws ServiceException {
    // Non-LDAP services log a warning and answer null for LDAP-only lookups, so callers must
    // handle null.
    Logger.warn("getDnForObjectSid() called for a non-LDAP directory service.");
    return null;
  }

  @Override
  public String getObjectSidForDn(String dn) throws ServiceException {
    Logger.warn("geObjectSidForDN() called for a non-LDAP directory service.");
    return null;
  }

  @Override
  public Collection<String> getGroupMembers(String filter, String groupName, int groupType) throws ServiceException, ParseException {
    Logger.warn("getGroupMembers() called for a non-LDAP directory service.");
    return null;
  }

  public List<ExternalGroup> getUserGroupsByUserId(Long userId, Connection connection, boolean strict) throws ServiceException {
    List<ExternalGroup> allGroups = new ArrayList<ExternalGroup>();
    try {
      // Resolves the user name from the user id and calls getUserGroups without a DN; any failure
      // is logged and is thrown only in strict mode, leaving an empty list otherwise.
      allGroups.addAll(getUserGroups(DaoFactory.getDao(UserIdDao.class).getUserName(userId, connection), null, connection, strict));
    } catch (Exception e) {
      Logger.error(e);
      if (strict) {
        throw new ServiceException("Error while querying all directory services for generic user groups for user with id " + userId, e);
      }
    }

    return allGroups;
  }

  public List<Long> getUserGroupIds(Long userId, Connection connection, boolean strict) throws ServiceException {
    List<ExternalGroup> extUserGroups = getUserGroupsByUserId(userId, connection, strict);
    if (CollectionUtil.isEmpty(extUserGroups)) {
      return Collections.emptyList();
    }
    // Keeps only groups that map to a generic user group and drops repeated ids, keeping the order
    // in which they were first seen.
    return extUserGroups.stream().map(ExternalGroup::getGenericUserGroupId).filter(Optional::isPresent).map(Optional::get).distinct()
        .collect(Collectors.toList());
  }

  @NotNull
  public List<? extends ExternalGroup> getUserGroups(String userName, String userDn, Connection connection, boolean strict) throws ServiceException {
    // Includes the parents of each found group; getAllUserGroups below returns the direct groups
    // only.
    return findAllUserGroups(userName, userDn, null, false, connection, strict);
  }

  public List<? extends ExternalGroup> getAllUserGroups(String userName, String userDn, Connection connection, boolean strict)
      throws ServiceException {
    return findUserGroups(userName, userDn, null, false, connection, strict);
  }

  protected <G extends ExternalGroup> Set<G> getGenericUserGroupsMapped(Long userId, Function<GenericUserGroup, G> transformer,
      final Connection connection, boolean strict) throws ServiceException {
    try {
      GenericUserGroup search = new GenericUserGroup();
      search.setUserId(userId);
      search.setOrganizationId(organizationId);
      // Finds the user's generic user groups in this organisation and maps each one with the
      // transformer; the HashSet merges results that the transformer makes equal. SQL errors
      // become a ServiceException regardless of strict.
      List<GenericUserGroup> allUserGroups = DaoFactory.getDao(GenericUserGroupDao.class).findByExample(search, connection);
      Set<G> result = new HashSet<G>();
      for (GenericUserGroup userGroup : allUserGroups) {
        result.add(transformer.apply(userGroup));
      }
      return result;
    } catch (SQLException e) {
      throw new ServiceException("Error while getting all generic user groups for service " + this, e);
    }
  }

  @Override
  public boolean matches(ExternalGroup userGroup) {
    // A group matches only while this service is enabled and the group's service has the same type
    // and service key.
    return isEnabled() && getType() == userGroup.getDirectoryService().getType()
        && getServiceKey().equals(userGroup.getDirectoryService().getServiceKey());
  }

  @Override
  public abstract DirectoryService clone();

  /**
   * The groups of the user in this directory that pass the filter (all if null); with
   * {@code forceRefresh} nothing is taken from caches.
   */
  @NotNull
  public abstract List<? extends ExternalGroup> findUserGroups(String userName, String userDn, Predicate<ExternalGroup> groupFilter, boolean forceRefresh,
      Connection connection, boolean strict) throws ServiceException;

  /** The groups of the user as {@link #findUserGroups}, together with all groups these belong to, each once. */
  @NotNull
  public List<? extends ExternalGroup> findAllUserGroups(String userName, String userDn, Predicate<ExternalGroup> groupFilter, boolean forceRefresh,
      Connection connection, boolean strict) throws ServiceException {
    // Breadth-first walk over parents. The LinkedHashSet keeps first-found order and stops cycles,
    // because a group already collected is not expanded again; for example, A with parent B and B
    // with parent A gives A, then B.
    Set<ExternalGroup> all = new java.util.LinkedHashSet<>();
    List<ExternalGroup> open = new ArrayList<>(findUserGroups(userName, userDn, groupFilter, forceRefresh, connection, strict));
    while (!open.isEmpty()) {
      ExternalGroup group = open.remove(0);
      if (all.add(group)) {
        open.addAll(group.getParents());
      }
    }
    return new ArrayList<>(all);
  }

  /**
   * The groups of this directory that the organisation maps to generic user groups: its external
   * user groups of this provider and service type.
   */
  @NotNull
  public List<? extends ExternalGroup> getAllGroups(final Connection connection, boolean strict) throws ServiceException {
    List<ExternalGroup> groups = new ArrayList<>();
    try {
      GenericUserGroup search = new GenericUserGroup();
      search.setTypeId(GenericUserGroupDao.TYPE_EXTERNAL);
      search.setOrgId(organizationId);
      ExtUserGroupProviderDao extGroups = new ExtUserGroupProviderDao(RequestContext.getCurrent(), null);
      // Every external generic user group of the organisation is read, and its reference id, when
      // set, is looked up as an external user group.
      for (GenericUserGroup userGroup : DaoFactory.getDao(GenericUserGroupDao.class).findByExample(search, connection)) {
        ExtUserGroup extGroup = userGroup.getReferenceId() == null ? null : extGroups.findById(userGroup.getReferenceId(), connection);
        // Keeps only records with this provider id and service type; the provider type is compared
        // as a Long, so a null provider type never equals a non-null service type.
        if (extGroup != null && Objects.equals(extGroup.getProviderId(), getProviderId())
            && Objects.equals(extGroup.getProviderType() == null ? null : extGroup.getProviderType().longValue(), getServiceType())) {
          groups.add(toUserGroup(userGroup, extGroup, connection));
        }
      }
    } catch (SQLException | ServiceException e) {
      // Outside strict mode the error is logged and the groups gathered before it are returned.
      if (strict) {
        throw new ServiceException("Error while reading the groups of directory service " + this, e);
      }
      Logger.error(e);
    }
    return groups;
  }

  /** The key telling directory services apart: service type and provider id. */
  @Override
  @NotNull
  public String getServiceKey() {
    // Example: service type 2 and provider 7 give 2:7.
    return getServiceType() + ":" + getProviderId();
  }

  /** The id of the provider (directory, identity provider) the service reads. */
  protected abstract Long getProviderId();

  /** The type of the service, as kept with its external user groups. */
  protected abstract Long getServiceType();

  /** The group of this service for the generic user group and its external user group (which may be null). */
  protected abstract ExternalGroup toUserGroup(GenericUserGroup userGroup, ExtUserGroup extGroup, Connection connection);

  /**
   * Whether the user is a member of one of the groups whose IP ranges admit the address; errors
   * count as not a member unless {@code strict}.
   */
  public abstract boolean isUserInGroups(String userName, String dn, Set<ExternalGroup> directoryGroups, InetAddress address,
      List<UserGroupIpRange> ipRanges, Connection connection, boolean strict) throws ServiceException;

  /**
   * Services are enabled unless a subclass says otherwise, and matches depends on this.
   */
  public boolean isEnabled() {
    return true;
  }

  @Override
  public String toString() {
    return getName();
  }
}

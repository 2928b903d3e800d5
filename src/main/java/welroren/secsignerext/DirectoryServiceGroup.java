/*
 * Holds one group of a directory service: its external id, name, generic user group id and group
 * type, plus parent and child links that the service uses to expand a user's groups. User lists
 * and membership answers are kept for 30 minutes in the caches of the group's service, while
 * subclasses supply the actual fetchUsers and checkMembership. Groups compare by generic user
 * group id, or by external id when that id is absent, and isIpAllowed applies the IP ranges
 * recorded for the group's external id.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.text.ParseException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import welroren.workflow.bo.UserGroupIpRange;

/**
 * Base class for groups of a directory service, with cached user and membership lookups.
 *
 */
public abstract class DirectoryServiceGroup implements ExternalGroup {

  protected DirectoryServiceApi directoryService;

  /**
   * Protected so that subclasses can fill it in later, as resolving a missing id does.
   */
  protected String externalId;

  private String name;

  private Long numericId;

  private Long groupType;

  /**
   * Filled by addChild on the parent; getParents and getChildren return these sets themselves, not
   * copies.
   */
  private Set<ExternalGroup> parents;

  private Set<ExternalGroup> children;

  protected DirectoryServiceGroup(DirectoryServiceApi directoryService, String externalId, String name, Long numericId, Long groupType) {
    this.directoryService = directoryService;
    this.externalId = externalId;
    this.name = name;
    this.numericId = numericId;
    this.groupType = groupType;
    parents = new HashSet<>();
    children = new HashSet<>();
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public DirectoryServiceApi getDirectoryService() {
    return directoryService;
  }

  @Override
  public String getExternalId() {
    return externalId;
  }

  @Override
  public Optional<Long> getGenericUserGroupId() {
    return Optional.ofNullable(numericId);
  }

  @Override
  public boolean isSecurityGroup() {
    // True only for group type 2; a null type never counts as a security group.
    if (groupType != null)
      return groupType == 2;
    return false;
  }

  @Override
  public List<? extends DirectoryUser> getUsers(Connection connection) throws ServiceException {
    // Example key: service main and group Sales give DirectoryServiceGroup::getUsers=main.Sales. A
    // fetch error propagates and nothing is cached.
    String key = "DirectoryServiceGroup::getUsers=" + getDirectoryService().getName() + "." + getName();
    Cache<String, CachedUserList> cache = this.getDirectoryService().getUsersCache();
    Optional<CachedUserList> cachedUsers = cache.find(key);
    if (cachedUsers.isPresent()) {
      return cachedUsers.get();
    }
    List<? extends DirectoryUser> users = this.fetchUsers(connection);
    Logger.debug("DirectoryServiceGroup " + this + " has the following DirectoryServiceUsers: " + users);
    cache.put(key, CachedUserList.of(users), TimeUnit.MINUTES.toMillis(/* ttl */30));
    return users;
  }

  /**
   * Loads the users of this group from the directory.
   */
  protected abstract List<? extends DirectoryUser> fetchUsers(final Connection connection) throws ServiceException;

  /**
   * Indicates whether the user with the given name and DN is member of the group.
   */
  protected abstract boolean checkMembership(String userName, String dn, final Connection connection) throws ServiceException, ParseException;

  /**
   * Never throws. Errors count as "not a member" without caching, so the next call asks again. A
   * null user name returns false without caching.
   */
  @Override
  public boolean isMember(String userName, String dn, final Connection connection) {
    // check for null parameter
    if (null == userName) {
      Logger.debug("Cannot check if the user is member of '" + this + "' since the supplied user name is null. The DN is '" + dn
          + "'. Regarding the user as not member.");
      return false;
    }
    // The key adds the user name, so each pair of user and group has its own cached answer.
    String key = "DirectoryServiceGroup::isMember=" + getDirectoryService().getName() + "." + getName() + "." + userName;
    Cache<String, Boolean> cache = this.getDirectoryService().getMembershipCache();
    if (cache.containsKey(key)) {
      return cache.get(key).booleanValue();
    }
    boolean isMember = false;
    try {
      isMember = this.checkMembership(userName, dn, connection);
      Logger.debug("User '" + userName + "' with DN='" + dn + "' is " + (isMember ? "" : "not ") + "a member of " + this);
    } catch (Exception e) {
      Logger.error(
          "Error while checking for group membership for user '" + userName + "' with DN='" + dn + "'. Reason: " + e.getLocalizedMessage());
      return false;
    }
    cache.put(key, Boolean.valueOf(isMember), TimeUnit.MINUTES.toMillis(/* ttl */30));
    return isMember;
  }

  @Override
  public void addChild(ExternalGroup childGroup) {
    children.add(childGroup);
    // Only DirectoryServiceGroup children get the back link; other group types appear only in this
    // group's children.
    if (childGroup instanceof DirectoryServiceGroup) {
      ((DirectoryServiceGroup) childGroup).parents.add(this);
    }
  }

  @Override
  public Set<ExternalGroup> getParents() {
    return parents;
  }

  @Override
  public Set<ExternalGroup> getChildren() {
    return children;
  }

  /**
   * Identity rests on numericId; groups without a numeric id are compared by their external id.
   */
  @Override
  public int hashCode() {
    return numericId != null ? Objects.hash(numericId) : Objects.hash(externalId);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof DirectoryServiceGroup))
      return false;
    DirectoryServiceGroup other = (DirectoryServiceGroup) obj;
    // Both numeric ids must be equal; only when both are null are the external ids compared, which
    // agrees with hashCode.
    return Objects.equals(numericId, other.numericId) && (numericId != null || Objects.equals(externalId, other.externalId));
  }

  @Override
  public boolean isIpAllowed(InetAddress ipAddress, List<UserGroupIpRange> ipRanges) {
    // No address, no ranges, or no ranges for this group all mean the group is unrestricted.
    if (ipAddress == null) {
      return true;
    }
    if (CollectionUtil.isEmpty(ipRanges)) {
      // no ip range restrictions set.
      return true;
    }

    // A range belongs to this group when its user group id, as text, equals this group's external
    // id.
    Set<UserGroupIpRange> foundIpRanges = ipRanges.stream().filter(range -> range.getUserGroupId().toString().equals(getExternalId()))
        .collect(Collectors.toSet());

    if (foundIpRanges.isEmpty()) {
      // no ip range restrictions set for this user group.
      return true;
    }
    boolean isAllowed = false;
    // The address is allowed as soon as one parseable range matches; unparseable ranges are
    // skipped, and no match gives false.
    for (UserGroupIpRange nextRange : foundIpRanges) {
      SubnetFilter subnetFilter = SubnetFilter.parse(nextRange.getIpRange());
      if (subnetFilter != null) {
        isAllowed = subnetFilter.matches(ipAddress);
      }
      if (isAllowed) {
        // user IP address is allowed
        return isAllowed;
      }
    }
    return isAllowed;
  }

}

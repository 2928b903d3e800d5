package welroren.secsignerext;

import java.sql.Connection;
import java.text.ParseException;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An external directory service (LDAP, Azure AD) of an organisation, with its caches of group
 * members and memberships.
 */
public interface DirectoryServiceApi extends Cloneable {

  String getName();

  /** The id of the organisation the service belongs to. */
  Long getOrgId();

  @NotNull
  Cache<String, CachedUserList> getUsersCache();

  @NotNull
  Cache<String, Boolean> getMembershipCache();

  /** Builds a cache key from the id, the service name and the parts. */
  String buildKey(String id, Object... parts);

  void setOrganization(ServerConfig organization);

  void setSettings(EmailNotificationListener settings);

  DirectoryType getType();

  /** The key telling services of one type apart. */
  String getServiceKey();

  /** Whether the group belongs to this service: same type and service key, while the service is enabled. */
  boolean matches(ExternalGroup group);

  DirectoryServiceApi getServiceByName(String name);

  DirectoryServiceApi getServiceByDn(String dn);

  String getDnForObjectSid(String objectSid) throws ServiceException;

  String getObjectSidForDn(String dn) throws ServiceException;

  Collection<String> getGroupMembers(String filter, String groupName, int groupType) throws ServiceException, ParseException;

  /** The groups of the user with the account name (and DN, if known). */
  @NotNull
  List<? extends ExternalGroup> getUserGroups(String userName, String userDn, Connection connection, boolean strict) throws ServiceException;

  /** The groups of the user with the id. */
  List<ExternalGroup> getUserGroupsByUserId(Long userId, Connection connection, boolean strict) throws ServiceException;

  /** The ids of the generic user groups that the user's groups are mapped to. */
  List<Long> getUserGroupIds(Long userId, Connection connection, boolean strict) throws ServiceException;

  List<? extends ExternalGroup> getAllGroupsWithName(String groupName, Connection connection, boolean strict) throws ServiceException;

  List<? extends ExternalGroup> getAllGroupsWithNamePrefix(String prefix, Connection connection, boolean strict) throws ServiceException;

  DirectoryServiceApi clone();
}

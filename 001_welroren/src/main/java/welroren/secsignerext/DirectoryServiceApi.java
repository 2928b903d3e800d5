package welroren.secsignerext;

import java.text.ParseException;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * An external directory service (LDAP, Azure AD) of an organisation, with its caches of group
 * members and memberships.
 */
public interface DirectoryServiceApi extends Cloneable {

  String getName();

  /** The id of the organisation the service belongs to. */
  Long getServiceId();

  @NotNull
  Cache<String, CachedUserList> getUsersCache();

  @NotNull
  Cache<String, Boolean> getMembershipCache();

  /** Builds a cache key from the id, the service name and the parts. */
  String buildKey(String id, Object... parts);

  void setOrganization(ServerConfig organization);

  DirectoryServiceApi getServiceByName(String name);

  DirectoryServiceApi getServiceByDn(String dn);

  String getDnForObjectSid(String objectSid) throws ServiceException;

  String getObjectSidForDn(String dn) throws ServiceException;

  Collection<String> getGroupMembers(String filter, String groupName, int groupType) throws ServiceException, ParseException;

  DirectoryServiceApi clone();
}

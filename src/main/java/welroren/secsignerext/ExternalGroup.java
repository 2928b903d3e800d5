package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import welroren.workflow.bo.UserGroupIpRange;

/**
 * A user group of an external directory service (LDAP, Azure AD), mapped to a generic user group
 * of the server by its numeric id.
 */
public interface ExternalGroup {

  String getName();

  DirectoryServiceApi getDirectoryService();

  /** The id of the group in the directory; may be null. */
  String getExternalId();

  /** The id of the generic user group this group is mapped to, if any. */
  Optional<Long> getGenericUserGroupId();

  boolean isSecurityGroup();

  List<? extends DirectoryUser> getUsers(Connection connection) throws ServiceException;

  boolean isMember(String userName, String dn, Connection connection);

  void addChild(ExternalGroup childGroup);

  Set<ExternalGroup> getParents();

  Set<ExternalGroup> getChildren();

  /** Whether a member may log in from the given address under the given ranges of the groups. */
  boolean isIpAllowed(InetAddress ipAddress, List<UserGroupIpRange> ipRanges);

  /** Creates (or finds) the generic user group of this group and returns its id. */
  Long createGenericUserGroup(Connection connection) throws ServiceException;

  /** The id of the mapped generic user group, created first when the group has none yet. */
  default Long getGenericUserGroupId(Connection connection) throws ServiceException {
    Optional<Long> id = getGenericUserGroupId();
    return id.isPresent() ? id.get() : createGenericUserGroup(connection);
  }
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import welroren.user.bo.UserGroup;
import welroren.user.bo.UserRole;

/**
 * Data access for UserGroup rows; all behaviour comes from AbstractDao.
 */
public class UserGroupDao extends AbstractDao<UserGroup> {

	public UserGroupDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected UserGroup newEntity() {
		return new UserGroup();
	}

	/** @return the org's group of that name, or null if it has none */
	public UserGroup getByName(String name, Long orgId, Connection con) throws SQLException, ServiceException {
		UserGroup pattern = new UserGroup();
		pattern.setName(name);
		pattern.setOrgId(orgId);
		return singleOrDefault(findByExample(pattern, con), name, orgId, () -> null);
	}

	/** @return the groups of the org */
	public List<UserGroup> listByOrgId(Connection con, Long orgId) throws SQLException {
		UserGroup pattern = new UserGroup();
		pattern.setOrgId(orgId);
		return findByExample(pattern, con);
	}

	/**
	 * @return the org's group of that name; if it has none and {@code create} is set, the group is
	 *         inserted first
	 */
	public UserGroup getOrCreate(String name, Long orgId, Connection con, boolean create) throws SQLException, ServiceException, ValidationException {
		UserGroup group = getByName(name, orgId, con);
		if (group == null && create) {
			group = new UserGroup();
			group.setName(name);
			group.setOrgId(orgId);
			insert(group, con);
		}
		return group;
	}

	/** @return the id of the tenant's tenant admin group, or null if it has none */
	public Long getTenantAdminGroupId(Long tenantId, Connection con) throws SQLException, ServiceException {
		UserGroup group = getByName(DefaultUserGroupName.GROUP_TENANT_ADMIN.getGroupName(), tenantId, con);
		return group == null ? null : group.getId();
	}

	/**
	 * @param otherOrgs whether groups of other orgs count too
	 * @return the names of the user's groups in the org
	 */
	public String[] getGroupNames(Long userIdId, Long orgId, boolean otherOrgs, Connection con) throws SQLException, ServiceException {
		UserRole member = new UserRole();
		member.setUserIdId(userIdId);
		List<String> names = new ArrayList<>();
		for (UserRole role : new UserGroupMemberDao(requestContext, null).findByExample(member, con)) {
			UserGroup group = findById(role.getUserGroupId(), con);
			if (group != null && (otherOrgs || orgId == null || orgId.equals(group.getOrgId()))) {
				names.add(group.getName());
			}
		}
		return names.toArray(new String[0]);
	}

	/**
	 * @param sortByName whether the groups come ordered by name
	 * @param unique whether a group the user is listed in several times comes once
	 * @return the groups of all orgs that the user is a member of
	 */
	public List<UserGroup> findGroups(Long userIdId, boolean sortByName, boolean unique, Connection con) throws SQLException, ServiceException {
		UserRole member = new UserRole();
		member.setUserIdId(userIdId);
		List<UserGroup> groups = new ArrayList<>();
		for (UserRole role : new UserGroupMemberDao(requestContext, null).findByExample(member, con)) {
			UserGroup group = findById(role.getUserGroupId(), con);
			if (group != null && !(unique && groups.stream().anyMatch(g -> g.getId().equals(group.getId())))) {
				groups.add(group);
			}
		}
		if (sortByName) {
			groups.sort(java.util.Comparator.comparing(UserGroup::getName, String.CASE_INSENSITIVE_ORDER));
		}
		return groups;
	}

	/** @return the id of the org's user group of that name, or null if there is none */
	public Long findGroupId(String name, Long orgId, Connection con) throws SQLException, ServiceException {
		UserGroup group = getByName(name, orgId, con);
		return group != null ? group.getId() : null;
	}

	/** @return the ids of the groups of all orgs that the user is a member of */
	public Set<Long> getGroupIdsOfUser(Long userIdId, Connection con) throws SQLException, ServiceException {
		Set<Long> ids = new HashSet<>();
		for (UserGroup group : findGroups(userIdId, false, true, con)) {
			ids.add(group.getId());
		}
		return ids;
	}

	/** @return the user ids of the group's members */
	public Long[] getMemberUserIdIds(Long userGroupId, Connection con) throws SQLException {
		return new UserGroupMemberDao(requestContext, null).findMemberIds(userGroupId, con).toArray(new Long[0]);
	}

	/** @return whether the user is a member of the user group */
	public boolean hasUserStepAccess(Long userIdId, Long userGroupId, Connection con) throws SQLException {
		UserRole member = new UserRole();
		member.setUserIdId(userIdId);
		member.setUserGroupId(userGroupId);
		return !new UserGroupMemberDao(requestContext, null).findByExample(member, con).isEmpty();
	}
}

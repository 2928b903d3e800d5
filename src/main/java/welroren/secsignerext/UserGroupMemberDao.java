package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;

/**
 * Data access for UserRole rows; all behaviour comes from AbstractDao.
 */
public class UserGroupMemberDao extends AbstractDao<UserRole> {

	public UserGroupMemberDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected UserRole newEntity() {
		return new UserRole();
	}

	/**
	 * Makes the user a member of the group of the org.
	 *
	 * @return a response with status 0
	 */
	public ReportResponse addMember(Long userIdId, Long userGroupId, Long orgId, Connection con) throws SQLException, ServiceException, ValidationException {
		UserRole role = new UserRole();
		role.setUserIdId(userIdId);
		role.setUserGroupId(userGroupId);
		insert(role, con);
		Logger.debug("Added user " + userIdId + " to user group " + userGroupId + " of org " + orgId);
		return new ReportResponse();
	}

	/** Makes the user a member of the SysAdmin group of the user's org. */
	public void addToSysAdminGroup(Long userIdId, Connection con) throws SQLException, ServiceException, ValidationException {
		UserId user = DaoFactory.getDao(UserIdDao.class).findById(userIdId, con);
		if (user == null) {
			throw new ServiceException("No user with id " + userIdId);
		}
		UserGroup group = DaoFactory.getDao(UserGroupDao.class).getByName("SysAdmin", user.getOrgId(), con);
		if (group == null) {
			throw new ServiceException("The org " + user.getOrgId() + " has no SysAdmin group");
		}
		addMember(userIdId, group.getId(), user.getOrgId(), con);
	}

	/**
	 * Makes the user a member of exactly the named groups of the org; names without a group are
	 * skipped.
	 */
	public void assignGroups(Connection con, UserGroupAssignment assignment) throws SQLException, ServiceException, ValidationException {
		UserGroupDao groups = new UserGroupDao(requestContext, null);
		UserGroup orgFilter = new UserGroup();
		orgFilter.setOrgId(assignment.getOrgId());
		for (UserGroup orgGroup : groups.findByExample(orgFilter, con)) {
			UserRole member = new UserRole();
			member.setUserIdId(assignment.getUserIdId());
			member.setUserGroupId(orgGroup.getId());
			delete(member, con);
		}
		for (String name : assignment.getGroupNames()) {
			UserGroup filter = new UserGroup();
			filter.setName(name);
			filter.setOrgId(assignment.getOrgId());
			List<UserGroup> found = groups.findByExample(filter, con);
			if (!found.isEmpty()) {
				UserRole role = new UserRole();
				role.setUserIdId(assignment.getUserIdId());
				role.setUserGroupId(found.get(0).getId());
				insert(role, con);
			}
		}
	}

	/**
	 * Adds the user to the named groups of the org (the user's own org if the assignment names
	 * none), keeping the memberships it has.
	 *
	 * @return status 0, or status 1 naming the first group the org does not have; no group is
	 *         added then
	 */
	public ReportResponse addToGroups(Connection con, UserGroupAssignment assignment) throws SQLException, ServiceException, ValidationException {
		Long orgId = assignment.getOrgId();
		if (orgId == null) {
			orgId = new UserIdDao(requestContext, dbSessionConfig).findById(assignment.getUserIdId(), con).getOrgId();
		}
		UserGroupDao groups = new UserGroupDao(requestContext, dbSessionConfig);
		List<UserGroup> found = new java.util.ArrayList<>();
		for (String name : assignment.getGroupNames()) {
			UserGroup group = groups.getByName(name, orgId, con);
			if (group == null) {
				return new ReportResponse(1, "The org " + orgId + " has no user group '" + name + "'");
			}
			found.add(group);
		}
		for (UserGroup group : found) {
			addMember(assignment.getUserIdId(), group.getId(), orgId, con);
		}
		return new ReportResponse();
	}

	/** @return the user ID ids of the group's members */
	public List<Long> findMemberIds(Long userGroupId, Connection con) throws SQLException {
		UserRole filter = new UserRole();
		filter.setUserGroupId(userGroupId);
		return findByExample(filter, con).stream().map(UserRole::getUserIdId).collect(java.util.stream.Collectors.toList());
	}
}

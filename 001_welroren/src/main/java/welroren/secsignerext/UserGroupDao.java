package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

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
}

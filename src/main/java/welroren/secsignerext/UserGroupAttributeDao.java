/*
 * Looks up the attributes of one name across every group a user belongs to, in two queries: the
 * user's memberships through UserGroupMemberDao, then one attribute query limited to those group
 * ids.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserGroupAttribute;
import welroren.user.bo.UserRole;

/**
 * Data access for UserGroupAttribute rows: the attributes of user groups.
 */
public class UserGroupAttributeDao extends AbstractDao<UserGroupAttribute> {

	public UserGroupAttributeDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected UserGroupAttribute newEntity() {
		return new UserGroupAttribute();
	}

	/** @return the attributes of the name of the groups the user is a member of */
	public List<UserGroupAttribute> findAttributes(@NotNull Long userIdId, @NotNull String name, @NotNull Connection con) throws SQLException {
		UserRole member = new UserRole();
		member.setUserIdId(userIdId);
		List<Long> groupIds = new ArrayList<>();
		// Memberships are matched by user id alone, so groups of every org count.
		for (UserRole role : new UserGroupMemberDao(requestContext, dbSessionConfig).findByExample(member, con)) {
			groupIds.add(role.getUserGroupId());
		}
		// A user in no group gets an empty list, and no attribute query runs with an empty id
		// list.
		if (groupIds.isEmpty()) {
			return new ArrayList<>();
		}
		UserGroupAttribute filter = new UserGroupAttribute();
		filter.setName(name);
		try {
			// A ValidationException here is rethrown as SQLException, the method's only checked
			// exception.
			filter.addCondition("userGroupID", Entity.IN, groupIds);
		} catch (ValidationException e) {
			throw new SQLException(e.getMessage(), e);
		}
		return findByExample(filter, con);
	}
}

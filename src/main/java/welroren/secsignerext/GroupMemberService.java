package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.UsrGrpExtGrpMap;

/**
 * Data access for UsrGrpExtGrpMap rows; all behaviour comes from AbstractDao.
 */
public class GroupMemberService extends AbstractDao<UsrGrpExtGrpMap> {

	public GroupMemberService(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected UsrGrpExtGrpMap newEntity() {
		return new UsrGrpExtGrpMap();
	}

	/** @return the mappings of user groups to the external group with this id */
	@NotNull
	public List<UsrGrpExtGrpMap> findByGroupId(@NotNull Long extUserGroupId, @NotNull Connection con) throws SQLException {
		UsrGrpExtGrpMap filter = new UsrGrpExtGrpMap();
		filter.setExtUserGroupId(extUserGroupId);
		return findByExample(filter, con);
	}

	/** @return the mappings of external groups to the user group with this id */
	@NotNull
	public List<UsrGrpExtGrpMap> getMappingsByUserGroup(@NotNull Long userGroupId, @NotNull Connection con) throws SQLException {
		UsrGrpExtGrpMap filter = new UsrGrpExtGrpMap();
		filter.setUserGroupId(userGroupId);
		return findByExample(filter, con);
	}

	/** Maps the external group to the user group. */
	public void addMapping(@NotNull Long userGroupId, @NotNull Long extUserGroupId, @NotNull Connection con) throws SQLException, ServiceException, ValidationException {
		UsrGrpExtGrpMap map = new UsrGrpExtGrpMap();
		map.setUserGroupId(userGroupId);
		map.setExtUserGroupId(extUserGroupId);
		insert(map, con);
	}

	/** Removes the mapping of the external group to the user group. */
	public void removeMapping(@NotNull Long extUserGroupId, @NotNull Long userGroupId, @NotNull Connection con) throws SQLException, ServiceException {
		UsrGrpExtGrpMap filter = new UsrGrpExtGrpMap();
		filter.setUserGroupId(userGroupId);
		filter.setExtUserGroupId(extUserGroupId);
		delete(filter, con);
	}
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.ExtUserTGroup;
import welroren.mobile.bo.UsrTyGrpExtGrpMap;

/**
 * Data access for UsrTyGrpExtGrpMap rows: which external user type groups give a tenant's users
 * which user type.
 */
public class UserTypeMappingDao extends AbstractDao<UsrTyGrpExtGrpMap> {

	public UserTypeMappingDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected UsrTyGrpExtGrpMap newEntity() {
		return new UsrTyGrpExtGrpMap();
	}

	/** @return the mappings of external groups to the user type */
	public List<UsrTyGrpExtGrpMap> getMappingsByUserType(Long userTypeId, Connection con) throws SQLException {
		UsrTyGrpExtGrpMap filter = new UsrTyGrpExtGrpMap();
		filter.setUserTypeId(userTypeId);
		return findByExample(filter, con);
	}

	/** @return the mappings of the external user type group to user types */
	public List<UsrTyGrpExtGrpMap> getMappingsByExtGroup(Long extUserTypeGroupId, Connection con) throws SQLException {
		UsrTyGrpExtGrpMap filter = new UsrTyGrpExtGrpMap();
		filter.setExtUserTypeGroupId(extUserTypeGroupId);
		return findByExample(filter, con);
	}

	/** Maps the external user type group to the user type. */
	public void addMapping(Long userTypeId, Long extUserTypeGroupId, Connection con) throws SQLException, ServiceException, ValidationException {
		UsrTyGrpExtGrpMap map = new UsrTyGrpExtGrpMap();
		map.setUserTypeId(userTypeId);
		map.setExtUserTypeGroupId(extUserTypeGroupId);
		insert(map, con);
	}

	/** Removes the mappings of the user type to external user type groups of the provider type. */
	public void removeMapping(Long userTypeId, Integer providerType, Connection con) throws SQLException, ServiceException {
		ExternalUserTypeService groups = new ExternalUserTypeService(requestContext, dbSessionConfig);
		for (UsrTyGrpExtGrpMap map : getMappingsByUserType(userTypeId, con)) {
			ExtUserTGroup group = map.getExtUserTypeGroupId() == null ? null : groups.findById(map.getExtUserTypeGroupId(), con);
			if (group != null && providerType.equals(group.getProviderType())) {
				delete(map, con);
			}
		}
	}
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.OidcAutoGroup;

/**
 * Data access for OidcAutoGroup rows: the groups that OIDC logins are assigned to automatically.
 */
public class AutoGroupMapper extends AbstractDao<OidcAutoGroup> {

	public AutoGroupMapper(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected OidcAutoGroup newEntity() {
		return new OidcAutoGroup();
	}

	/** @return the generic groups that logins through the OIDC identity provider of the org join */
	public List<OidcAutoGroup> getAutoGroups(Long oidcIdentityProvId, Long orgId, Connection con) throws SQLException {
		OidcAutoGroup filter = new OidcAutoGroup();
		filter.setOidcIdentityProvId(oidcIdentityProvId);
		filter.setOrgId(orgId);
		return findByExample(filter, con);
	}

	/** Replaces the generic groups that logins through the OIDC identity provider of the org join. */
	public void saveAutoGroups(Long[] genericUserGroupIds, Long oidcIdentityProvId, Long orgId, Connection con) throws SQLException, ServiceException, ValidationException {
		OidcAutoGroup filter = new OidcAutoGroup();
		filter.setOidcIdentityProvId(oidcIdentityProvId);
		filter.setOrgId(orgId);
		delete(filter, con);
		for (Long groupId : genericUserGroupIds) {
			OidcAutoGroup group = new OidcAutoGroup();
			group.setOidcIdentityProvId(oidcIdentityProvId);
			group.setOrgId(orgId);
			group.setGenericUserGroupId(groupId);
			insert(group, con);
		}
	}
}

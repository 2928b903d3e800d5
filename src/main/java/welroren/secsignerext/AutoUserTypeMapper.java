package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.OidcAutoType;

/**
 * Data access for OidcAutoType rows: the user types that OIDC logins are given automatically.
 */
public class AutoUserTypeMapper extends AbstractDao<OidcAutoType> {

	public AutoUserTypeMapper(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected OidcAutoType newEntity() {
		return new OidcAutoType();
	}

	/** @return the user types that logins through the OIDC identity provider of the org are given */
	public List<OidcAutoType> getAutoTypes(Long oidcIdentityProvId, Long orgId, Connection con) throws SQLException {
		OidcAutoType filter = new OidcAutoType();
		filter.setOidcIdentityProvId(oidcIdentityProvId);
		filter.setOrgId(orgId);
		return findByExample(filter, con);
	}

	/** Replaces the user types that logins through the OIDC identity provider of the org are given. */
	public void saveAutoTypes(Long[] userTypeIds, Long oidcIdentityProvId, Long orgId, Connection con) throws SQLException, ServiceException, ValidationException {
		OidcAutoType filter = new OidcAutoType();
		filter.setOidcIdentityProvId(oidcIdentityProvId);
		filter.setOrgId(orgId);
		delete(filter, con);
		for (Long userTypeId : userTypeIds) {
			OidcAutoType type = new OidcAutoType();
			type.setOidcIdentityProvId(oidcIdentityProvId);
			type.setOrgId(orgId);
			type.setUserTypeId(userTypeId);
			insert(type, con);
		}
	}
}

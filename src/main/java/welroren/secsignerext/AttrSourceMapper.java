package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.OidcAttrSource;

/**
 * Data access for OidcAttrSource rows: the LDAP directories that logins through an OIDC identity
 * provider read further user attributes from.
 */
public class AttrSourceMapper extends AbstractDao<OidcAttrSource> {

	public AttrSourceMapper(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected OidcAttrSource newEntity() {
		return new OidcAttrSource();
	}

	/** @return the attribute sources of the OIDC identity provider of the org */
	public List<OidcAttrSource> getAttrSources(Long oidcIdentityProvId, Long orgId, Connection con) throws SQLException {
		OidcAttrSource filter = new OidcAttrSource();
		filter.setOidcIdentityProvId(oidcIdentityProvId);
		filter.setOrgId(orgId);
		return findByExample(filter, con);
	}

	/** Replaces the attribute sources (LDAP directory ids) of the OIDC identity provider of the org. */
	public void saveAttrSources(Long[] ldapDirIds, Long oidcIdentityProvId, Long orgId, Connection con) throws SQLException, ServiceException, ValidationException {
		OidcAttrSource filter = new OidcAttrSource();
		filter.setOidcIdentityProvId(oidcIdentityProvId);
		filter.setOrgId(orgId);
		delete(filter, con);
		for (Long ldapDirId : ldapDirIds) {
			OidcAttrSource source = new OidcAttrSource();
			source.setOidcIdentityProvId(oidcIdentityProvId);
			source.setOrgId(orgId);
			source.setLdapDirId(ldapDirId);
			insert(source, con);
		}
	}
}

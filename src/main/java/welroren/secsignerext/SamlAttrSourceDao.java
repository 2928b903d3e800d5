package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.SamlAttrSource;

/**
 * Data access for SamlAttrSource rows: the LDAP directories that logins through a SAML identity
 * provider read further user details from.
 */
public class SamlAttrSourceDao extends AbstractDao<SamlAttrSource> {

	public SamlAttrSourceDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected SamlAttrSource newEntity() {
		return new SamlAttrSource();
	}

	/** @return the directories of the SAML identity provider of the org */
	public List<SamlAttrSource> findSources(Long samlIdentityProvId, Long orgId, Connection con) throws SQLException {
		SamlAttrSource filter = new SamlAttrSource();
		filter.setSamlIdentityProvId(samlIdentityProvId);
		filter.setOrgId(orgId);
		return findByExample(filter, con);
	}
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.SamlAutoGroup;

/**
 * Data access for SamlAutoGroup rows: the groups that SAML logins are assigned to automatically.
 */
public class SamlAutoGroupDao extends AbstractDao<SamlAutoGroup> {

	public SamlAutoGroupDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected SamlAutoGroup newEntity() {
		return new SamlAutoGroup();
	}

	/** @return the generic groups that new users of the SAML identity provider of the org join */
	public List<SamlAutoGroup> findAutoGroups(Long samlIdentityProvId, Long orgId, Connection con) throws SQLException {
		SamlAutoGroup filter = new SamlAutoGroup();
		filter.setSamlIdentityProvId(samlIdentityProvId);
		filter.setOrgId(orgId);
		return findByExample(filter, con);
	}
}

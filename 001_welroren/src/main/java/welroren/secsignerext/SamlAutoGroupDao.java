package welroren.secsignerext;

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
}

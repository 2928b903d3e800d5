package welroren.secsignerext;

import welroren.mobile.bo.SamlIdentityProv;

/**
 * Data access for SamlIdentityProv rows; all behaviour comes from AbstractDao.
 */
public class SamlIdentityProvDao extends AbstractDao<SamlIdentityProv> {

	public SamlIdentityProvDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected SamlIdentityProv newEntity() {
		return new SamlIdentityProv();
	}
}

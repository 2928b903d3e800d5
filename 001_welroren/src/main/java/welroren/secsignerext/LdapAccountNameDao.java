package welroren.secsignerext;

import welroren.mobile.bo.SAMLSettings;

/**
 * Data access for SAMLSettings rows: the SAML settings of organisations.
 */
public class LdapAccountNameDao extends AbstractDao<SAMLSettings> {

	public LdapAccountNameDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected SAMLSettings newEntity() {
		return new SAMLSettings();
	}
}

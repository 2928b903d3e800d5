package welroren.secsignerext;

import welroren.mobile.bo.SamlRespAttrib;

/**
 * Data access for SamlRespAttrib rows: the attributes the server as SAML identity provider puts
 * into its responses.
 */
public class SamlAttributeDao extends AbstractDao<SamlRespAttrib> {

	public SamlAttributeDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected SamlRespAttrib newEntity() {
		return new SamlRespAttrib();
	}
}

/*
 * Binds the generic AbstractDao to SamlServiceProv rows: the class adds nothing but the factory
 * that hands the base class a new empty entity.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SamlServiceProv;

/**
 * Data access for SAML service providers of the organisations.
 */
public class SamlServiceProviderConfigDto extends AbstractDao<SamlServiceProv> {

	public SamlServiceProviderConfigDto(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@NotNull
	@Override
	protected SamlServiceProv newEntity() {
		return new SamlServiceProv();
	}
}

package welroren.secsignerext;

import welroren.bo.TenantConfig;

/**
 * Data access for TenantConfig rows. Reached only through {@link RepositoryRegistry}: the tenant
 * config service keeps DaoFactory from handing it out directly.
 */
public class TenantConfigRepository extends AbstractDao<TenantConfig> {

	public TenantConfigRepository(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected TenantConfig newEntity() {
		return new TenantConfig();
	}
}

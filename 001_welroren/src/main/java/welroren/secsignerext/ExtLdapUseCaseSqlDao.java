package welroren.secsignerext;

import welroren.mobile.bo.ExtLdapUseCase;

/**
 * Data access for ExtLdapUseCase rows; all behaviour comes from AbstractDao.
 */
public class ExtLdapUseCaseSqlDao extends AbstractDao<ExtLdapUseCase> {

	public ExtLdapUseCaseSqlDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ExtLdapUseCase newEntity() {
		return new ExtLdapUseCase();
	}
}

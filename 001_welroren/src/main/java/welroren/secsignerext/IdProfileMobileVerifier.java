package welroren.secsignerext;

import welroren.user.bo.DuplCheckConf;

/**
 * Data access for the orgs' duplicate check configurations (DuplCheckConf rows).
 */
public class IdProfileMobileVerifier extends AbstractDao<DuplCheckConf> {

	public IdProfileMobileVerifier(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected DuplCheckConf newEntity() {
		return new DuplCheckConf();
	}
}

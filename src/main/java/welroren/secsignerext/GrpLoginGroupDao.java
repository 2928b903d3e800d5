package welroren.secsignerext;

import welroren.mobile.bo.GrpLoginGroup;

/**
 * Data access for GrpLoginGroup rows; all behaviour comes from AbstractDao.
 */
public class GrpLoginGroupDao extends AbstractDao<GrpLoginGroup> {

	public GrpLoginGroupDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected GrpLoginGroup newEntity() {
		return new GrpLoginGroup();
	}
}

package welroren.secsignerext;

import welroren.mobile.portal.bo.SharedAccessState;

/**
 * Data access for SharedAccessState rows; all behaviour comes from AbstractDao.
 */
public class SharedAccessStateDao extends AbstractDao<SharedAccessState> {

	public SharedAccessStateDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected SharedAccessState newEntity() {
		return new SharedAccessState();
	}
}

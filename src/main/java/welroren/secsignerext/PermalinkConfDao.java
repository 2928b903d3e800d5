package welroren.secsignerext;

import welroren.workflow.bo.PermalinkConf;

/**
 * Data access for PermalinkConf rows; all behaviour comes from AbstractDao.
 */
public class PermalinkConfDao extends AbstractDao<PermalinkConf> {

	public PermalinkConfDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected PermalinkConf newEntity() {
		return new PermalinkConf();
	}
}

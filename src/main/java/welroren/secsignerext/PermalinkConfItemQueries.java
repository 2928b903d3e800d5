package welroren.secsignerext;

import welroren.workflow.bo.PermalinkConfItem;

/**
 * Data access for PermalinkConfItem rows; all behaviour comes from AbstractDao.
 */
public class PermalinkConfItemQueries extends AbstractDao<PermalinkConfItem> {

	public PermalinkConfItemQueries(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected PermalinkConfItem newEntity() {
		return new PermalinkConfItem();
	}
}

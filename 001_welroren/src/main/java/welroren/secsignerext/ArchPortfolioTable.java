package welroren.secsignerext;

import welroren.archive.bo.ArchPortfolio;

/**
 * Data access for ArchPortfolio rows; all behaviour comes from AbstractDao.
 */
public class ArchPortfolioTable extends AbstractDao<ArchPortfolio> {

	public ArchPortfolioTable(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ArchPortfolio newEntity() {
		return new ArchPortfolio();
	}
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.archive.bo.ArchPortfolio;

/**
 * Data access for ArchPortfolio rows.
 */
public class ArchPortfolioTable extends AbstractDao<ArchPortfolio> {

	public ArchPortfolioTable(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ArchPortfolio newEntity() {
		return new ArchPortfolio();
	}

	/** @return the organisation's archive of the workflow portfolio, or null if it has none */
	public ArchPortfolio find(Long workflPortfolioId, Long orgId, Connection con) throws SQLException {
		ArchPortfolio filter = new ArchPortfolio();
		filter.setWorkflPortfolioId(workflPortfolioId);
		filter.setOrgId(orgId);
		List<ArchPortfolio> found = findByExample(filter, con);
		return found.isEmpty() ? null : found.get(0);
	}
}

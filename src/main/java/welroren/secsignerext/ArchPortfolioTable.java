package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.archive.bo.ArchDocument;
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

	/** @return the organisation's archived portfolio with the archive id, or null if it has none */
	public ArchPortfolio findArchive(Long id, Long orgId, Connection con) throws SQLException {
		ArchPortfolio filter = new ArchPortfolio();
		filter.setId(id);
		filter.setOrgId(orgId);
		List<ArchPortfolio> found = findByExample(filter, con);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Deletes the organisation's archives of the workflow portfolio together with their archive
	 * documents (linked by archPortfolioId).
	 * @return the number of deleted archive portfolios
	 */
	public long deleteArchivePortfolios(Long workflPortfolioId, Long orgId, Connection con) throws ValidationException, SQLException, ServiceException {
		ArchPortfolio idColumn = new ArchPortfolio();
		idColumn.setId(Long.valueOf(1));
		ArchPortfolio filter = new ArchPortfolio();
		filter.setWorkflPortfolioId(workflPortfolioId);
		filter.setOrgId(orgId);
		filter.setSelectListPattern(idColumn);
		ArchDocument documents = new ArchDocument();
		documents.addCondition("archPortfolioId", Entity.IN, filter);
		new ArchDocumentTable(requestContext, dbSessionConfig).delete(documents, con);
		filter.setSelectListPattern(null);
		return delete(filter, con);
	}
}

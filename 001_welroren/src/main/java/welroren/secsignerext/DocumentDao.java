package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflDocument;

/**
 * Data access for WorkflDocument rows: the documents of portfolios. Without content the byte
 * columns of the read documents are left empty.
 */
public class DocumentDao extends AbstractDao<WorkflDocument> {

	public DocumentDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WorkflDocument newEntity() {
		return new WorkflDocument();
	}

	/** @return the document with this id, or null if there is none */
	@Nullable
	public WorkflDocument load(@NotNull Long id, boolean withContent, @NotNull Connection con) throws SQLException, ServiceException {
		WorkflDocument doc = findById(id, con);
		return doc == null || withContent ? doc : withoutContent(doc);
	}

	/** @return the documents of the portfolio in their order */
	@NotNull
	public List<WorkflDocument> findByPortfolio(@NotNull Long portfolioId, boolean withContent, @NotNull Connection con) throws SQLException {
		WorkflDocument filter = new WorkflDocument();
		filter.setWorkflPortfolioId(portfolioId);
		filter.setOrderBy("documentIndex, " + filter.getIdName());
		List<WorkflDocument> docs = findByExample(filter, con);
		if (!withContent) {
			docs.forEach(DocumentDao::withoutContent);
		}
		return docs;
	}

	/** @return the ids of the portfolio's documents in their order */
	@NotNull
	public Set<Long> loadDocumentIds(@NotNull Long portfolioId, @NotNull Connection con) throws SQLException {
		Set<Long> ids = new LinkedHashSet<>();
		for (WorkflDocument doc : findByPortfolio(portfolioId, false, con)) {
			ids.add(doc.getId());
		}
		return ids;
	}

	/** Deletes the documents of the portfolio. @return the number of deleted rows */
	public long deleteByPortfolioId(@NotNull Long portfolioId, @NotNull Connection con) throws SQLException, ServiceException {
		WorkflDocument filter = new WorkflDocument();
		filter.setWorkflPortfolioId(portfolioId);
		return delete(filter, con);
	}

	private static WorkflDocument withoutContent(WorkflDocument doc) {
		doc.setContent(null);
		doc.setSignedContent(null);
		doc.setSignature(null);
		return doc;
	}
}

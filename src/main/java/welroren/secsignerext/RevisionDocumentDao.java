package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;

/**
 * Data access for WorkflRevsnDoc rows: the revision and verification documents of portfolio
 * documents.
 */
public class RevisionDocumentDao extends AbstractDao<WorkflRevsnDoc> {

	public RevisionDocumentDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WorkflRevsnDoc newEntity() {
		return new WorkflRevsnDoc();
	}

	/** @return the newest revision document made for the portfolio document, or null if none */
	@Nullable
	public WorkflRevsnDoc findByDocumentId(@NotNull Long workflDocumentId, @NotNull Connection con) throws SQLException {
		WorkflRevsnDoc filter = new WorkflRevsnDoc();
		filter.setWorkflDocumentId(workflDocumentId);
		filter.setOrderBy(filter.getIdName() + " DESC");
		filter.setLimit(1);
		List<WorkflRevsnDoc> found = findByExample(filter, con);
		return found.isEmpty() ? null : found.get(0);
	}

	/** @return the number of revision documents (externally signed uploads) of the portfolio */
	public long countRevisions(@NotNull Long portfolioId, @NotNull Connection con) throws SQLException {
		WorkflRevsnDoc filter = new WorkflRevsnDoc();
		filter.setPortfolioId(portfolioId);
		return count(filter, con);
	}

	/** @return the newest sealed protocol stored for the portfolio, or null if none is stored */
	@Nullable
	public UploadedFile getSealedProtocol(@NotNull WorkflPortfolio portfolio, @NotNull Connection con) throws SQLException {
		return findSealedProtocol(portfolio, null, con);
	}

	/** @return the newest sealed protocol stored for the external signer of the portfolio, or null */
	@Nullable
	public UploadedFile getSealedProtocol(@NotNull WorkflPortfolio portfolio, @NotNull WflPfStepSigner signer, @NotNull Connection con) throws SQLException {
		return findSealedProtocol(portfolio, signer.getEmailAddress(), con);
	}

	@Nullable
	private UploadedFile findSealedProtocol(@NotNull WorkflPortfolio portfolio, @Nullable String externEmailAddr, @NotNull Connection con) throws SQLException {
		WorkflRevsnDoc filter = new WorkflRevsnDoc();
		filter.setPortfolioId(portfolio.getId());
		// sets the document type ID
		filter.setPosition(DocumentKind.WORKFLOW_PROTOCOL.code);
		filter.setExternEmailAddr(externEmailAddr);
		filter.setOrderBy(filter.getIdName() + " DESC");
		filter.setLimit(1);
		List<WorkflRevsnDoc> found = findByExample(filter, con);
		return found.isEmpty() ? null : new UploadedFile(found.get(0).getContentBytes(), found.get(0).getDocumentName());
	}

	/**
	 * Stores the invalidation report of the portfolio document as its revision document.
	 *
	 * @param modifiedBy the user who invalidated the document
	 */
	public void insert(@NotNull UploadedFile report, @NotNull WorkflPfStep step, @NotNull WorkflDocument document, @NotNull WorkflPortfolio portfolio,
			@NotNull Date date, Long modifiedBy, @NotNull Connection con) throws SQLException, ServiceException {
		WorkflRevsnDoc revision = new WorkflRevsnDoc();
		revision.setWorkflDocumentId(document.getId());
		revision.setPortfolioId(portfolio.getId());
		revision.setWorkflPfStepId(step.getId());
		revision.setTransactionId(portfolio.getTransactionId());
		// sets the document type ID
		revision.setPosition(DocumentKind.INVALIDATION_REPORT.code);
		revision.setDocumentName(report.getFileName());
		revision.setDocument(report.getContent());
		revision.setDocumentSize((long) report.getContent().length);
		revision.setDateCreated(date);
		revision.setModifiedBy(modifiedBy);
		try {
			insert(revision, con);
		} catch (ValidationException e) {
			throw new ServiceException("Cannot store the invalidation report of document " + document.getId() + ": " + e.getMessage(), e);
		}
	}
}

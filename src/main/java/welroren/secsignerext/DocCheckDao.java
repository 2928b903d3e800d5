package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfDocCheck;

/**
 * Data access for WorkflPfDocCheck rows: the documents a portfolio step must check.
 */
public class DocCheckDao extends AbstractDao<WorkflPfDocCheck> {

	public DocCheckDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WorkflPfDocCheck newEntity() {
		return new WorkflPfDocCheck();
	}

	/** @return the document checks of all steps of the portfolio */
	@NotNull
	public List<WorkflPfDocCheck> findByPortfolioId(@NotNull Long portfolioId, @NotNull Connection con) throws SQLException {
		WorkflPfDocCheck filter = new WorkflPfDocCheck();
		filter.setWorkflPortfolioId(portfolioId);
		return findByExample(filter, con);
	}

	/** @return the documents the step of the portfolio has to check */
	@NotNull
	public List<CheckDocumentMapper> findCheckDocuments(@NotNull Long portfolioId, @NotNull Long stepId, @NotNull Connection con) throws SQLException, ValidationException {
		WorkflPfDocCheck filter = new WorkflPfDocCheck();
		filter.setWorkflPortfolioId(portfolioId);
		filter.setWorkflPfStepId(stepId);
		return findByExample(filter, con).stream().map(CheckDocumentMapper::new).collect(java.util.stream.Collectors.toList());
	}
}

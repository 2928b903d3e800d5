/*
 * Database-backed step data source for one portfolio step. Lists and checks run through DAOs on
 * the given connection, keyed by portfolio and step ids, while isPendingOrLocked reads the state
 * already held on the portfolio object.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.forms.bo.FormInstance;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPfUpldDoc;
import welroren.workflow.bo.WorkflPortfolio;

public class PortfolioStepData implements PortfolioStepDataSource {
	
	private WorkflPortfolio portfolio;
	private WorkflPfStep step;
	private RequestContext context;
	private Connection connection;
	
	public PortfolioStepData(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext context, Connection connection) {
		this.portfolio = portfolio;
		this.step = step;
		this.context = context;
		this.connection = connection;
	}

	@Override
	public List<FormInstance> listForms()
			throws ColumnNotFoundException, ConditionException, SQLException, ValidationException {
		// Forms are found by step id only, so forms of other steps in the same portfolio are left
		// out.
		return DaoFactory.getDao(FormInstanceDao2.class).findByStep(step.getId(), connection);
	}

	@Override
	public List<WorkflDocument> listDocuments() throws ServiceException, SQLException {
		// Documents are read per portfolio, not per step, so every step of one portfolio sees the
		// same list.
		return DaoFactory.getDao(DocumentDao.class).findByPortfolio(portfolio.getId(), true, connection);
	}

	@Override
	public boolean isReadyForFinish() throws SQLException,
			ServiceException, WorkflowException {
		// Ready when every step of the portfolio is finished.
		for (WorkflPfStep s : DaoFactory.getDao(WorkflPfStepDao.class).findByPortfolioId(portfolio.getId(), connection)) {
			// Returns at the first unfinished step; with no steps stored for the portfolio, the
			// loop is skipped and the result is true.
			if (!BooleanUtil.isTrue(s.getFinished())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public List<CheckDocumentMapper> listSigners()
			throws ColumnNotFoundException, ConditionException, SQLException, ValidationException {
		return DaoFactory.getDao(DocCheckDao.class).findCheckDocuments(portfolio.getId(), step.getId(), connection);
	}

	/**
	 * Reads the state of the portfolio object, not through this connection: pending (6) or locked
	 * (7).
	 */
	@Override
	public boolean isPendingOrLocked() throws SQLException, WorkflowException {
		// A null state counts as neither pending nor locked.
		Integer state = portfolio.getPortfolioState();
		return state != null && (state.intValue() == PortfolioState.PORTFOLIO_PENDING.getStateId()
				|| state.intValue() == PortfolioState.PORTFOLIO_LOCKED.getStateId());
	}

	@Override
	public boolean hasUploadRequests() throws SQLException {
		// Builds an example entity with only portfolio and step ids set, and treats any match as
		// an upload request.
		WorkflPfUpldDoc filter = new WorkflPfUpldDoc();
		filter.setWorkflPortfolioId(portfolio.getId());
		filter.setWorkflPfStepId(step.getId());
		return !DaoFactory.getDao(UploadDocDeleter.class).findByExample(filter, connection).isEmpty();
	}

	/** Pending until the step is processed. */
	@Override
	public boolean isEidForSigApprovalPending() throws SQLException {
		List<Long> types = DaoFactory.getDao(ActionTypeDao.class).getSigApprovalTypeIds(step.getWorkflowActionId(), connection);
		// Both must hold: the action's approval type ids include 6 or 7, and the step is not
		// marked processed. For example, types [3, 7] with processed false give true; the same
		// types with processed true give false.
		return (types.contains(6L) || types.contains(7L)) && !BooleanUtil.isTrue(step.getProcessed());
	}
}

/*
 * Empty step data source for a portfolio known only by id. It lists no forms, documents or
 * signers, reports no uploads and no pending approval, and is never ready to finish, but still
 * looks up the stored portfolio status.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import welroren.forms.bo.FormInstance;
import welroren.workflow.bo.WorkflDocument;

public class NullPortfolioStepData implements PortfolioStepDataSource {
	
	private Long portfolioId;
	private RequestContext context;
	private Connection connection;
	
	/**
	 * The connection is read only by isPendingOrLocked, for the status lookup.
	 */
	public NullPortfolioStepData(Long portfolioId, RequestContext context, Connection connection) {
		this.portfolioId = portfolioId;
		this.context = context;
		this.connection = connection;
	}

	@Override
	public List<FormInstance> listForms()
			throws ColumnNotFoundException, ConditionException, SQLException, ValidationException {
		// Returns the shared immutable empty list, so callers must not add to it.
		return Collections.emptyList();
	}

	@Override
	public List<WorkflDocument> listDocuments() throws ServiceException, SQLException {
		return Collections.emptyList();
	}

	@Override
	public boolean isReadyForFinish() throws SQLException,
			ServiceException {		
		return false;
	}

	@Override
	public List<CheckDocumentMapper> listSigners()
			throws ColumnNotFoundException, ConditionException, SQLException, ValidationException {
		return Collections.emptyList();
	}

	@Override
	public boolean isPendingOrLocked() throws SQLException, WorkflowException {
		// The status is fetched through the connection on each call; a null status counts as
		// neither pending nor locked.
		Long typeId = DaoFactory.getDao(PortfolioStateTransitioner.class).findStatus(portfolioId, connection);
		return (typeId != null && (typeId.intValue() == PortfolioState.PORTFOLIO_PENDING.getStateId() || typeId.intValue() == PortfolioState.PORTFOLIO_LOCKED.getStateId()));
	}

	@Override
	public boolean hasUploadRequests() {
		return false;
	}

	@Override
	public boolean isEidForSigApprovalPending() {
		return false;
	}
}

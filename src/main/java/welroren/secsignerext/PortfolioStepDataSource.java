package welroren.secsignerext;

import java.sql.SQLException;
import java.util.List;

import welroren.forms.bo.FormInstance;
import welroren.workflow.bo.WorkflDocument;

/**
 * PortfolioStepData answers from a real portfolio step. NullPortfolioStepData returns empty lists
 * and false, so a caller can use either without special cases.
 */
public interface PortfolioStepDataSource {
	public List<FormInstance> listForms() throws ColumnNotFoundException, ConditionException, SQLException, ValidationException;
	public List<WorkflDocument> listDocuments() throws ServiceException, SQLException;
	public boolean isReadyForFinish() throws SQLException, ServiceException, WorkflowException;
	public List<CheckDocumentMapper> listSigners() throws ColumnNotFoundException, ConditionException, SQLException, ValidationException;
	public boolean isPendingOrLocked() throws SQLException, WorkflowException;
	/** Whether the step asks the signer to upload documents. */
	public boolean hasUploadRequests() throws SQLException;
	/** Whether the step's signature approval by eID (approval types 6 and 7) is still to be given. */
	public boolean isEidForSigApprovalPending() throws SQLException;
}

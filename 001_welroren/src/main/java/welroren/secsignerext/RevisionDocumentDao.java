package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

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
}

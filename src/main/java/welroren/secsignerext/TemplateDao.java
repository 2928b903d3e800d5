package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflDocTmplt;

/**
 * Data access for WorkflDocTmplt rows.
 */
public class TemplateDao extends AbstractDao<WorkflDocTmplt> {

	public TemplateDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WorkflDocTmplt newEntity() {
		return new WorkflDocTmplt();
	}

	/**
	 * @return the document templates of the workflow template; with placeholdersOnly only those
	 *         without content, which the starter uploads
	 */
	@NotNull
	public List<WorkflDocTmplt> findDocumentTemplates(@NotNull Long workflowTemplateId, boolean placeholdersOnly, @NotNull Connection con) throws SQLException {
		WorkflDocTmplt filter = newEntity();
		filter.setWorkflowTemplateId(workflowTemplateId);
		return findByExample(filter, con).stream().filter(t -> !placeholdersOnly || !t.hasContent()).collect(Collectors.toList());
	}
}

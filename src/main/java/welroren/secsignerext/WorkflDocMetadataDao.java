package welroren.secsignerext;

import welroren.workflow.bo.WorkflDocMetadata;

/**
 * Data access for WorkflDocMetadata rows; all behaviour comes from AbstractDao.
 */
public class WorkflDocMetadataDao extends AbstractDao<WorkflDocMetadata> {

	public WorkflDocMetadataDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WorkflDocMetadata newEntity() {
		return new WorkflDocMetadata();
	}
}

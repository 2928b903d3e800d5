package welroren.secsignerext;

import welroren.workflow.bo.DocTypePrompt;

/**
 * Data access for DocTypePrompt rows; all behaviour comes from AbstractDao.
 */
public class DocTypePromptDao extends AbstractDao<DocTypePrompt> {

	public DocTypePromptDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected DocTypePrompt newEntity() {
		return new DocTypePrompt();
	}
}

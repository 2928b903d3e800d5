/*
 * Data-access class for PromptResponse entities that hands its request context and session config
 * to AbstractDao.
 */
package welroren.secsignerext;

import welroren.ai.bo.PromptResponse;

/**
 * {@link AbstractDao} for {@link PromptResponse} objects.<br/>
 */
public class PromptResponseTask extends AbstractDao<PromptResponse> {
	
	public PromptResponseTask(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}
	
	/**
	 * Gives the base class a new, empty PromptResponse whenever it asks for an entity.
	 */
	@Override
	protected PromptResponse newEntity() {
		return new PromptResponse();
	}
	
}

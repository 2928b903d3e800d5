/*
 * Data access object for PromptRoleType; newEntity hands the AbstractDao base a new, empty
 * PromptRoleType.
 */
package welroren.secsignerext;

import welroren.ai.bo.PromptRoleType;

public class PromptRoleDao extends AbstractDao<PromptRoleType> {

	public PromptRoleDao(RequestContext context, DbSessionConfig config){
		super(context, config);
	}

	@Override
	protected PromptRoleType newEntity() {
		return(new PromptRoleType());
	}

}

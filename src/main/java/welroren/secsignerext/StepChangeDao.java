package welroren.secsignerext;

import welroren.workflow.bo.WrflPfStepChange;

/**
 * Data access for WrflPfStepChange rows, the steps changed in a portfolio's history;
 * all behaviour comes from AbstractDao.
 */
public class StepChangeDao extends AbstractDao<WrflPfStepChange> {

	public StepChangeDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WrflPfStepChange newEntity() {
		return new WrflPfStepChange();
	}
}

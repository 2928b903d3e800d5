package welroren.secsignerext;

import welroren.workflow.bo.WflPfSgnrChange;

/**
 * Data access for WflPfSgnrChange rows; all behaviour comes from AbstractDao.
 */
public class SignerChangeDao extends AbstractDao<WflPfSgnrChange> {

	public SignerChangeDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WflPfSgnrChange newEntity() {
		return new WflPfSgnrChange();
	}
}

package welroren.secsignerext;

import welroren.mobile.bo.PluginReg;

/**
 * Data access for PluginReg rows; all behaviour comes from AbstractDao.
 */
public class PluginRegDao extends AbstractDao<PluginReg> {

	public PluginRegDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected PluginReg newEntity() {
		return new PluginReg();
	}
}

package welroren.secsignerext;

import welroren.workflow.bo.WflTmplSetting;

/**
 * Data access for WflTmplSetting rows; all behaviour comes from AbstractDao.
 */
public class TmplSettingDao extends AbstractDao<WflTmplSetting> {

	public TmplSettingDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WflTmplSetting newEntity() {
		return new WflTmplSetting();
	}
}

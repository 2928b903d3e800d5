package welroren.secsignerext;

import welroren.user.bo.FourEyesPrncplConf;

/**
 * Data access for FourEyesPrncplConf rows; all behaviour comes from AbstractDao.
 */
public class FourEyesPrncplConfDao extends AbstractDao<FourEyesPrncplConf> {

	public FourEyesPrncplConfDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected FourEyesPrncplConf newEntity() {
		return new FourEyesPrncplConf();
	}
}

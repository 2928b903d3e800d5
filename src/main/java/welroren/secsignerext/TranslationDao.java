package welroren.secsignerext;

import welroren.webforms.bo.WFormTranslation;

/**
 * Data access for WFormTranslation rows; all behaviour comes from AbstractDao.
 */
public class TranslationDao extends AbstractDao<WFormTranslation> {

	public TranslationDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected WFormTranslation newEntity() {
		return new WFormTranslation();
	}
}

package welroren.secsignerext;

import welroren.bo.OrgThemeFont;

/**
 * Data access for OrgThemeFont rows, the custom theme font settings of an org; all behaviour comes from AbstractDao.
 */
public class OrgThemeFontDao extends AbstractDao<OrgThemeFont> {

	public OrgThemeFontDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected OrgThemeFont newEntity() {
		return new OrgThemeFont();
	}
}

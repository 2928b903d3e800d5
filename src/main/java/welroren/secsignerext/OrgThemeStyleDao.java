package welroren.secsignerext;

import welroren.bo.OrgThemeStyle;

/**
 * Data access for OrgThemeStyle rows, the custom theme style settings of an org; all behaviour comes from AbstractDao.
 */
public class OrgThemeStyleDao extends AbstractDao<OrgThemeStyle> {

	public OrgThemeStyleDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected OrgThemeStyle newEntity() {
		return new OrgThemeStyle();
	}
}

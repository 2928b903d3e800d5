package welroren.secsignerext;

import welroren.bo.OrgThemeText;

/**
 * Data access for OrgThemeText rows, the custom theme text settings of an org; all behaviour comes from AbstractDao.
 */
public class OrgThemeTextDao extends AbstractDao<OrgThemeText> {

	public OrgThemeTextDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected OrgThemeText newEntity() {
		return new OrgThemeText();
	}
}

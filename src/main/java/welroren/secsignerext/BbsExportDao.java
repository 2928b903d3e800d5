package welroren.secsignerext;

import welroren.mobile.bo.BBSExportHstry;

/**
 * Data access for the BBS export history of users (BBSExportHstry rows).
 */
public class BbsExportDao extends AbstractDao<BBSExportHstry> {

	public BbsExportDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected BBSExportHstry newEntity() {
		return new BBSExportHstry();
	}
}

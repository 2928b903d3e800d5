package welroren.secsignerext;

import welroren.bo.OrgSchedule;

/**
 * Data access for OrgSchedule rows; all behaviour comes from AbstractDao.
 */
public class OrgScheduleDao extends AbstractDao<OrgSchedule> {

	public OrgScheduleDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected OrgSchedule newEntity() {
		return new OrgSchedule();
	}
}

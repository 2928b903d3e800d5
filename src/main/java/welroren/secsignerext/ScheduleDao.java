package welroren.secsignerext;

import welroren.bo.Schedule;

/**
 * Data access for Schedule rows; all behaviour comes from AbstractDao.
 */
public class ScheduleDao extends AbstractDao<Schedule> {

	public ScheduleDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected Schedule newEntity() {
		return new Schedule();
	}
}

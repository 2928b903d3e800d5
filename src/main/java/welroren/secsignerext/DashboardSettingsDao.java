package welroren.secsignerext;

/**
 * Data access for DashboardSettings rows; all behaviour comes from AbstractDao.
 */
public class DashboardSettingsDao extends AbstractDao<DashboardSettings> {

	public DashboardSettingsDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected DashboardSettings newEntity() {
		return new DashboardSettings();
	}
}

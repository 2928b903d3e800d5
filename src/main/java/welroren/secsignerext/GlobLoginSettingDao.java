package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GlobLoginSetting;

/**
 * Data access for GlobLoginSetting rows; all behaviour comes from AbstractDao.
 */
public class GlobLoginSettingDao extends AbstractDao<GlobLoginSetting> {

	public GlobLoginSettingDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	/** @return the org's global login settings */
	public List<GlobLoginSetting> findGlobalLoginSettings(@NotNull Long orgId, @NotNull Connection con) throws SQLException {
		GlobLoginSetting filter = new GlobLoginSetting();
		filter.setOrgId(orgId);
		return findByExample(filter, con);
	}

	@Override
	protected GlobLoginSetting newEntity() {
		return new GlobLoginSetting();
	}
}

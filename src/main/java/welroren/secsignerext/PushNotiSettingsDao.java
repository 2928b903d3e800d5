package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.PushNotiSettings;

/**
 * Data access for PushNotiSettings rows.
 */
public class PushNotiSettingsDao extends AbstractDao<PushNotiSettings> {

	public PushNotiSettingsDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	/** The push settings of the organization; empty settings (push disabled) if it has none. */
	public PushNotiSettings load(Long orgId, Connection con) throws SQLException {
		PushNotiSettings filter = new PushNotiSettings();
		filter.setOrgId(orgId);
		List<PushNotiSettings> found = findByExample(filter, con);
		return found.isEmpty() ? new PushNotiSettings() : found.get(0);
	}

	@Override
	protected PushNotiSettings newEntity() {
		return new PushNotiSettings();
	}
}

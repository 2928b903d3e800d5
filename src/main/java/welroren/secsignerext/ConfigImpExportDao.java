package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.bo.ConfigImpExport;

/**
 * Data access for the orgs' configuration imports and exports (ConfigImpExport rows).
 */
public class ConfigImpExportDao extends AbstractDao<ConfigImpExport> {

	public ConfigImpExportDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ConfigImpExport newEntity() {
		return new ConfigImpExport();
	}

	/** @return how many configuration imports and exports of the org were deleted */
	public long deleteByOrgId(@NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		ConfigImpExport filter = new ConfigImpExport();
		filter.setOrgId(orgId);
		return delete(filter, con);
	}
}

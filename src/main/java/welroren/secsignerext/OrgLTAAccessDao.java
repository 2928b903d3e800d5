package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgLTAAccess;

/**
 * Data access for the orgs' accesses to the long-term archive (OrgLTAAccess rows).
 */
public class OrgLTAAccessDao extends AbstractDao<OrgLTAAccess> {

	public OrgLTAAccessDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected OrgLTAAccess newEntity() {
		return new OrgLTAAccess();
	}

	/** @return how many long-term archive accesses of the org were deleted */
	public long deleteByOrgId(@NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		OrgLTAAccess filter = new OrgLTAAccess();
		filter.setOrgId(orgId);
		return delete(filter, con);
	}
}

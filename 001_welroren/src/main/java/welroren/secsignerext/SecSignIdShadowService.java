package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignIDShadow;

/**
 * Data access for the pending (not yet confirmed) changes of SecSign IDs (SecSignIDShadow rows).
 */
public class SecSignIdShadowService extends AbstractDao<SecSignIDShadow> {

	public SecSignIdShadowService(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected SecSignIDShadow newEntity() {
		return new SecSignIDShadow();
	}

	/** @return how many shadow entries of the org were deleted */
	public long deleteByOrgId(@NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		SecSignIDShadow filter = new SecSignIDShadow();
		filter.setShadowOrgId(orgId);
		return delete(filter, con);
	}

	/** @return the pending SecSign ID changes of the org */
	@NotNull
	public List<SecSignIDShadow> getSecSignIdShadows(@NotNull Long orgId, @NotNull Connection con) throws SQLException {
		SecSignIDShadow filter = new SecSignIDShadow();
		filter.setShadowOrgId(orgId);
		return findByExample(filter, con);
	}
}

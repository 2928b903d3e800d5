package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.ExtPersDatShadow;

/**
 * Data access for the pending (not yet confirmed) changes of extended person data
 * (ExtPersDatShadow rows).
 */
public class ExtPersonDataShadowDao extends AbstractDao<ExtPersDatShadow> {

	public ExtPersonDataShadowDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ExtPersDatShadow newEntity() {
		return new ExtPersDatShadow();
	}

	/** @return how many shadow entries of the org were deleted */
	public long deleteByOrgId(@NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		ExtPersDatShadow filter = new ExtPersDatShadow();
		filter.setShadowOrgId(orgId);
		return delete(filter, con);
	}
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.IdProfileShadow;

/**
 * Data access for the pending (not yet confirmed) changes of ID profiles (IdProfileShadow rows).
 */
public class IdProfileShadowWriter extends AbstractDao<IdProfileShadow> {

	public IdProfileShadowWriter(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected IdProfileShadow newEntity() {
		return new IdProfileShadow();
	}

	/** @return how many shadow entries of the org were deleted */
	public long deleteByOrgId(@NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		IdProfileShadow filter = new IdProfileShadow();
		filter.setShadowOrgId(orgId);
		return delete(filter, con);
	}
}

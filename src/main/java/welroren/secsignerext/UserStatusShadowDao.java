package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserStatusShadow;

/**
 * Data access for the pending (not yet confirmed) changes of user statuses (UserStatusShadow rows).
 */
public class UserStatusShadowDao extends AbstractDao<UserStatusShadow> {

	public UserStatusShadowDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected UserStatusShadow newEntity() {
		return new UserStatusShadow();
	}

	/** @return how many shadow entries of the org were deleted */
	public long deleteByOrgId(@NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		UserStatusShadow filter = new UserStatusShadow();
		filter.setShadowOrgId(orgId);
		return delete(filter, con);
	}

	/** @return the pending status changes of the org */
	@NotNull
	public List<UserStatusShadow> getStatusShadows(@NotNull Long orgId, @NotNull Connection con) throws SQLException {
		UserStatusShadow filter = new UserStatusShadow();
		filter.setShadowOrgId(orgId);
		return findByExample(filter, con);
	}

	/** @return how many waiting status changes of the user's SecSign ID in the org were deleted */
	public long deleteShadowEntries(@NotNull Long userIdId, @NotNull Long orgId, @NotNull Connection con) throws SQLException, ServiceException {
		SecSignID secSignId = new SecSignIdLookup(requestContext, dbSessionConfig).findByUserIdId(userIdId, con);
		if (secSignId == null) {
			return 0;
		}
		UserStatusShadow filter = new UserStatusShadow();
		filter.setAffectedSecSignId(secSignId.getId());
		filter.setShadowOrgId(orgId);
		return delete(filter, con);
	}
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.UserStatus;

/**
 * Data access for UserStatus rows; all behaviour comes from AbstractDao.
 */
public class UserStatusDao2 extends AbstractDao<UserStatus> {

	public UserStatusDao2(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected UserStatus newEntity() {
		return new UserStatus();
	}

	/** @return the latest status row of the user, or null if the user has none */
	@Nullable
	public UserStatus findCurrentStatus(@NotNull Connection con, @NotNull Long userIdId) throws SQLException {
		UserStatus filter = newEntity();
		filter.setUserIdId(userIdId);
		UserStatus current = null;
		for (UserStatus status : findByExample(filter, con)) {
			if (current == null || (status.getStatusChangeDate() != null
					&& (current.getStatusChangeDate() == null || status.getStatusChangeDate().after(current.getStatusChangeDate())))) {
				current = status;
			}
		}
		return current;
	}
}

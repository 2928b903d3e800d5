package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.UserId;

/** Service for the configuration. */
public class ConfigService {

	@Injected
	private Connection connection;

	/** @return the user ID with this id, within the organisation if one is given, or null */
	@Nullable
	public UserId findUserId(@NotNull Long userIdId, @Nullable Long orgId) throws SQLException, ServiceException {
		UserId userId = DaoFactory.getDao(UserIdDao.class).findById(userIdId, connection);
		return userId == null || (orgId != null && !orgId.equals(userId.getOrgId())) ? null : userId;
	}
}

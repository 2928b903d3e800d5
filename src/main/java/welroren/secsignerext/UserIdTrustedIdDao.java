package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserIdTrustedId;

/**
 * The trusted devices of users, found by the token of the device's cookie.
 */
public class UserIdTrustedIdDao extends AbstractDao<UserIdTrustedId> {

	public UserIdTrustedIdDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected UserIdTrustedId newEntity() {
		return new UserIdTrustedId();
	}

	@NotNull
	public List<UserIdTrustedId> findByToken(@NotNull String token, @NotNull Connection con) throws SQLException {
		UserIdTrustedId filter = new UserIdTrustedId();
		filter.setToken(token);
		return findByExample(filter, con);
	}

	/** Stores a new random token for the user's device and returns it. */
	@NotNull
	public String createToken(String deviceInfo, @NotNull Long userIdId, @NotNull Connection con) throws ValidationException, SQLException, ServiceException {
		UserIdTrustedId trusted = new UserIdTrustedId();
		trusted.setUserIdId(userIdId);
		trusted.setDeviceInfo(deviceInfo);
		trusted.setToken(BaseSession.newToken());
		insert(trusted, con);
		return trusted.getToken();
	}
}

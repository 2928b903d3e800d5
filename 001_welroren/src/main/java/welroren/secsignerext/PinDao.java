package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.pintan.bo.Pin;
import welroren.user.bo.UserId;

/**
 * Data access for Pin rows: the PIN accounts of user IDs.
 */
public class PinDao extends AbstractDao<Pin> {

	public PinDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected Pin newEntity() {
		return new Pin();
	}

	/** @return the PIN account of the user ID in the organisation, or null if it has none */
	@Nullable
	public Pin findPinAccount(@NotNull Long userIdId, @NotNull Long orgId, @NotNull Connection con) throws SQLException {
		Pin filter = new Pin();
		filter.setUserIdId(userIdId);
		filter.setOrgId(orgId);
		return first(filter, con);
	}

	/** @return the PIN account of the organisation with exactly this account name, or null */
	@Nullable
	public Pin findByAccountName(@NotNull Connection con, @NotNull Long orgId, @NotNull String accountName) throws SQLException {
		Pin filter = new Pin();
		filter.setOrgId(orgId);
		filter.setExtAccountName(accountName);
		return first(filter, con);
	}

	/** @return the PIN account with its user ID, or null if there is no such account */
	@Nullable
	public Pair<Pin, UserId> loadWithUserId(@NotNull Long pinId, @NotNull Connection con) throws SQLException, ServiceException {
		Pin pin = findById(pinId, con);
		if (pin == null) {
			return null;
		}
		UserId userId = pin.getUserIdId() == null ? null : new UserIdDao(requestContext, dbSessionConfig).findById(pin.getUserIdId(), con);
		return new Pair<>(pin, userId);
	}

	@Nullable
	private Pin first(@NotNull Pin filter, @NotNull Connection con) throws SQLException {
		filter.setLimit(1);
		List<Pin> found = findByExample(filter, con);
		return found.isEmpty() ? null : found.get(0);
	}
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.pintan.bo.Pin;
import welroren.pintan.bo.PinError;
import welroren.pintan.bo.ReqChangePin;
import welroren.pintan.bo.ReqCreateAccount;
import welroren.pintan.bo.ResChangePin;
import welroren.pintan.bo.ResCreateAccount;
import welroren.user.bo.UserId;

/**
 * Data access for Pin rows: the PIN accounts of user IDs.
 */
public class PinDao extends AbstractDao<Pin> {

	/** The user ID type of PIN accounts. */
	private static final long PIN_ACCOUNT_TYPE = 4L;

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

	/**
	 * Creates the PIN account of the request in the organisation: a user ID of the PIN account type
	 * and its Pin row with the hashed PIN. The answer has status 1 if the organisation has an
	 * account of that name already.
	 */
	@NotNull
	public ResCreateAccount createAccount(@NotNull Connection con, @Nullable UserId creator, @NotNull Long orgId, @NotNull ReqCreateAccount request)
			throws SQLException, ServiceException, ValidationException {
		if (findByAccountName(con, orgId, request.getAccount()) != null) {
			return new ResCreateAccount(1, "There is a PIN account '" + request.getAccount() + "' already");
		}
		UserId userId = new UserId();
		userId.setOrgId(orgId);
		userId.setUserIdTypeId(PIN_ACCOUNT_TYPE);
		userId.setName(request.getAccount());
		new UserIdDao(requestContext, dbSessionConfig).insert(userId, con);
		Pin pin = new Pin();
		pin.setExtAccountName(request.getAccount());
		pin.setPassword(SoftSignUnitDao.encryptSignaturePassword(request.getPIN()));
		pin.setUserIdId(userId.getId());
		pin.setOrgId(orgId);
		insert(pin, con);
		Logger.info("Created PIN account '" + request.getAccount() + "' in org " + orgId + (creator != null ? " for user ID " + creator.getId() : ""));
		ResCreateAccount response = new ResCreateAccount();
		response.setPin(pin);
		return response;
	}

	/**
	 * Gives the user ID's PIN account the new PIN of the request, hashed; {@code resetErrors} true also
	 * drops the account's recorded PIN errors. The answer has status 1 if the user ID has no PIN account.
	 */
	@NotNull
	public ResChangePin changePin(@NotNull Connection con, @NotNull UserId userId, @NotNull ReqChangePin request, boolean resetErrors)
			throws SQLException, ServiceException, ValidationException {
		Pin filter = new Pin();
		filter.setUserIdId(userId.getId());
		Pin pin = first(filter, con);
		if (pin == null) {
			return new ResChangePin(1, "User ID " + userId.getId() + " has no PIN account");
		}
		Pin values = new Pin();
		values.setPassword(SoftSignUnitDao.encryptSignaturePassword(request.getNewPIN()));
		Pin key = new Pin();
		key.setId(pin.getId());
		update(values, key, con);
		if (resetErrors) {
			PinError errors = new PinError();
			errors.setPinId(pin.getId());
			new PinErrorDao(requestContext, dbSessionConfig).delete(errors, con);
		}
		return new ResChangePin();
	}

	@Nullable
	private Pin first(@NotNull Pin filter, @NotNull Connection con) throws SQLException {
		filter.setLimit(1);
		List<Pin> found = findByExample(filter, con);
		return found.isEmpty() ? null : found.get(0);
	}
}

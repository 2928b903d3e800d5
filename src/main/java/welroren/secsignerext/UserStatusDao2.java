package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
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

	/** @return the user's first status row of the status type changed at or after the date, or null if there is none */
	@Nullable
	public UserStatus getStatusAt(int userStatusTypeId, @NotNull Date after, @NotNull Connection con, @NotNull Long userIdId) throws SQLException {
		UserStatus found = null;
		for (UserStatus status : findByType(userStatusTypeId, con, userIdId)) {
			Date changed = status.getStatusChangeDate();
			if (changed != null && !changed.before(after) && (found == null || changed.before(found.getStatusChangeDate()))) {
				found = status;
			}
		}
		return found;
	}

	/** @return the user's latest status row of the status type, or null if there is none */
	@Nullable
	public UserStatus getLatestStatus(int userStatusTypeId, @NotNull Connection con, @NotNull Long userIdId) throws SQLException {
		UserStatus found = null;
		for (UserStatus status : findByType(userStatusTypeId, con, userIdId)) {
			if (found == null || (status.getStatusChangeDate() != null
					&& (found.getStatusChangeDate() == null || status.getStatusChangeDate().after(found.getStatusChangeDate())))) {
				found = status;
			}
		}
		return found;
	}

	private List<UserStatus> findByType(int userStatusTypeId, Connection con, Long userIdId) throws SQLException {
		UserStatus filter = newEntity();
		filter.setUserIdId(userIdId);
		filter.setUserStatusTypeId((long) userStatusTypeId);
		return findByExample(filter, con);
	}

	/** @return the only one of the SecSign IDs whose user is active (status type 1 or none), or null if not exactly one is */
	@Nullable
	public SecSignID selectSingle(@NotNull SecSignID[] secSignIds, @NotNull Connection con) throws SQLException {
		SecSignID single = null;
		for (SecSignID secSignId : secSignIds) {
			UserStatus status = secSignId.getUserIdId() == null ? null : findCurrentStatus(con, secSignId.getUserIdId());
			if (status == null || status.getUserStatusTypeId() == null || status.getUserStatusTypeId().longValue() == EmailValidator.STATUS_ACTIVE) {
				if (single != null) {
					return null;
				}
				single = secSignId;
			}
		}
		return single;
	}

	/**
	 * Sets the user's PIN error count back to 0: on a new status row of the same status type when
	 * {@code newRow}, else on the current row. Nothing changes without a current status or when the
	 * count is 0 already.
	 */
	public void resetPinErrorCount(@NotNull Connection con, @Nullable UserStatus current, @NotNull String description, @Nullable Long modifiedBy, boolean newRow)
			throws SQLException, ServiceException, ValidationException {
		if (current == null || current.getPinErrorCount() == null || current.getPinErrorCount() == 0) {
			return;
		}
		UserStatus values = newEntity();
		values.setPinErrorCount(0);
		values.setStatusDescription(description);
		values.setModifiedBy(modifiedBy);
		values.setStatusChangeDate(new Date());
		if (newRow) {
			values.setUserIdId(current.getUserIdId());
			values.setUserStatusTypeId(current.getUserStatusTypeId());
			insert(values, con);
		} else {
			UserStatus filter = newEntity();
			filter.setId(current.getId());
			update(values, filter, con);
		}
	}

	/** Writes a new status row of the given status type for the user ID. */
	public void setUserStatus(@NotNull Long userIdId, long userStatusTypeId, @NotNull String description, @Nullable Long modifiedBy, @NotNull Connection con)
			throws SQLException, ServiceException, ValidationException {
		UserStatus status = newEntity();
		status.setUserIdId(userIdId);
		status.setUserStatusTypeId(userStatusTypeId);
		status.setStatusDescription(description);
		status.setModifiedBy(modifiedBy);
		status.setStatusChangeDate(new Date());
		insert(status, con);
	}
}

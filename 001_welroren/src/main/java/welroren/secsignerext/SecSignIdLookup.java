package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;

/**
 * Data access for SecSignID rows, and the e-mail address stored with a SecSignID.
 */
public class SecSignIdLookup extends AbstractDao<SecSignID> {

	public SecSignIdLookup(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected SecSignID newEntity() {
		return new SecSignID();
	}

	/** @return the e-mail address stored with the SecSignID, or null if none (or no row) */
	@Nullable
	public String getEmailAddress(@NotNull SecSignID secSignId, @NotNull Connection con) throws SQLException, ServiceException {
		SecSignID row = findById(secSignId.getId(), con);
		return row == null ? null : row.getEmailAddress();
	}

	/** @return the SecSignID of the user ID, or null if it has none */
	@Nullable
	public SecSignID findByUserIdId(@NotNull Long userIdId, @NotNull Connection con) throws SQLException {
		SecSignID filter = new SecSignID();
		filter.setUserIdId(userIdId);
		List<SecSignID> rows = findByExample(filter, con);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Stores the e-mail address with the SecSignID. */
	public void saveEmail(@NotNull SecSignID secSignId, @NotNull String email, @NotNull Connection con)
			throws ServiceException, SQLException, ValidationException {
		SecSignID values = new SecSignID();
		values.setEmailAddress(email);
		SecSignID filter = new SecSignID();
		filter.setId(secSignId.getId());
		update(values, filter, con);
	}
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.UsrCntngntHistry;

/**
 * Data access for the history of user contingents: one row per quota change.
 */
public class UserContingentHistoryBl extends AbstractDao<UsrCntngntHistry> {

	public UserContingentHistoryBl(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@NotNull
	@Override
	protected UsrCntngntHistry newEntity() {
		return new UsrCntngntHistry();
	}

	/**
	 * @param userIdId the user whose entries are wanted, or null for the entries of all users
	 * @return the history of the contingent, newest first
	 */
	@NotNull
	public List<UsrCntngntHistry> getHistory(@NotNull Long userContingentId, @Nullable Long userIdId, @NotNull Connection con)
			throws SQLException {
		UsrCntngntHistry filter = new UsrCntngntHistry();
		filter.setUserContingentId(userContingentId);
		filter.setUserIdID(userIdId);
		filter.setOrderBy("dateCreated DESC");
		return findByExample(filter, con);
	}
}

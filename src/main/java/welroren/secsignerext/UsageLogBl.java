package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.SecSignIDUseType;

/**
 * The usage log of SecSign IDs: one SecSignIDUse row for each use (login, mail sent, ...).
 */
public class UsageLogBl extends AbstractDao<SecSignIDUse> {

	public UsageLogBl(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected SecSignIDUse newEntity() {
		return new SecSignIDUse();
	}

	/** @return the latest use of the SecSign ID at the service URL (any URL if null), or null */
	@Nullable
	public SecSignIDUse getLastUse(Long secSignIdId, @Nullable String serviceUrl, Connection con) throws SQLException {
		SecSignIDUse filter = new SecSignIDUse();
		filter.setSecSignIdId(secSignIdId);
		filter.setServiceUrl(serviceUrl);
		return last(filter, con);
	}

	/** @return the latest use of this type of the SecSign ID, or null */
	@Nullable
	public SecSignIDUse getLastUseOfType(Long secSignIdId, SecSignIDUseType.UseType useType, Connection con) throws SQLException {
		SecSignIDUse filter = new SecSignIDUse();
		filter.setSecSignIdId(secSignIdId);
		filter.setUseType(useType);
		return last(filter, con);
	}

	private SecSignIDUse last(SecSignIDUse filter, Connection con) throws SQLException {
		filter.setOrderBy(filter.getIdName() + " DESC");
		filter.setLimit(1L);
		List<SecSignIDUse> found = findByExample(filter, con);
		return found.isEmpty() ? null : found.get(0);
	}

	/** @return the uses of the SecSign ID since the date (all if null), newest first */
	@NotNull
	public List<SecSignIDUse> findHistory(@NotNull Long secSignIdId, @Nullable Date since, @NotNull Connection con) throws SQLException {
		SecSignIDUse filter = new SecSignIDUse();
		filter.setSecSignIdId(secSignIdId);
		if (since != null) {
			try {
				filter.addCondition("useDate", Entity.GREATER_EQUAL, since);
			} catch (ValidationException e) {
				throw new SQLException(e.getMessage(), e);
			}
		}
		filter.setOrderBy("useDate DESC");
		return findByExample(filter, con);
	}
}

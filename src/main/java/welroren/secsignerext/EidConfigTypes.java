package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.EidConfigType;

/**
 * Data access for the eID configuration types (EidConfigType rows) and their names.
 */
public class EidConfigTypes extends AbstractDao<EidConfigType> {

	public EidConfigTypes(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected EidConfigType newEntity() {
		return new EidConfigType();
	}

	/**
	 * @return the description of the type's row in the current request's database, or "unknown"
	 *         when there is no such row or the database can't be read
	 */
	@NotNull
	public static String getName(int typeId) {
		RequestContext rc = RequestContext.getCurrent();
		Connection con = null;
		try {
			con = rc.openConnection();
			EidConfigType filter = new EidConfigType();
			filter.setId((long) typeId);
			List<EidConfigType> rows = new EidConfigTypes(rc, null).findByExample(filter, con);
			return rows.isEmpty() || rows.get(0).getDescription() == null ? "unknown" : rows.get(0).getDescription();
		} catch (SQLException e) {
			Logger.warn("Cannot read eID configuration type " + typeId + ": " + e.getMessage());
			return "unknown";
		} finally {
			rc.closeConnection(con);
		}
	}
}

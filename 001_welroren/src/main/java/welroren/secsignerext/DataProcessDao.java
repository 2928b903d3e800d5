package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.DataProcess;

/**
 * Data access for DataProcess rows.
 */
public class DataProcessDao extends AbstractDao<DataProcess> {

	public DataProcessDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected DataProcess newEntity() {
		return new DataProcess();
	}

	/** @return the process with this name, or null if there is none */
	public DataProcess findByName(String name, Connection con) throws SQLException {
		DataProcess filter = new DataProcess();
		filter.setName(name);
		List<DataProcess> found = findByExample(filter, con);
		return found.isEmpty() ? null : found.get(0);
	}

	/** @return the built-in PKIAdmin process, or null if there is none */
	public DataProcess getPkiAdminProcess(Connection con) throws SQLException {
		return findByName("PKIAdmin", con);
	}
}

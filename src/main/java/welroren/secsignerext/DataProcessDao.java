package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;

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

	/** @return the processes the user group is granted access to; none for a null group */
	public List<DataProcess> findByUserGroup(Long userGroupId, Connection con) throws SQLException, ServiceException {
		List<DataProcess> processes = new ArrayList<>();
		if (userGroupId == null) {
			return processes;
		}
		ProcessAccess filter = new ProcessAccess();
		filter.setUserGroupId(userGroupId);
		filter.setGranted(Boolean.TRUE);
		for (ProcessAccess access : new ProcessAccessDao(requestContext, dbSessionConfig).findByExample(filter, con)) {
			DataProcess process = access.getDataProcessId() == null ? null : findById(access.getDataProcessId(), con);
			if (process != null) {
				processes.add(process);
			}
		}
		return processes;
	}

	/** @return all processes; with {@code licensedOnly} only those the licence allows */
	public List<DataProcess> findAllFiltered(Connection con, boolean licensedOnly) throws SQLException {
		List<DataProcess> processes = findByExample(newEntity(), con);
		if (licensedOnly) {
			LicenceContainer licence = requestContext == null ? null : requestContext.getLicence();
			processes.removeIf(p -> licence == null || !licence.isDataProcessAllowed(p.getName(), false, false));
		}
		return processes;
	}
}

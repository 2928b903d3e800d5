/*
 * Serves data processes over REST in read-only form. doGet stores either one process's details,
 * fetched by ID through DataProcessDao and mapped with AbstractDao.toMap, or the list built by
 * getDataProcessMap in responseData. render then turns responseData into a detail page or a tree,
 * choosing by the same hasPathSegments test. Each read first checks its own permission and throws
 * a 403 WorkflowException when it is missing.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.DataProcess;

/**
 * Read-only REST resource for data processes; create and delete always throw.
 */
public class DataProcessResource extends AbstractDataResource {

	@Override
	protected void doGet(final RequestContext reqCtx, final Connection conn)
			throws SQLException, ServiceException, WorkflowException {
		if (this.hasPathSegments()) {
			// Only the first path segment is read, as the process ID.
			this.responseData = this.getDataProcessDetails(this.getPathSegmentAsLong(0),
					reqCtx, conn);
		} else {
			this.responseData = this.getDataProcessList(reqCtx, conn);
		}
	}

	@Override
	protected void doPost(final RequestContext reqCtx, final Connection conn) throws WorkflowException {
		throw methodNotAllowed();
	}

	@Override
	protected void doDelete(final RequestContext reqCtx, final Connection conn) throws WorkflowException {
		throw methodNotAllowed();
	}

	private final Map<String, Object> getDataProcessDetails(
			final Long dataProcessId, final RequestContext reqCtx,
			final Connection conn) throws SQLException, ServiceException, WorkflowException {
		// The check comes before the DAO is built, so a denied user causes no query.
		if (!this.hasPermission(
				"welroren.secsignid.rest.v1.DataProcess.getDataProcessDetails")) {
			throw new WorkflowException(
					"User '"
							+ session.getUserName()
							+ "' is not allowed to get details of a dataprocess.",
					403);
		}
		final Map<String, Object> map;
		final DataProcessDao dataProcessDao = new DataProcessDao(reqCtx,
				this.getDatabase());
		final DataProcess dataProcess = dataProcessDao
				.findById(dataProcessId, conn);
		// Details use AbstractDao.toMap, while list entries come from entityFields plus "dotname"
		// in the base class.
		map = AbstractDao.toMap(dataProcess);
		return map;
	}

	protected Map<String, Object> getDataProcessList(
			final RequestContext reqCtx, final Connection conn)
			throws SQLException, ServiceException, WorkflowException {
		// The permission check runs before any database access.
		if (!this.hasPermission(
				"welroren.secsignid.rest.v1.DataProcess.getDataProcessList")) {
			throw new WorkflowException(
					"User '"
							+ session.getUserName()
							+ "' is not allowed to get list of dataprocesses.",
					403);
		}
		// An unknown usergroup name is passed on as a null group ID, not rejected.
		return getDataProcessMap(reqCtx, conn);
	}

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		// Uses the same session types as the data item resource.
		return DASHBOARD_SESSION_TYPES;
	}

	@Override
	public StringBuilder render() {
		StringBuilder builder;
		// With a path ID, the detail pattern is followed by the result as JSON. Without one, the
		// process map is rendered as a tree.
		if (this.hasPathSegments()) {
			builder = loadPattern("pattern/pattern_dataprocess_details.html");
			StringUtils.appendBlock(builder, JsonUtil.toJson(this.responseData));
		} else {
			// Tree view of the data processes
			builder = PatternRenderer.buildTreeList(this,
					this.responseData, null, "dataprocess", true, false);
		}
		return builder;
	}

}

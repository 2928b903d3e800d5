package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A REST resource with pages: each request is first checked by {@link #checkAccess(Connection)};
 * browsers get the list page of {@link #buildListPage()}.
 */
public abstract class BasePatternPage extends LoginStepBase {

	/** Whether the session may use the requested path at all. */
	public boolean checkAccess(Connection connection) {
		return true;
	}

	/** The names of the sub-resources the page serves. */
	protected String[] getResourceNames() {
		return new String[0];
	}

	/** The HTML list page, or null. */
	protected StringBuilder buildListPage() {
		return null;
	}

	@Override
	public StringBuilder render() {
		return buildListPage();
	}

	@Override
	protected void processRequest() {
		if (session != null) {
			RequestContext context = RequestContext.getCurrent();
			Connection connection = null;
			try {
				connection = openConnection(context);
				if (!checkAccess(connection)) {
					sendError(403, "Access to " + getPath() + " is not allowed.", false, null, connection);
					return;
				}
			} catch (SQLException e) {
				sendError(500, e.getMessage(), false, e, null);
				return;
			} finally {
				context.closeConnection(connection);
			}
		}
		super.processRequest();
	}
}

/*
 * Serves a read-only SMS history for a SecSign ID. GET returns the history of the session's own ID
 * or, with the history permission and exactly one path segment, of the ID named by that segment.
 * POST and DELETE are refused, and render shows the response data as a details list.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

public class SmsHistoryHandler extends LoginStepBase
{
	@Override
	protected Set<Integer> getAllowedSessionTypes()
	{
		return DASHBOARD_SESSION_TYPES;
	}

	@Override
	protected void doGet(RequestContext rc, Connection connection)
			throws SQLException, WorkflowException, ServiceException
	{
		// A session without a SecSign ID is rejected before any lookup.
		if (session.getSecSignId() == null) { throw new IllegalArgumentException(
				"LoggedIn SecSign ID null"); }

		SecSignID secSignId;

		// Without the permission, or with zero or several path segments, the caller's own ID is
		// used.
		if (hasPermission("welroren.secsignid.rest.v2.SmsHistory.getSmsHistory")
				&& getPathSegmentCount() == 1)
		{
			secSignId = findSecSignId(getPathSegment(0), true, rc, connection);
		}
		else
		{
			secSignId = session.getSecSignId();
		}

		new SmsHistoryRepository(rc, getDatabase());
		responseData = ServiceLocator.getInstance().getSmsHistoryService().getSmsHistory(secSignId);
		// Adds the ID whose history is shown, since it can differ from the session's own ID.
		responseData.put("smshistoryuser", secSignId.getSecSignId());
	}

	@Override
	protected void doPost(RequestContext rc, Connection connection) throws WorkflowException
	{
		throw methodNotAllowed();
	}

	@Override
	protected void doDelete(RequestContext rc, Connection connection) throws WorkflowException
	{
		throw methodNotAllowed();
	}

	@Override
	public StringBuilder render()
	{
		return PatternRenderer.buildDetailsList(this, responseData, "sms_history", true);
	}
}

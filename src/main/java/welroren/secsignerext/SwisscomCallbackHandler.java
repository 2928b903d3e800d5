/*
 * Handles browser callbacks from a remote signature provider. processRequest opens a database
 * connection and requires an active session and a two-segment path that names the provider. It
 * then hands over to handleCallback and commits. Any Throwable sends a 500 error and rolls back,
 * and the connection is closed in every case. handleCallback tells apart three cases: a success
 * callback carrying state, code and refId, which redirects to the signature process page; an error
 * callback carrying state, error and rax_id; and anything else, which is answered through
 * sendResult.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Handles the callback requests of the Swisscom remote signature provider.
 */
public class SwisscomCallbackHandler extends BaseRequestHandler
{
	protected SwisscomCallbackHandler(@NotNull WebServerConnection inCon, HttpRequest3 inRequest, EntityKind inRequestEntityType, Long inRequestEntityId, BaseSession inCreatedSessionObject)
	{
		super(inCon, inRequest, inRequestEntityType, inRequestEntityId, inCreatedSessionObject);
	}

	@Override
	protected void processRequest()
	{
		RequestContext	context = RequestContext.getCurrent();
		Connection		dbCon 	= null;
		try
		{
			dbCon				= openConnection(context);

			BaseSession	session	= getSession();
			// A missing or inactive session is reported as 404 with the request path as not found.
			if ( session == null || ! session.isActive())
				throw new WorkflowException(requestUrl.getPath() + " not found.", 404);
			if (requestUrl == null)
				throw new WorkflowException("Cannot process request. The request url could not be read." , 400);
			// Exactly two path segments are accepted, and segment index 1 must equal the provider
			// name exactly, with case mattering.
			if (requestUrl.getPathSegmentCount() != 2)
				throw new WorkflowException("Cannot process request. Unknown parts in path '" + requestUrl.getPath() + "'.", 400);
			if (!requestUrl.getPathSegment(1).equals("swisscom"))
				throw new WorkflowException("Cannot process request. Unknown remote signature provider name in path '" + requestUrl.getPath() + "'." , 400);
			handleCallback(context, dbCon);
			// The commit is reached only when handleCallback returns without throwing.
			context.commit(dbCon);
		}
		catch (Throwable e)
		{
			// Errors are caught as well as exceptions. The error response is sent before rollback,
			// and a non-Exception Throwable is wrapped because rollback takes an Exception.
			sendError(500, e.getMessage(), false, e, dbCon);
			context.rollback(dbCon, e instanceof Exception ? (Exception) e : new Exception(e));
		}
		finally
		{
			context.closeConnection(dbCon);
		}
	}

	private final void handleCallback(RequestContext context, Connection dbCon) throws WorkflowException
	{
		// All three parameters must be present for the success path; state carries the signature
		// process ID.
		if (hasParameter("state") && hasParameter("code") && hasParameter("refId"))
		{
			String		idpProcessId	= getParameter("state");

			// Link this signature to an identity provider process!?
			String		identProcessId	= getParameter("identProcessId");
			// identProcessId is optional. When it is given, the process found in the session must
			// be a SigningTask, otherwise the request fails with 500.
			if (null != identProcessId)
			{
				logger.info("The remote signature process '" + idpProcessId + "' is linked to the identification process '" + identProcessId + "'.");
				BaseSigningTask	signTask = RemoteSigProcessBase.getSignatureProcess(session, idpProcessId);
				if ( ! (signTask instanceof SigningTask))
					throw new WorkflowException("Cannot link the identification process to the signature process since the latter is not of type remote signature process." , 500);
				((SigningTask)signTask).setIdentProcessId(identProcessId);
			}

			// The redirect target is the org's signature process page for the state ID, with refId
			// and code passed on as RefId and Code.
			String url = UrlBuilder.forOrg(getOrgId())
					.appendPath("/rest/signatureportal/v1/ui/SignatureProcess/").appendPath(idpProcessId)
					.addParameter("RefId", getParameter("refId"))
					.addParameter("Code", getParameter("code"))
					.build();
			redirect(url, 303, null);
		}
		else	// any other parameter... Swisscom sent some error!?
		if ( hasParameter("state") && hasParameter("error") && hasParameter("rax_id") )
		{
			String		idpProcessId	= getParameter("state");
			// An unknown process ID is answered with 404; otherwise an empty result is sent.
			if ( RemoteSigProcessBase.findSignatureProcess(session, idpProcessId, false) == null )
				sendError(404, "Cannot find swisscom signature process with state as ID '" + idpProcessId + "'.", false, null, dbCon);
			else
			{
				String	error		= getParameter("error");
				String	errorDesc	= getParameter("error_description");
				String	errorCause	= getParameter("error_cause");
				String	raxId		= getParameter("rax_id");
				sendResult(Collections.emptyMap(), context, dbCon);
			}
		}
		else
			sendResult(Collections.emptyMap(), context, dbCon);
	}

	/**
	 * A closed socket stops the response with a warning. A sendredirect entry gives a 303
	 * redirect. Otherwise HTML requests get the rendered base page and other requests get the map
	 * as JSON.
	 */
	private final void sendResult(Map<String,Object> resultMap, RequestContext context, Connection dbCon)
	{
		// Checked first so that nothing is written to a connection that is already closed.
		if (connection.isSocketClosed())
		{
			logger.warn("The underlying webserver connection was closed. Cannot process remote signature "
					+  "provider request result.");
			return;
		}

		if (resultMap.get("sendredirect") != null)
		{
			redirect((String)resultMap.get("sendredirect"), 303, null);
			return;
		}

		if (isHtmlRequest())
			sendResponse(new BasePage(this, dbCon).render().toString());
		else
			sendResponse(JsonUtil.toJson(resultMap));
	}
}

/*
 * Handles the REST flow of a two step log-in. POST checks the password through PasswordCheckStep
 * and, once onboarding is finished, starts the second-step authentication. GET with a session ID
 * polls that session and, when it reaches state 3, adds the external person ID and a redirect.
 * DELETE with a session ID cancels the session. All results are written into the inherited
 * responseData map.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

public class TwoStepAuthResource extends AuthRestResource {

	// *********************************************************************************************
	// Protected methods to overwrite.
	// *********************************************************************************************

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return LOGIN_SESSION_TYPES;
	}

	@Override
	protected void doGet(RequestContext reqCtxt, Connection con) throws WorkflowException {
		// GET without a segment only answers with login=true. A single segment is the numeric
		// session ID to poll.
		if (getPathSegmentCount() == 0) {
			responseData.put("login", Boolean.TRUE);
		} else if (getPathSegmentCount() == 1) {

			// check permission
			if (!hasPermission("welroren.secsignid.rest.v2.TwoStepAuth.getTwoStepAuthState")) {
				throw new WorkflowException("User '" + (session == null ? null : session.getUsername())
						+ "' is not allowed to check state of a two step authentication for a SecSign ID.",
						403);
			}

			final long sessionId = Long.parseLong(getPathSegment(0));
			responseData = fetchSessionState(sessionId, session, reqCtxt, con);

			// fetchSessionState sets the inherited sessionState field. Only at state 3 are the
			// external person ID and the redirect for the resolved external username added to the
			// response.
			if (this.sessionState == 3) {
				final String secsignidUsername = (String)responseData.get("secsignidusername");
				final String externPersonId = resolveExternalPersonId(secsignidUsername, reqCtxt, con);
				responseData.put("extpersonid", externPersonId);
				try {
					final String externUsername = resolveExternalUsername(secsignidUsername, reqCtxt, con);
					responseData.put("sendredirect", createRedirect(externUsername, true, reqCtxt, con));
				} catch (SQLException | ServiceException e) {
					throw new WorkflowException("Cannot get redirect url as the authentication session has state " + sessionState, 500, e);
				}
			}
		} else {
			throw badRequest();
		}
	}

	@Override
	protected void doPost(RequestContext reqCtxt, Connection con) throws SQLException, ServiceException,
			WorkflowException {
		// A request that already carries an active session cannot start another one and gets a bad
		// request.
		if (hasActiveSession()) {
			throw badRequest();
		}

		// check permission
		if (!hasPermission("welroren.secsignid.rest.v2.TwoStepAuth.startTwoStepAuth")) {
			throw new WorkflowException(
					"User '" + (session == null ? null : session.getUsername()) + "' is not allowed to start two step authentication for a SecSign ID.",
					403);
		}

		final String secsignid = getParameter(new String[] { "secsignid" });
		Logger.info("Start two step authentication for SecSign ID '" + secsignid + "'.");

		// execute the password check step
		final PasswordCheckStep pwdCheckStep = new PasswordCheckStep(this);
		// The password step's map replaces responseData, so its keys pwdcorrect, status and
		// hasdevice are read here and also passed on to the client.
		responseData = pwdCheckStep.execute(true, reqCtxt, con);

		// a wrong password ends the request here
		if (!(Boolean) responseData.get("pwdcorrect")) {
			// With a wrong password the response holds only the password step's result, and no
			// authentication is started.
			Logger.warn(getLogPrefix() + " ends with alerted wrong password for '" + secsignid + "'.");
			return;
		}

		// decide from the onboarding state whether the onboarding has to be called
		final String onboardingState = (String)responseData.get("status");
		final Boolean hasdevice = (Boolean)responseData.get("hasdevice");
		Logger.trace("Check onboarding state (status=" + onboardingState + " hasdevice=" + responseData.get("hasdevice") +
				" resetpwd=" + responseData.get("resetpwd") + ") to decide if an authentcation session shall be started.");
		// Onboarding is requested when it is pending or when hasdevice is missing or false. The
		// start below checks only for ONBOARDING_FINISHED, so a finished onboarding without a
		// device yields both callonboarding and the session data.
		if ("ONBOARDING_PENDING".equals(onboardingState) ||
				hasdevice==null || !hasdevice.booleanValue()) {
			responseData.put("callonboarding", Boolean.TRUE);
		} 

		// start the authentication only after a finished onboarding
		if ("ONBOARDING_FINISHED".equals(onboardingState)) {
			// start the two step authentication
			final Map<String, Object> map;
			// The secsignid parameter is read again here. putAll lets the base class's session
			// data overwrite any password-step key with the same name.
			map = startAuthentication(getParameter(new String[] { "secsignid" }), reqCtxt, con);
			// add the session data to the result
			responseData.putAll(map);
		}
	}

	@Override
	protected void doDelete(RequestContext reqCtxt, Connection con) throws WorkflowException {
		if (getPathSegmentCount() == 1) {
			// check permission
			if (!hasPermission("welroren.secsignid.rest.v2.TwoStepAuth.cancelTwoStepAuth")) {
				throw new WorkflowException(
						"User '" + (session == null ? null : session.getUsername())
								+ "' is not allowed to cancel two step authentication for a SecSign ID.",
						403);
			}

			// DELETE needs exactly one segment, the numeric session ID, which is cancelled
			// together with the current session context.
			final long sessionId = Long.parseLong(getPathSegment(0));

			responseData = cancelSessionFor(sessionId, session, reqCtxt, con);
		} else {
			throw badRequest();
		}
	}
}

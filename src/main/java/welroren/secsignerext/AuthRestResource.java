package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;

/**
 * Base of the REST resources that authenticate a SecSign ID through an authentication session
 * (two-step authentication, transaction release).
 * <p>
 * An authentication session starts pending (state 1) and is answered by the SecSign ID app on the
 * user's device (3 accepted; 2, 4 and 6 denied, canceled or expired); a session is canceled here
 * with state 4.
 */
public abstract class AuthRestResource extends LoginStepBase {

	/** State of a pending authentication session. */
	protected static final int STATE_PENDING = 1;
	/** State of a canceled authentication session. */
	protected static final int STATE_CANCELED = 4;

	private static final Map<Long, AuthenticationSession> AUTH_SESSIONS = new ConcurrentHashMap<>();
	private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis());

	/** The state of the authentication session {@link #fetchSessionState} read last. */
	protected int sessionState;

	/** The authentication session {@link #startAuthentication} started last, or null. */
	@Nullable
	protected AuthenticationSession transaction;

	/**
	 * Starts a pending authentication session for the SecSign ID of the name in the org.
	 *
	 * @return the session's ID ("authsessionid"), the SecSign ID and the state
	 */
	@NotNull
	protected Map<String, Object> startAuthentication(@Nullable String secSignIdName, @NotNull RequestContext reqCtxt, @NotNull Connection con)
			throws WorkflowException {
		if (StringUtils.isBlank(secSignIdName)) {
			throw new WorkflowException("No SecSign ID given to authenticate.", 400);
		}
		SecSignID secSignId;
		try {
			secSignId = findSecSignId(secSignIdName, getOrgId(), true, false, reqCtxt, con);
		} catch (SQLException e) {
			throw new WorkflowException("Cannot read the SecSign ID '" + secSignIdName + "': " + e.getMessage(), 500, e);
		}
		long id = NEXT_ID.incrementAndGet();
		transaction = new AuthenticationSession(id, id, secSignId.getSecSignId(), 0, false, STATE_PENDING);
		AUTH_SESSIONS.put(id, transaction);
		Logger.info(getLogPrefix() + " started authentication session " + id + " for '" + secSignIdName + "'.");
		return toMap(transaction);
	}

	/**
	 * @param session the session bound to the authentication session, or null to look it up by ID
	 * @return the state ("authsessionstate") and SecSign ID ("secsignidusername") of the session
	 */
	@NotNull
	protected Map<String, Object> fetchSessionState(long sessionId, @Nullable BaseSession session, @NotNull RequestContext reqCtxt,
			@NotNull Connection con) throws WorkflowException {
		AuthenticationSession authSession = findAuthSession(sessionId, session);
		sessionState = authSession.getStatus();
		return toMap(authSession);
	}

	/** Cancels the authentication session (state 4) and closes the session bound to it. */
	@NotNull
	protected Map<String, Object> cancelSessionFor(long sessionId, @Nullable BaseSession session, @NotNull RequestContext reqCtxt,
			@NotNull Connection con) throws WorkflowException {
		AuthenticationSession authSession = findAuthSession(sessionId, session);
		AuthenticationSession canceled = new AuthenticationSession(authSession.getId(), authSession.getSessionId(), authSession.getSecSignId(),
				authSession.getMode(), authSession.isStayLoggedIn(), STATE_CANCELED);
		AUTH_SESSIONS.put(canceled.getId(), canceled);
		if (session != null) {
			session.close();
		}
		return toMap(canceled);
	}

	/** Shows the transaction title with the authentication of the session. */
	protected void addTransactionTitle(@Nullable String transactionTitle, @NotNull AuthSession authSession, @NotNull RequestContext reqCtxt,
			@NotNull Connection con) {
		authSession.setTransactionTitle(transactionTitle);
	}

	/** @return the external person ID of the SecSign ID of the name in the org, or null */
	@Nullable
	protected String resolveExternalPersonId(@Nullable String secSignIdName, @NotNull RequestContext reqCtxt, @NotNull Connection con)
			throws WorkflowException {
		SecSignID secSignId = findForExternal(secSignIdName, reqCtxt, con);
		return secSignId == null || secSignId.getPersonId() == null ? null : secSignId.getPersonId().toString();
	}

	/** @return the external user name of the SecSign ID of the name in the org, or null */
	@Nullable
	protected String resolveExternalUsername(@Nullable String secSignIdName, @NotNull RequestContext reqCtxt, @NotNull Connection con)
			throws SQLException, ServiceException {
		try {
			SecSignID secSignId = findForExternal(secSignIdName, reqCtxt, con);
			return secSignId == null ? null : secSignId.getSecSignId();
		} catch (WorkflowException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	/**
	 * @param withUsername whether the user name is passed as parameter "username"
	 * @return the org's URL to continue at after the authentication
	 */
	@NotNull
	protected String createRedirect(@Nullable String username, boolean withUsername, @NotNull RequestContext reqCtxt, @NotNull Connection con)
			throws SQLException, ServiceException {
		UrlBuilder url = UrlBuilder.forOrg(getOrgId()).withBaseUrl(getBaseUrl());
		if (withUsername && username != null) {
			url.addParameter("username", username);
		}
		return url.build();
	}

	/** Whether the request comes in an authentication session (type 8) that is still active. */
	protected boolean hasActiveSession() {
		return session instanceof AuthSession && session.isActive();
	}

	/** The handler and its path, to begin log lines with. */
	@NotNull
	protected String getLogPrefix() {
		return getClassName() + " " + getPath();
	}

	@NotNull
	private AuthenticationSession findAuthSession(long sessionId, @Nullable BaseSession session) throws WorkflowException {
		AuthenticationSession authSession = AUTH_SESSIONS.get(sessionId);
		if (authSession == null && session != null && session.getAuthSession() != null && session.getAuthSession().getId() == sessionId) {
			authSession = session.getAuthSession();
		}
		if (authSession == null) {
			throw new WorkflowException("No authentication session " + sessionId + ".", 404);
		}
		return authSession;
	}

	@Nullable
	private SecSignID findForExternal(@Nullable String secSignIdName, @NotNull RequestContext reqCtxt, @NotNull Connection con) throws WorkflowException {
		try {
			return secSignIdName == null ? null : findSecSignId(secSignIdName, getOrgId(), false, false, reqCtxt, con);
		} catch (SQLException e) {
			throw new WorkflowException("Cannot read the SecSign ID '" + secSignIdName + "': " + e.getMessage(), 500, e);
		}
	}

	@NotNull
	private static Map<String, Object> toMap(@NotNull AuthenticationSession authSession) {
		Map<String, Object> map = new HashMap<>();
		map.put("authsessionid", authSession.getId());
		map.put("authsessionstate", authSession.getStatus());
		map.put("secsignidusername", authSession.getSecSignId());
		return map;
	}
}

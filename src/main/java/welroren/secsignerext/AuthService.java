package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.SecSignIDUseType;

/**
 * The SecSign ID authentication sessions of a request handler: checks the state the
 * authentication session of the handler's session is in and records it in the use history of its
 * SecSign ID, with the service and the client address.
 */
public class AuthService {

	@NotNull
	private final RequestContext context;

	@Nullable
	private final BaseSession session;

	/**
	 * @param session the session of the request, whose authentication session is checked
	 */
	public AuthService(@NotNull RequestContext context, @Nullable BaseSession session) {
		this.context = context;
		this.session = session;
	}

	/**
	 * Checks the state of the authentication session and records it: accepted (3) as authenticated,
	 * denied (2) as denied, and a pending (1), canceled (4) or expired (6) one as canceled. A SecSign
	 * ID that is not stored is only logged.
	 *
	 * @param serviceName the service the log-in was for, e.g. "OAuth"
	 * @param sessionId the session the authentication session belongs to
	 * @return the state
	 * @throws WorkflowException (404) if the request's session is not the session of the ID or has no
	 *             authentication session of the ID
	 */
	public int checkAuthenticationState(long authSessionId, @Nullable InetAddress clientAddress, @NotNull String serviceName, @Nullable Long sessionId,
			@NotNull Connection conn) throws WorkflowException, SQLException, ServiceException {
		AuthenticationSession authSession = session == null || !session.getSessionId().equals(sessionId) ? null : session.getAuthSession();
		if (authSession == null || authSession.getId() != authSessionId) {
			throw new WorkflowException("There is no authentication session " + authSessionId + " of session " + sessionId + ".", 404);
		}
		int state = authSession.getStatus();
		SecSignIDUseType.UseType useType = state == 3 ? SecSignIDUseType.UseType.USE_TYPE_AUTHENTICATE_SESSION
				: state == 2 ? SecSignIDUseType.UseType.USE_TYPE_DENY_SESSION : SecSignIDUseType.UseType.USE_TYPE_CANCEL_SESSION;
		Logger.info(serviceName + " log-in " + authSessionId + " of session " + sessionId + " from " + clientAddress + " is in state " + state + ".");
		SecSignID secSignId = authSession.getSecSignId() == null ? null : new SecSignIdLookup(context, null).findByName(authSession.getSecSignId(), session.getOrgId(), conn);
		if (secSignId == null) {
			return state;
		}
		SecSignIDUse use = new SecSignIDUse();
		use.setSecSignIdId(secSignId.getId());
		use.setUseType(useType);
		use.setServiceName(serviceName);
		use.setClientAddress(clientAddress == null ? null : clientAddress.getHostAddress());
		use.setUseDate(new Date());
		try {
			new UsageLogBl(context, null).insert(use, conn);
		} catch (ValidationException e) {
			throw new WorkflowException("Could not record the state of the authentication session " + authSessionId + ": " + e.getMessage(), 500, e);
		}
		return state;
	}
}

package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The sessions of a {@link SecSignIdServer} by session key. A new key is a running number (the
 * session's number), a dot and a random token; sessions are looked up within their organization.
 */
public class SessionRegistry {

	private final Map<String, BaseSession> sessions = new ConcurrentHashMap<>();
	private final AtomicLong counter = new AtomicLong();

	@NotNull
	public String newSessionId() {
		return counter.incrementAndGet() + "." + BaseSession.newToken();
	}

	public void addSession(@NotNull BaseSession session) {
		sessions.put(session.getSessionKey(), session);
	}

	/** The active session with the key in the organization, or null; a found session counts as accessed. */
	@Nullable
	public BaseSession getSession(@Nullable String sessionKey, @NotNull Long orgId) {
		BaseSession session = sessionKey == null ? null : sessions.get(sessionKey);
		if (session == null || !session.isActive() || !orgId.equals(session.getOrgId())) {
			return null;
		}
		session.touch();
		return session;
	}

	@Nullable
	public BaseSession findSession(int number, int type, @NotNull Long orgId) {
		return findSessionById(number, type, orgId);
	}

	/** The active session of the type with the number, or null. */
	@Nullable
	public BaseSession findSessionById(long number, int type, @Nullable Long orgId) {
		return sessions.values().stream()
				.filter(s -> s.getSessionId() == number && s.getSessionType() == type && s.isActive() && Objects.equals(orgId, s.getOrgId()))
				.findFirst().orElse(null);
	}

	/** The active sessions of the user and type in the organization. */
	@NotNull
	public List<BaseSession> listSessions(@NotNull String userName, int type, @NotNull Long orgId) {
		return sessions.values().stream()
				.filter(s -> s.getSessionType() == type && orgId.equals(s.getOrgId()) && s.isActive() && userName.equalsIgnoreCase(s.getUserName()))
				.collect(Collectors.toList());
	}

	@NotNull
	public <T extends BaseSession> List<T> findSessionsOfType(@NotNull String userName, int type, @NotNull Long orgId, @NotNull Class<T> clazz) {
		return listSessions(userName, type, orgId).stream().filter(clazz::isInstance).map(clazz::cast).collect(Collectors.toList());
	}

	@NotNull
	public List<BaseSession> listSessionsByType(int type, @NotNull Long orgId) {
		return getSessionsOfOrg(orgId).stream().filter(s -> s.getSessionType() == type && s.isActive()).collect(Collectors.toList());
	}

	@NotNull
	public List<BaseSession> getSessionsOfOrg(@NotNull Long orgId) {
		return sessions.values().stream().filter(s -> orgId.equals(s.getOrgId())).collect(Collectors.toCollection(ArrayList::new));
	}

	public int getActiveSessionCount() {
		return (int) sessions.values().stream().filter(BaseSession::isActive).count();
	}

	public int getActiveSessionCount(@NotNull Long orgId) {
		return (int) getSessionsOfOrg(orgId).stream().filter(BaseSession::isActive).count();
	}

	/** Closes the sessions whose time is over. */
	public void expireSessions() {
		for (BaseSession session : sessions.values()) {
			if (!session.isClosed() && session.isExpired()) {
				Logger.info("Session " + session + " expired.");
				session.close();
			}
		}
	}

	/** Removes the closed sessions. */
	public void removeExpiredSessions() {
		sessions.values().removeIf(BaseSession::isClosed);
	}
}

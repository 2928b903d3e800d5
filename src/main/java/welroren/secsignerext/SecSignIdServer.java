/*
 * Serves connections and manages the sessions of all orgs through one SessionRegistry, which the
 * constructor also hands to RequestContext. It builds the session class matching a type number,
 * and each new session is given its id and added to the registry while the registry is locked. The
 * lookup methods only delegate to the registry. REST client addresses are checked against subnet
 * filters read from settings at construction. A daemon SessionMonitor thread expires and removes
 * sessions every 900 seconds, but only after startSessionMonitor is called, because the
 * constructor does not start it.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.UserId;

public class SecSignIdServer extends WebServer {

    /**
     * Shared with RequestContext. It is the lock object for both session-creating methods, so id
     * generation and registration happen together.
     */
    protected final SessionRegistry sessionStore;
    private SessionMonitor monitor;
    /**
     * An empty list means any non-null address is allowed; see isAddressAllowed.
     */
    private LinkedList<SubnetFilter> allowedClients;

    public static String getVersion() {
        return "15.8.0";
    }

    public SecSignIdServer(boolean secure) throws ServiceException {
        super(secure);
        this.sessionStore = new SessionRegistry();
        RequestContext.setSessionStore(this.sessionStore);
        this.allowedClients = new LinkedList<SubnetFilter>();
        this.setName("SecSignID-" + ThreadNames.idOf(this));
        // Filters are read by index 0, 1, 2 and so on until parse returns null. If entries 0 and 1
        // parse and entry 2 yields null, two filters are kept, and no index after the first null
        // is read.
        final ServerSettings settings = loadSettings();
        int n = 0;
        SubnetFilter subnetFilter;
        while ((subnetFilter = SubnetFilter.parse(settings.getAllowedRestClient(n++))) != null) {
            this.allowedClients.add(subnetFilter);
            Logger.info("REST requests will be accepted from " + subnetFilter);
        }
        if (this.allowedClients.isEmpty()) {
            Logger.info("REST requests will be accepted from anywhere.");
        }
    }

    /**
     * Marking the thread as a daemon keeps it from holding the JVM open at shutdown. Its name
     * combines the monitor thread id and the caller thread name.
     */
    public void startSessionMonitor() {
        Logger.info(this.getName() + ": Starting the " + this.getServerType() + " session monitor.");
        (this.monitor = new SessionMonitor()).setName("SessionMonitor-" + ThreadNames.idOf(this.monitor) + ">" + ThreadNames.currentName());
        this.monitor.setDaemon(true);
        this.monitor.start();
    }

    @Override
    protected WebServerConnection createConnection(@NotNull final Socket socket) {
        final SecPkiHttpConnection secPkiHttpConnection = new SecPkiHttpConnection(this, socket);
        // The message is built by a supplier, so the string and the two counts are only computed
        // when debug logging asks for them.
        Logger.debug(() -> "Create new " + secPkiHttpConnection.getConnectionName() + " (open connections: " + this.activeConnectionCount() + ", active sessions: " + this.sessionStore.getActiveSessionCount() + ")");
        RequestContext.onNewConnection();
        return secPkiHttpConnection;
    }

    /**
     * Despite its name, this returns a fresh id from sessionStore.newSessionId. createSession
     * calls it inside the sessionStore lock.
     */
    @NotNull
    final String getSessionPrefix() {
        return this.sessionStore.newSessionId();
    }

    /**
     * Asks EmailValidator.randomString for a string of length 32 with a null first argument.
     */
    @NotNull
    static String generateRandomToken() {
        return EmailValidator.randomString(null, 32);
    }

    public BaseSession getSession(final String sessionKey, @NotNull final Long orgId) {
        return this.sessionStore.getSession(sessionKey, orgId);
    }

    public BaseSession findSession(final int number, final int type, @NotNull final Long orgId) {
        return this.sessionStore.findSession(number, type, orgId);
    }

    public List<BaseSession> listSessions(@NotNull final String userName, final int type, @NotNull final Long orgId) {
        return this.sessionStore.listSessions(userName, type, orgId);
    }

    @NotNull
    public <T extends BaseSession> List<T> findSessionsOfType(@NotNull final String userName, final int type, @NotNull final Long orgId, @NotNull final Class<T> clazz) {
        return this.sessionStore.findSessionsOfType(userName, type, orgId, clazz);
    }

    public BaseSession findSessionById(final long number, final int type, final Long orgId) throws ServiceException {
        return this.sessionStore.findSessionById(number, type, orgId);
    }

    /**
     * Fails fast with a NullPointerException naming the cause when orgId is null. SessionIterator
     * filters by org once more.
     */
    final Iterator<BaseSession> sessionIterator(@NotNull final Long orgId) {
        Objects.requireNonNull(orgId, "Cannot get session iterator. OrgID is null.");
        return new SessionIterator(this.sessionStore.getSessionsOfOrg(orgId), orgId);
    }

    public List<BaseSession> listSessionsByType(final int type, @NotNull final Long orgId) {
        return this.sessionStore.listSessionsByType(type, orgId);
    }

    /**
     * Builds the session class chosen by type, registers it and returns it. The user name is
     * lowercased for types that BaseSession reports as not case-sensitive, and a null name stays
     * null. request must not be null because its user agent is read.
     */
    final BaseSession createSession(final String userName, final Type13SessionData type13Data, final Type22SessionData type22Data, final InetAddress inetAddress, final HttpRequest3 request, final int type, final Long orgId) throws WorkflowException {
        // For example, "Alice" is stored as "alice" when BaseSession.isCaseSensitiveType returns
        // false for the type. Otherwise the name is kept as given.
        String lowerCase;
        if (this.isCaseInsensitiveType(type) && userName != null) {
            lowerCase = userName.toLowerCase();
        }
        else {
            lowerCase = userName;
        }
        // A null request fails here with a NullPointerException, before any id is taken or session
        // is added.
        final String userAgent = request.getUserAgent();
        BaseSession baseSession;
        synchronized (this.sessionStore) {
            final String sessionId = this.getSessionPrefix();
            // Types 13 and 22 receive their data objects instead of the user name, and type 10
            // receives no user name at all. Any unlisted type falls to the default branch.
            switch (type) {
                default: {
                    baseSession = new ExternalUserSession(sessionId, lowerCase, inetAddress, userAgent, orgId);
                    break;
                }
                case 2: {
                    baseSession = new OidcSession(sessionId, lowerCase, inetAddress, userAgent, orgId);
                    break;
                }
                case 6: {
                    baseSession = new ExternalSignerSession(sessionId, lowerCase, inetAddress, userAgent, orgId);
                    break;
                }
                case 7: {
                    baseSession = new AzureAdSession(sessionId, lowerCase, inetAddress, userAgent, orgId);
                    break;
                }
                case 8: {
                    baseSession = new AuthSession(sessionId, lowerCase, inetAddress, userAgent, orgId);
                    break;
                }
                case 11: {
                    baseSession = new Type11Session(sessionId, lowerCase, inetAddress, userAgent, orgId);
                    break;
                }
                case 9: {
                    baseSession = new Type9Session(sessionId, lowerCase, inetAddress, userAgent, orgId);
                    break;
                }
                case 14: {
                    baseSession = new LoginSession(sessionId, lowerCase, inetAddress, userAgent, orgId);
                    break;
                }
                case 15: {
                    baseSession = new PasswordResetRequest(sessionId, lowerCase, inetAddress, userAgent, orgId);
                    break;
                }
                case 22: {
                    baseSession = new Type22Session(sessionId, type22Data, inetAddress, userAgent, orgId);
                    break;
                }
                case 13: {
                    baseSession = new Type13Session(sessionId, type13Data, inetAddress, userAgent, orgId);
                    break;
                }
                case 16: {
                    baseSession = new EnrollmentSession(sessionId, lowerCase, inetAddress, userAgent, orgId);
                    break;
                }
                case 12: {
                    baseSession = new OnboardingSession(sessionId, lowerCase, inetAddress, userAgent, orgId);
                    break;
                }
                case 21: {
                    baseSession = new EidServerSession(sessionId, lowerCase, inetAddress, userAgent, orgId);
                    break;
                }
                case 17: {
                    baseSession = new MobilePhoneServerSession(sessionId, lowerCase, inetAddress, userAgent, orgId);
                    break;
                }
                case 18: {
                    baseSession = new WorkflowSession(sessionId, lowerCase, inetAddress, userAgent, orgId);
                    break;
                }
                case 10: {
                    baseSession = new ValidationSignerSession(sessionId, inetAddress, userAgent, orgId);
                    break;
                }
                case 20: {
                    baseSession = new OidcLoginHandler(sessionId, lowerCase, inetAddress, userAgent, orgId);
                    break;
                }
                case 23: {
                    baseSession = new EntityIdFormatter(sessionId, lowerCase, inetAddress, userAgent, orgId);
                    break;
                }
                case 24: {
                    baseSession = new ContactSignerSession(sessionId, lowerCase, inetAddress, userAgent, orgId);
                    break;
                }
                case 25: {
                    baseSession = new PortalExternalSession(sessionId, lowerCase, inetAddress, userAgent, orgId);
                    break;
                }
            }
            this.sessionStore.addSession(baseSession);
        }
        // Logged after the lock is released, so the active count may already include sessions
        // created by other threads.
        Logger.info("Created new " + baseSession.getSessionTypeName() + " with ID '" + baseSession.getSessionId() + "' for '" + lowerCase + "'. Overall active sessions: " + this.sessionStore.getActiveSessionCount(orgId) + " in org with ID '" + orgId + "'");
        return baseSession;
    }

    /**
     * Passes null for both data objects, so type 13 and type 22 sessions created through this
     * overload get null data.
     */
    @Override
    public BaseSession createSession(final String userName, final InetAddress address, final HttpRequest3 request, final int type, final Long orgId) throws WorkflowException {
        return this.createSession(userName, null, null, address, request, type, orgId);
    }

    /**
     * Both required arguments are checked with messages that name the missing value. Unlike
     * createSession, the user name is set as given, without lowercasing, and only when it is not
     * null.
     */
    final BaseSession createHttpAuthSession(@NotNull final UserId userId, @NotNull final Long orgId, @Nullable final String userName) {
        final BaseSession session = new HttpAuthSession(Objects.requireNonNull(userId, "Cannot create HTTP auth session. UserId is null."), Objects.requireNonNull(orgId, "Cannot create HTTP auth session. Org ID is null."));
        if (userName != null) {
            session.setUserName(userName);
        }
        // Uses the same lock as createSession, so additions to the registry do not interleave.
        synchronized (this.sessionStore) {
            this.sessionStore.addSession(session);
        }
        Logger.info("Created new " + session.getSessionTypeName() + " with ID '" + session.getSessionId() + "' for '" + userId + "'. Overall active sessions: " + this.sessionStore.getActiveSessionCount(orgId) + " in org with ID '" + orgId + "'");
        return session;
    }

    private final boolean isCaseInsensitiveType(final int type) {
        return !BaseSession.isCaseSensitiveType(type);
    }

    /**
     * These overrides supply the port, bind address and timeout read from the SecSignID server
     * entries of ServerSettings.
     */
    @Override
    protected int readPort(final ServerSettings serverSettings) {
        return serverSettings.getSecSignIdServerPort();
    }

    @Override
    protected String readBindAddress(final ServerSettings serverSettings) {
        return serverSettings.getSecSignIdServerBindAddress();
    }

    @Override
    protected int readTimeout(final ServerSettings serverSettings) {
        return serverSettings.getSecSignIdServerTimeout();
    }

    @Override
    public String getServerType() {
        return "SecSignIDServer";
    }

    /**
     * A null address is rejected even when no filters are configured. Otherwise an empty filter
     * list allows all addresses, and a non-empty list needs at least one matching subnet.
     */
    public boolean isAddressAllowed(final InetAddress inetAddress) {
        if (null == inetAddress) {
            return false;
        }
        if (this.allowedClients.isEmpty()) {
            return true;
        }
        for (final SubnetFilter subnetFilter : this.allowedClients) {
            if (subnetFilter.matches(inetAddress)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Iterates over a list collected once at construction, so sessions added to or removed from
     * the registry afterwards are not seen. It does not override remove, so the default
     * Iterator.remove throws UnsupportedOperationException.
     */
    private class SessionIterator implements Iterator<BaseSession> {

        private final List<BaseSession> filteredSessions;
        private final Iterator<BaseSession> iterator;

        SessionIterator(final Collection<BaseSession> collection, final Long orgId) {
            this.filteredSessions = collection.stream().filter(e -> orgId.equals(e.getOrgId())).collect(Collectors.toList());
            this.iterator = this.filteredSessions.iterator();
        }

        @Override
        public boolean hasNext() {
            return this.iterator.hasNext();
        }

        @Override
        public BaseSession next() {
            return this.iterator.next();
        }
    }

    protected class SessionMonitor extends Thread {

        private long checkIntervalSeconds;

        public SessionMonitor() {
            this.checkIntervalSeconds = 900L;
        }

        /**
         * An interrupt during sleep ends the loop without running another check. Any exception
         * from a check is logged, and the loop carries on to the next interval.
         */
        @Override
        public void run() {
            boolean b = true;
            while (b) {
                try {
                    sleep(this.checkIntervalSeconds * 1000L);
                }
                catch (InterruptedException ex) {
                    Logger.debug("Session Monitor Thread has been interrupted.");
                    b = false;
                }
                if (b) {
                    try {
                        // On each pass expireSessions runs before removeExpiredSessions. After
                        // that, getActiveSessionCount is called for every org that CacheManager
                        // iterates.
                        SecSignIdServer.this.sessionStore.expireSessions();
                        SecSignIdServer.this.sessionStore.removeExpiredSessions();
                        CacheManager.getInstance().forEachOrg(SecSignIdServer.this.sessionStore::getActiveSessionCount);
                    }
                    catch (Exception ex2) {
                        Logger.error(ex2, "Sessions could not be checked for expiration and removal in session monitor: " + ex2.getMessage());
                    }
                }
            }
        }
    }
}

/*
 * Serves read-only REST views of the organization's live server sessions and the authentication
 * sessions attached to them, for the session types in DASHBOARD_SESSION_TYPES. doGet routes on the
 * path segments to one of five getters, and each getter checks its own permission. The chosen
 * getter's map is stored in responseData. render later picks a template from the same path shape
 * and formats that map, so it needs doGet to have run first. Every lookup walks the running
 * server's session iterator for the current organization, and describeServerSession and
 * describeAuthSession turn sessions into the keyed maps that the listings nest.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.SecSignID;

public class ServerSessionRestResource extends LoginStepBase
{
  @Override
  protected Set<Integer> getAllowedSessionTypes() {
    return DASHBOARD_SESSION_TYPES;
  }

  @Override
  protected void doGet(final RequestContext ctx, final Connection con) throws SQLException, ServiceException, WorkflowException
  {
    // Routes: no segment lists server sessions; AuthSession alone lists all auth sessions;
    // AuthSession/<n> gives one auth session; AuthSession/SecSignId/<id> filters by SecSignID; any
    // other first segment is taken as a server session id.
    if (hasPathSegments()) {
      
      // Four or more segments are refused before any lookup or permission check.
      if (getPathSegmentCount() > 3) {
        throw unknownEndpoint();
      }
      
      if (getPathSegment(0).equals("AuthSession")) {
        
        if (getPathSegmentCount() == 3) {
          
          // The middle segment is matched case-insensitively, while AuthSession in segment 0 must
          // match exactly.
          if (!getPathSegment(1).equalsIgnoreCase("SecSignId")) {
            throw unknownEndpoint();
          }
          
          SecSignID secsignId = findSecSignId(getPathSegment(2), true, ctx, con);
          responseData = getAuthSessionsForSecSignId(secsignId, ctx, con);
          
        } else if (getPathSegmentCount() == 2) {
          
          // A non-numeric segment such as AuthSession/abc makes parseLong throw an unchecked
          // NumberFormatException, and responseData is left as it was.
          long authSessionId = Long.parseLong(getPathSegment(1));
          responseData = getAuthSessionDetails(authSessionId, ctx, con);
          
        } else {
          
          responseData = getAuthSessionList(ctx, con);
          
        }
        
      } else {
        
        // Only segment 0 is read on this branch.
        String serverSessionId = getPathSegment(0);
        responseData = getServerSessionDetails(serverSessionId, ctx, con);
        
      }
      
    } else {
      
      responseData = getServerSessionList(ctx, con);
      
    }
  }

  @Override
  protected void doPost(final RequestContext ctx, final Connection con) throws WorkflowException
  {
    // POST and DELETE are both rejected, which keeps the resource read-only.
    throw methodNotAllowed();
  }
  
  @Override
  protected void doDelete(final RequestContext ctx, final Connection con) throws WorkflowException
  {
    throw methodNotAllowed();
  }
  
  private final Map<String, Object> getServerSessionList(
      final RequestContext ctx, final Connection con) throws WorkflowException, SQLException, ServiceException
  {
    // Unlike the other getters, this one checks with hasPermission and builds its own 403 that
    // names the user.
    if (!hasPermission("welroren.secsignid.rest.v1.ServerSession.getServerSessionList")) {
      throw new WorkflowException(
          "User '" + session.getUsername() + "' is not allowed to get list of server sessions.", 403);
    }
    
    final Map<String, Object> map = new HashMap<>();
    long orgId = getOrgId();
    
    Iterator<BaseSession> it = fetchServerSessions(orgId);
    while (it.hasNext()) {
      BaseSession serverSession = it.next();
      // Keys are the session ids as decimal strings, and because a HashMap keeps no order, the
      // listing order is unspecified.
      map.put(String.valueOf(serverSession.getSessionId()), describeServerSession(serverSession, con));
    }
    
    return map;
  }
  
  private final Map<String, Object> getAuthSessionList(
      final RequestContext ctx, Connection con) throws WorkflowException
  {
    requirePermission("welroren.secsignid.rest.v1.ServerSession.getServerAuthSessionList");
    final Map<String, Object> map = new HashMap<>();
    final boolean recursive = true;
    
    // listAuthSessions skips server sessions that have no authentication session, so the map has
    // one entry per attached auth session, keyed by its id.
    Iterator<AuthenticationSession> it = listAuthSessions(getOrgId());
    while (it.hasNext()) {
      AuthenticationSession authSession = it.next();
      map.put(String.valueOf(authSession.getId()), describeAuthSession(authSession));
    }
    
    return map;
  }
  
  private final Map<String, Object> getAuthSessionsForSecSignId(SecSignID secSignId, final RequestContext ctx, Connection con) throws WorkflowException
  {
    requirePermission("welroren.secsignid.rest.v1.ServerSession.getServerAuthSessionList");
    
    final Map<String, Object> map = new HashMap<>();
    final boolean recursive = true;
    
    Iterator<AuthenticationSession> it = listAuthSessions(getOrgId());
    while (it.hasNext()) {
      AuthenticationSession authSession = it.next();
      // The comparison ignores case, so a SecSignID given in another case still matches. An id
      // that matches nothing yields an empty map, not a 404.
      if (authSession.getSecSignId().equalsIgnoreCase(secSignId.getSecSignId())) {
        map.put(String.valueOf(authSession.getId()), describeAuthSession(authSession));
      }
    }
    
    return map;
  }
  
  private final Map<String, Object> getServerSessionDetails(
      final String id, final RequestContext ctx, final Connection con) throws WorkflowException, SQLException, ServiceException
  {
    requirePermission("welroren.secsignid.rest.v1.ServerSession.getServerSessionDetails");
    
    final long orgId = getOrgId();
    // findServerSession compares the id as text, so the path must carry the exact decimal form.
    final BaseSession serverSession = findServerSession(id, orgId);
    
    if (serverSession == null) {
      throw new WorkflowException("Server session with id '" + id + "' not found.", 404);
    }
    
    return describeServerSession(serverSession, con);
  }
  
  private final Map<String, Object> getAuthSessionDetails(
      final long authSessionId, final RequestContext ctx, final Connection con) throws WorkflowException, SQLException, ServiceException
  {
    requirePermission("welroren.secsignid.rest.v1.ServerSession.getServerAuthSessionDetails");
    
    AuthenticationSession authSession = null;
    // The server session is looked up first so that it can stand in when getAuthSession finds
    // nothing and throws.
    final BaseSession serverSession = findServerSessionByAuthId(authSessionId, ctx, con);
    try {
      authSession = getAuthSession(authSessionId, getOrgId());
    }
    catch (MailException mex) {
      // A 404 is raised only when neither the auth-session list nor a server session yields the
      // id.
      if (null == serverSession) {
        throw new WorkflowException("Authentication session with id '" + authSessionId + "' not found.", 404, mex);
      }
      else {
        authSession = serverSession.getAuthSession();
      }
    }
    
    final Map<String, Object> map = describeAuthSession(authSession);
    // Both keys are always present, and both are null when no server session holds this auth
    // session; the details renderer tests serversession.
    if (null != serverSession) {
      map.put("serversessionid", serverSession.getSessionId());
      map.put("serversession", describeServerSession(serverSession, con));
    } else {
      map.put("serversessionid", null);
      map.put("serversession", null);
    }
    return map;
  }
  
  private final BaseSession findServerSessionByAuthId(long authSessionId, final RequestContext ctx, final Connection con) throws WorkflowException
  {
    final long orgId = getOrgId();
    
    for (final Iterator<BaseSession> iterator = fetchServerSessions(orgId); iterator.hasNext();) {
      final BaseSession session = iterator.next();
      // The first session whose attached auth session carries the id wins, and sessions without
      // one are skipped.
      if (session.getAuthSession() != null && session.getAuthSession().getId() == authSessionId) {
            return session;
          }
        }
    
    return null;
  }
  
  /**
   * Fills the common fields, then the type-specific ones chosen by the numeric session type, then
   * times, status, origin address, country and browser.
   */
  private final Map<String, Object> describeServerSession(@NotNull final BaseSession session, final Connection con) throws SQLException, ServiceException
  {
    final int type = session.getSessionType();
    final Map<String, Object> map = new HashMap<>();
    
    map.put("id", session.getSessionId());
    map.put("type", type);
    map.put("typename", BaseSession.getSessionTypeName(type));
    
    // The logged-in SecSignID takes precedence over the plain username when it is set.
    if (session.getLoggedInSecSignId() != null) {
      map.put("username", session.getLoggedInSecSignId());
    } else {
      map.put("username", session.getUsername());
    }
    
    // Each case casts to the subclass it expects, so a session whose type code does not match its
    // class would throw ClassCastException. Types without a case get only the common fields.
    switch (type) {
      
      case 2:
        final OidcSession oidcSession = (OidcSession)session;
        final OidcClient client = oidcSession.getClient();
        if (client == null) {
          // A type-2 session whose client is missing fails the whole request with a
          // ServiceException rather than returning a partial map.
          throw new ServiceException("/rest/v1/ServerSession did not find the OIDC client object.");
        }
        map.put("clientid", client.getClientId());
        map.put("redirecturi", client.getRedirectUri());
        map.put("state", oidcSession.getState());
        map.put("nonce", oidcSession.getNonce());
        map.put("loginhint", oidcSession.getAuthSession() == null ? null : oidcSession.getAuthSession().getSecSignId());
        break;
      
      case 8:
        final AuthSession secsignIdSession = (AuthSession)session;
        // The authentication session of the transaction stands for the short-term token, and
        // for the long-term one too when the user stays logged in.
        final AuthenticationSession transaction = secsignIdSession.getAuthSession();
        map.put("clientid", secsignIdSession.getRemoteHost());
        map.put("state", transaction == null ? null : transaction.getStatus());
        map.put("loginhint", transaction == null ? null : transaction.getSecSignId());
        AuthenticationSession stt = transaction;
        if (null != stt) {
          map.put("shorttermtoken", JsonUtil.toJson(describeAuthSession(stt), true, true));
        }
        else {
          map.put("shorttermtoken", null);
        }
        // The long-term token is the same transaction, reported only when it is marked
        // stay-logged-in; otherwise the key is null.
        AuthenticationSession ltt = transaction != null && transaction.isStayLoggedIn() ? transaction : null;
        if (null != ltt) {
          map.put("longtermtoken", JsonUtil.toJson(describeAuthSession(ltt), true, true));
        }
        else {
          map.put("longtermtoken", null);
        }
        break;
        
      case 12:
        final OnboardingSession onboardingSession = (OnboardingSession)session;
        map.put("callbackurl", onboardingSession.getUserEmail());
        // If building the QR code or the URL fails, the failure is logged and the keys from the
        // failing call onward are left out. The remaining onboarding fields are still filled.
        try {
          map.put("qrcode", onboardingSession.createQrCode());
          map.put("url", onboardingSession.buildOnboardingUrl());
        } catch (WorkflowException wx) {
          Logger.warn(wx, "Can't get QR Code for server session");
        }
        map.put("tempOnboardingPass", onboardingSession.getPassword());
        map.put("extguid", onboardingSession.getUserDisplayName());
        break;
        
      case 7:
        final AzureAdSession azureAdSession = (AzureAdSession)session;
        map.put("identityprovidername", azureAdSession.getIdentityProvider() == null ? null : azureAdSession.getIdentityProvider().getName());
        break;
        
      case 17:
        final MobilePhoneServerSession mobilePhoneSession = (MobilePhoneServerSession)session;
        map.put("newmobilephonenumber", mobilePhoneSession.getNewMobilePhoneNumber());
        break;
        
      case 21:
        final EidServerSession eidSession = (EidServerSession)session;
        map.put("eidprocessstate", eidSession.getProcessState());
        map.put("redirecturl", eidSession.getRedirectUrl());
        map.put("errormessage", eidSession.getErrorMessage());
        map.put("eidrequest", eidSession.getEidRequest());
        map.put("switchedtomobile", Boolean.toString(eidSession.isSwitchedToMobile()));
        break;
        
      default:
        break;
    }
    
    map.put("datecreated", new Date(session.getCreatedTime()));
    map.put("timecreated", session.getCreatedTime());
    
    map.put("active", session.isActive());
    // Closed is tested before expired. A session that is both closed and expired therefore reports
    // 3/closed, and only one that is neither reports 1/active.
    map.put("status", session.isClosed() ? 3 : session.isExpired() ? 2 : 1);
    map.put("statusstr", session.isClosed() ? "closed" : session.isExpired() ? "expired" : "active");
    map.put("lastrefreshtime", session.getLastAccessTime());
    map.put("lastrefreshdate", new Date(session.getLastAccessTime()));
    map.put("timeexpiration", session.getExpirationTime());
    map.put("dateexpiration", new Date(session.getExpirationTime()));
    
    // Holds the resolved country id, where 0 means the country is unknown.
    long city = 0l;
    if (session.getAddress() != null) {
      try {
        IpCountryDao countryDao = DaoFactory.getDao(IpCountryDao.class);
        Long countryId = countryDao.resolveCountry(session.getAddress(), con);
        city = countryId == null ? 0L : countryId;
      }
      catch (Exception sqlx) {
        Logger.warn(sqlx, "Could not convert connection address to country");
      }
      map.put("hostaddress", session.getAddress().getHostAddress());
    } else {
      map.put("hostaddress", null);
    }
    // A null or 0 id from resolveCountry also gives somewhere, while a positive id is loaded
    // through CountryDao.
    map.put("country", city > 0l ? DaoFactory.getDao(CountryDao.class).findById(city, con) : "somewhere");
    
    map.put("useragent", session.getUserAgent());
    String browser = UserAgentParser.parseBrowserName(session.getUserAgent());
    // When the parser cannot name the browser, the raw user-agent string is shown in its place.
    if (browser.equals("unknown")) {
      browser = session.getUserAgent();
    }
    map.put("browsername", browser);
    
    AuthenticationSession authSession = session.getAuthSession();
    if (null != authSession) {
      map.put("authsessionid", authSession.getId());
      map.put("authsession", describeAuthSession(authSession));
    } else {
      // No authsession key is added in this case, only authsessionid set to null;
      // renderServerSessionDetails tests the authsession key.
      map.put("authsessionid", null);
    }
    
    return map;
  }
  
  /**
   * {@inheritDoc}
   */
@Override
public StringBuilder render()
  {
    // Mirrors the routing in doGet. AuthSession with any segment count other than 2 renders as a
    // list, and that includes the per-SecSignID listing.
    if (!hasPathSegments()) {
      return renderServerSession();
    } else if (!getPathSegment(0).equals("AuthSession")) {
        return renderServerSessionDetails();
    } else {
        if (getPathSegmentCount() != 2)
        {
          return renderServerAuthSession();
        }
        else
        {
          return renderServerAuthSessionDetails();
        }
    }
  }
  
  final private StringBuilder renderServerSession()
  {
    return renderList(responseData, "serversession", true);
  }
  
  final private StringBuilder renderServerAuthSession()
  {
    return renderList(responseData, "serverauthsession", true);
  }
  
  private final StringBuilder renderServerSessionDetails()
  {
    StringBuilder template = loadPattern("pattern/pattern_serversession_details.html");
    StringUtils.appendBlock(template, toText(responseData));
    // The nested auth session map is rendered as a second block only when describeServerSession
    // added one.
    if (null != responseData.get("authsession")) {
      StringUtils.appendBlock(template, toText((Map<String, Object>) responseData.get("authsession")));
    }
    
    return template;
  }
  
  private final StringBuilder renderServerAuthSessionDetails() {
    StringBuilder template = loadPattern("pattern/pattern_serverauthsession_details.html");
    StringUtils.appendBlock(template, toText(responseData));
    // The server session block follows only when getAuthSessionDetails found an owning server
    // session.
    if (null != responseData.get("serversession")) {
      StringUtils.appendBlock(template, toText((Map<String, Object>) responseData.get("serversession")));
      }
    
      return template;
   }

  /** The sessions of the organization that the server keeps; none on a server without sessions. */
  private Iterator<BaseSession> fetchServerSessions(long orgId) {
    WebServer server = getServer();
    // Only a SecSignIdServer supplies sessions. On any other server every list is empty and every
    // detail lookup ends in a 404.
    return server instanceof SecSignIdServer ? ((SecSignIdServer) server).sessionIterator(orgId) : Collections.emptyIterator();
  }

  /** The session of the organization with the number, or null. */
  private BaseSession findServerSession(String id, long orgId) {
    for (Iterator<BaseSession> it = fetchServerSessions(orgId); it.hasNext();) {
      BaseSession session = it.next();
      // The long id is turned into text and compared exactly: id '7' matches session 7, but '07'
      // does not.
      if (String.valueOf(session.getSessionId()).equals(id)) {
        return session;
      }
    }
    return null;
  }

  /** The authentication sessions of the organization's server sessions. */
  private Iterator<AuthenticationSession> listAuthSessions(long orgId) {
    List<AuthenticationSession> authSessions = new ArrayList<>();
    for (Iterator<BaseSession> it = fetchServerSessions(orgId); it.hasNext();) {
      // The auth sessions are copied into a list, so the returned iterator does not walk the live
      // session iterator.
      AuthenticationSession authSession = it.next().getAuthSession();
      if (authSession != null) {
        authSessions.add(authSession);
      }
    }
    return authSessions.iterator();
  }

  /** The authentication session of the organization with the id; MailException code 2 if there is none. */
  private AuthenticationSession getAuthSession(long authSessionId, long orgId) throws MailException {
    for (Iterator<AuthenticationSession> it = listAuthSessions(orgId); it.hasNext();) {
      AuthenticationSession authSession = it.next();
      if (authSession.getId() == authSessionId) {
        return authSession;
      }
    }
    // Code 2 marks the not-found case; getAuthSessionDetails catches it to fall back on the server
    // session.
    throw new MailException("There is no authentication session " + authSessionId + ".", 2);
  }

  /** The data of the authentication session. */
  private static Map<String, Object> describeAuthSession(AuthenticationSession authSession) {
    // A flat map of six fields, used nested in server session maps and as the token payload for
    // type-8 sessions.
    final Map<String, Object> map = new HashMap<>();
    map.put("id", authSession.getId());
    map.put("sessionid", authSession.getSessionId());
    map.put("secsignid", authSession.getSecSignId());
    map.put("mode", authSession.getMode());
    map.put("stayloggedin", authSession.isStayLoggedIn());
    map.put("status", authSession.getStatus());
    return map;
  }
}

/*
 * Turns a finished login into an OpenID Connect authorization-code response. After
 * setOidcParameters has stored the client, state, nonce, external GUID and session data,
 * updateStepSigners calls buildAuthorizationRedirect and hands back the resulting URL under the
 * key "sendredirect". That method checks the SecSign ID's permission for the client, opens an
 * OAuth session that issues the code, appends code and state to the client's redirect URI and
 * records a usage-log entry. completeLogin closes this session once the parent has completed it.
 * The getOptional accessors expose client values, or null while no client is set.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.SecSignIDUseType;

/**
 * Login handler for OIDC authorization. setOidcParameters must supply the client before
 * updateStepSigners runs, because the redirect is built from it.
 */
public class OidcLoginHandler extends LoginSession {

	private OidcClient _oidcClient;
	private String _state;
	private String _externalGuid;
	private String _nonce;
	private String _sessionData;


	public OidcLoginHandler(String sessionKey, String userName, InetAddress address,
			String userAgent, Long orgId) {
		super(sessionKey, userName, address, userAgent, orgId);
	}
	
	@Override
	protected Map<String, Object> completeLogin(String loginName, BaseRequestHandler caller, RequestContext rc,
			Connection db) throws WorkflowException {
		// The parent's result is kept and returned; if the parent throws WorkflowException, close
		// is skipped.
		Map<String, Object> result = super.completeLogin(loginName, caller, rc, db);
		close();	
		return result;
	}

	@Override
	public Map<String, Object> updateStepSigners(String targetURL, Connection db) throws WorkflowException {
		try {
			Map<String, Object> lResults = new HashMap<String, Object>();
			String sRedirectUri = this.buildAuthorizationRedirect(db);
			lResults.put("sendredirect", sRedirectUri);	
			return lResults;
		} catch (OAuthRequestException e) {
			Logger.error("OAuthException on getOAuthTokenRedirectUri for User to the connected service '" + targetURL + "'");
			throw new WorkflowException(e.getMessage(),e);
		}
	}

	public String buildAuthorizationRedirect(Connection db) throws OAuthRequestException {
		String secSignIdTextual = this.getSecSignId().getIdName();
		//checking authorization for the login
		Logger.info("Check permissions of SecSignID '" + secSignIdTextual + "' to generate an OAuth authorization code.");
		OidcAuthorizationChecker lAuthChecker = new OidcAuthorizationChecker(RequestContext.getCurrent(), null);
		try 
		{
			// A refused check and a ServiceException from the database both end in
			// OAuthRequestException, so a code is issued only when isAuthorized returns true.
			if(!lAuthChecker.isAuthorized(
					_oidcClient.getId().longValue(), 
					secSignIdTextual, 
					this.getOrgId(),
					db))
			{
				throw new OAuthRequestException(
						"The SecSign ID '" + secSignIdTextual 
						+ "' is not allowed to have an OAuth authorization code "
						+ "generated for a log-in at the OIDC client with ID " + _oidcClient.getId()
						+ ".",
						3);
			}
		} 
		catch (ServiceException ex) 
		{
			throw new OAuthRequestException(
					"Could not check in the database if the SecSign ID '" + secSignIdTextual 
					+ "' is allowed to have an OAuth authorization code "
					+ "generated for a log-in at the OIDC client with ID " + _oidcClient.getId()
					+ ".",
					3,
					ex);
		}
		
		//--- Select an existing session that was authenticated before.		
		AuthenticationSession lAuthenticationSession = this.getAuthSession();
		// null when there is no earlier authentication session, otherwise that session's
		// stay-logged-in flag; it is passed on to the new OAuth session.
		Boolean lSessionTrusted = (lAuthenticationSession == null ? null : lAuthenticationSession.isStayLoggedIn());
		
		// generate new session
		OAuthSession lSession = OAuthTokenService.getInstance().createSession(
				secSignIdTextual,
				this._externalGuid,
				this._nonce, 
				this._sessionData, 
				this._oidcClient, 
				lSessionTrusted,
				(int) this.sessionTimeout);
		
		//Build the redirect URL
		String sRedirectURL = this._oidcClient.getRedirectUri();
		// Joins with '&' when the redirect URI already has a query and with '?' otherwise:
		// "/cb?x=1" becomes "/cb?x=1&code=…" and "/cb" becomes "/cb?code=…". The state parameter
		// is added only when the request supplied one.
		if(sRedirectURL.indexOf('?') > 0)
			sRedirectURL = sRedirectURL + '&';
		else
			sRedirectURL = sRedirectURL + '?';
		sRedirectURL += "code=" + StringUtils.urlEncode(lSession.getAuthorizationCode().getToken());
		if(null!= this._state)
			sRedirectURL += "&state=" + StringUtils.urlEncode(this._state);
		UsageLogBl lUsageLogBl = DaoFactory.getDao(UsageLogBl.class);
		// A failed usage-log insert is only logged; the redirect URL is still returned.
		try {
			SecSignIDUse lUsageLog = new SecSignIDUse();
			lUsageLog.setSecSignIdKey(this.getSecSignId().getId());
			lUsageLog.setUseType(SecSignIDUseType.UseType.USE_TYPE_OIDC_SP_LOGIN);
			lUsageLog.setServiceUrl(this._oidcClient.getRedirectUri());
			lUsageLog.setProtocol("OIDC");
			lUsageLog.setServiceName(this._oidcClient.getName());
			lUsageLog.setIpAddress(this.getAddress() == null ? null : this.getAddress().getHostAddress());
			lUsageLog.setHostName(this.getRemoteHost());
			lUsageLog.setUseDate(new Date());
			lUsageLogBl.insert(lUsageLog, db);
		} catch (ValidationException | ServiceException | SQLException e) {
			Logger.error(e, "Can't set login history for OIDC login of '" + this.getSecSignId().getIdName() + "'.");
		}
		Logger.debug("SecSign ID with the external GUID " + this._externalGuid
				+ " has authenticated. Redirecting the browser to '" 
				+ this._oidcClient.getRedirectUri()
				+ "' as specified in the OpenID Connect Authorize request for client '" + this._oidcClient.getClientId() + "'.");
		return sRedirectURL;
	}

	@Override
	public boolean startLoginSession(SecSignID secsignId, BaseRequestHandler caller, RequestContext rc, Connection db)
			throws WorkflowException {
		// Returns true whatever the parent call did; failures reach the caller only as
		// WorkflowException.
		super.startLoginSession(secsignId, caller, rc, db);
		return true;
	}

	@Override
	public void setUserName(String loginName) {
		super.setUserName(loginName);
	}

	public void setOidcParameters(
		String externalGuid,
		String nonce,
		String sessionData,
		OidcClient oidcClient,
		String state
	) {
		this._externalGuid = externalGuid;
		this._nonce = nonce;
		this._sessionData = sessionData;
		this._oidcClient = oidcClient;
		this._state = state;
	}

	@Override
	public String getOptionalTarget() {
		return _oidcClient != null ? _oidcClient.getClientId() : null;
	};

	@Override
	public String getOptionalToken() {
		return _oidcClient != null ? _oidcClient.getToken() : null;
	};

	@Override
	public byte[] getOptionalBytes() {
		return _oidcClient != null ? _oidcClient.getBinaryData() : null;
	}
}

/*
 * Serves the OpenID Connect identity broker endpoints and routes each call by URL kind to one of
 * six handlers: the authorization redirect, the login callback, onboarding done, enrollment,
 * authorize done and logout. Each request runs inside a fresh request context and one database
 * connection opened by handleRequest. The context is committed when the handler returns and rolled
 * back, with a login error page, when it throws one of the listed checked exceptions. The login
 * callback fills the fields in a fixed order (identityBrokerRequest, tokenResponse,
 * identityProvider, username, secSignId), and the later helpers read them without checking them
 * again. That callback exchanges the code for tokens, checks the required group, then finds or
 * onboards the internal SecSign ID, refreshes its profile from the Graph API, the userinfo
 * endpoint or the token claims, and redirects through a new session.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.bo.ExtUserTGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.OidcAutoGroup;
import welroren.mobile.bo.OidcAutoType;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.SecSignIDUseType;
import welroren.mobile.bo.UsrTyGrpExtGrpMap;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.UserGroupAttribute;
import welroren.user.bo.UserStatus;

/**
 * Keeps per-request state in mutable fields. The constructor binds one request's parameters, and
 * dispatchRequest reads them again from getRequest before routing, so the handler methods only
 * work after handleRequest has set up the connection and context.
 */
final class IdentityBrokerLoginHandler extends BaseRequestHandler {

	/**
	 * Opened in handleRequest and passed to every DAO and service call, so all writes of one
	 * request share a single transaction; only handleRequest commits, rolls back or closes it.
	 */
	private Connection connection;
	/**
	 * Created fresh for each request in handleRequest; supplies the licence check, the server and
	 * connection settings used to build HTTP clients, and the commit and rollback of the
	 * connection.
	 */
	private RequestContext transactionManager;
	/**
	 * Set by findSecSignId or createSecSignIdOnboarding; rejectDeactivatedUser, updateIdProfile,
	 * resolveRedirectUrl and sendLoginRedirect all dereference it, so they may only run after one
	 * of those two has returned a non-null value.
	 */
	private SecSignID secSignId;
	/**
	 * Built from the provider name taken from the URL path; holds the token exchange result, the
	 * claims read through getClaim and the provider configuration used by nearly every helper.
	 */
	private IdentityBrokerRequest identityBrokerRequest;
	/**
	 * Assigned in processLoginCall right after the token request and again in
	 * checkGroupMembership; the profile builders read claim names, client credentials and the
	 * redirect URI from it.
	 */
	private OidcIdentityProv identityProvider;
	/**
	 * Starts as the constructor's parameters and is replaced by getRequest() at the start of
	 * dispatchRequest, before any handler reads it.
	 */
	private HttpRequest3 requestParams;
	/**
	 * Value of the "username" claim; it is the key for the external GUID and name lookups, the
	 * account name for onboarding and the user name of the created sessions.
	 */
	private String username;
	/**
	 * Optional login onboarding session, found either from the secsign-server-login-onboarding
	 * parameter or from a "losp_" state value; when it is non-null, sendLoginRedirect routes the
	 * browser through it instead of to the target URL.
	 */
	private LoginSession onboardingHandler;

	/**
	 * Token set from the authorization code exchange; it is handed to every Graph or OAuth client
	 * built later, so those clients act with the user's delegated token.
	 */
	private DelegatedTokenInfo tokenResponse;

	IdentityBrokerLoginHandler(WebServerConnection webServerConnection, HttpRequest3 params,
			EntityKind entityKind, Long orgId,
			BaseSession session) {
		// Only the request parameters are kept locally; all other arguments go to the base
		// handler, which provides requestUrl, the session lookup and the redirect helpers used
		// here.
		super(webServerConnection, params, entityKind, orgId, session);
		this.requestParams = params;
	}

	@Override
	protected void processRequest() {
		// Single entry point from the base class; all the work and its transaction handling happen
		// in handleRequest.
		handleRequest();
	}

	private final void handleRequest() {
		// A new context is created before the connection is opened, because openConnection takes
		// it and rollback and closeConnection later need the same one.
		transactionManager = RequestContext.newContext();
		try {
			connection = openConnection(transactionManager);
			dispatchRequest();
			// Commit happens only after dispatchRequest returns normally, which includes the paths
			// that showed an error page and returned without throwing.
			transactionManager.commit(connection);
		} catch (IOException | SQLException | ParseException | LoginException | ServiceException | WorkflowException
				| IdentityBrokerException e) {

			// Rolling back before the error page is shown undoes anything this request already
			// wrote, for example a user created during automatic onboarding that then failed to
			// get its groups. Runtime exceptions are not caught here and skip the rollback,
			// although the finally block still closes the connection.
			transactionManager.rollback(connection, "Open ID Connect Identity Broker request failed", e);
			// Every failure that reaches this point shows the same error page with code 70000005,
			// whatever the original exception was.
			showLoginError(Messages.errorUrl(70000005), e, connection);
		} finally {
			// Runs on every path, including after a rollback or when openConnection itself threw.
			transactionManager.closeConnection(connection);
		}
	}

	/**
	 * This method composes the authorization request for an OIDC Identityprovider
	 * and redirects to this URL.
	 *
	 * @throws IdentityBrokerException
	 */
	private final void processAuthorization() throws IdentityBrokerException {
		Logger.info("Process Open ID Identity Broker Authorization Call");
		// Strips the leading slash and the fixed prefix to get the provider name. For example,
		// "/OpenIDIdentityBrokerAuthorization/corp" has a 34-character prefix plus the slash, so
		// substring(35) yields "corp". Routing must only send paths with this prefix here.
		String s = requestUrl.getPath().substring(1 + "OpenIDIdentityBrokerAuthorization/".length());
		identityBrokerRequest = new IdentityBrokerRequest(s, getOrgId());
		String onboardingName = getParameter("secsign-server-login-onboarding");
		// An unknown or missing onboarding name leaves onboardingHandler null, and then no relay
		// state is sent to the provider.
		onboardingHandler = (LoginSession) findSession(onboardingName, true);
		// The "losp_" marker lets processLoginCall recognise the state value when the provider
		// sends it back and recover the onboarding session name from it.
		final String relayState = onboardingHandler != null ? "losp_" + onboardingName : null;
		final String authorizationURL = identityBrokerRequest.buildAuthorizationUrl(relayState, connection);

		// A null authorization URL means buildAuthorizationUrl could not resolve the provider name
		// from the path, so error code 70000004 is shown instead of a redirect.
		if (authorizationURL == null) {
			Logger.error(
					"Can't resolve OIDC authorization URL for identityProviderName=\"" + s + "\"");
			showLoginError(
					Messages.appendErrorCode(Messages.baseErrorUrl(getPath()),
							70000004),
					null, connection);
		} else {
			// A 303 response makes the browser fetch the provider's authorization endpoint with a
			// GET.
			redirect(authorizationURL, 303, null);
		}
	}

	/**
	 * Returns true only after it has already shown the error page, so the caller must stop
	 * processing at once. Only the status equal to EmailValidator.STATUS_ACTIVE lets the login go
	 * on.
	 */
	private final boolean rejectDeactivatedUser() throws IdentityBrokerException {
		try {
			UserStatusDao2 statusdao = new UserStatusDao2(this.transactionManager, this.getDatabase());
			// Reads the current status row of the user the found SecSign ID belongs to, so
			// secSignId must already be set.
			UserStatus status = statusdao.findCurrentStatus(this.connection, this.secSignId.getUserIdId());
			if (status.getUserStatusTypeId().longValue() == EmailValidator.STATUS_ACTIVE) {
				return false;
			} else {
				// A localized message with id 30000301 in the request language, used in place of
				// an error URL.
				String msg = Messages.getMessage(getLanguage(), 30000301, this.getPath());

				Logger.warn("Can't login user by OIDC, as the internal user '" + this.secSignId
						+ "' is deactivated (userStatusType=" + status.getUserStatusTypeId() + ").");
				showLoginError(msg, null, this.connection);
				return true;
			}
		} catch (SQLException e) {
			Logger.error(e);
			final String msg = "Can't check state for OIDC Login of internal user '" + this.secSignId.getName()
					+ "'.";
			Logger.error(msg);
			// A database failure becomes an IdentityBrokerException with code 6, which sends
			// handleRequest into its rollback and generic error page.
			throw new IdentityBrokerException(msg, 6);
		}
	}

	/**
	 *
	 * @return the profile of the azure user
	 * @throws ParseException
	 * @throws ServiceException
	 */
	private final IdProfile buildProfileFromAzure() throws ServiceException, ParseException {

		// The organization's profile configuration decides, one attribute at a time, whether
		// provider data may overwrite the stored value. Only an explicit Boolean.FALSE turns an
		// attribute off, so a null flag behaves like an enabled one.
		IdProfileConf conf;
		try {
			conf = ServiceLocator.getInstance().getIdProfileConfigService().getConfig(getOrgId());
		} catch (ServiceException | SQLException e) {
			throw new ServiceException(
					e.getClass().getSimpleName() + " on getProfileConfiguration for Azure AD attributes overwrite", e);
		}

		// The same switch between HTTP client implementations is read from the server settings
		// before each Graph or OAuth client is built in this handler.
		boolean useJdkUrlConnection = this.transactionManager.getServerSettings().isUseJdkUrlConnection();
		final AzureAdUserSearch azureClient = new AzureAdUserSearch(this.identityProvider.getAuthority(),
				this.transactionManager.getConnectionSettings(), this.identityProvider.getClientId(), this.identityProvider.getClientSecret(),
				this.identityProvider.getRedirectUri(),
				this.tokenResponse, useJdkUrlConnection);

		// The Graph search is keyed by the username claim read directly from the request, which is
		// the same claim processLoginCall stored in the username field.
		final String loginName = identityBrokerRequest.getClaim("username");
		final IdProfile idProfile = azureClient.search(loginName);

		// Collects the names of enabled attributes the directory left empty. A disabled attribute
		// is set to null but never listed, so the updater sees the two cases differently.
		List<String> updateNullAttributes = new ArrayList<>();

		// The same pattern repeats for each of twelve attributes. For example, with getCityFEx()
		// FALSE the city becomes null and is not listed; with it TRUE or null and an empty city
		// from Graph, "city" is listed.
		if (Boolean.FALSE.equals(conf.getEmailAddressFEx())) {
			idProfile.setEmailAddress(null);
		} else if (StringUtils.isEmpty(idProfile.getEmailAddress())) {
			updateNullAttributes.add("emailAddress");
		}

		if (Boolean.FALSE.equals(conf.getLastNameFEx())) {
			idProfile.setLastName(null);
		} else if (StringUtils.isEmpty(idProfile.getLastName())) {
			updateNullAttributes.add("lastName");
		}

		if (Boolean.FALSE.equals(conf.getFirstNameFEx())) {
			idProfile.setFirstName(null);
		} else if (StringUtils.isEmpty(idProfile.getFirstName())) {
			updateNullAttributes.add("firstName");
		}

		if (Boolean.FALSE.equals(conf.getCompanyNameFEx())) {
			idProfile.setCompanyName(null);
		} else if (StringUtils.isEmpty(idProfile.getCompanyName())) {
			updateNullAttributes.add("companyName");
		}

		if (Boolean.FALSE.equals(conf.getDepartmentFEx())) {
			idProfile.setDepartment(null);
		} else if (StringUtils.isEmpty(idProfile.getDepartment())) {
			updateNullAttributes.add("department");
		}

		if (Boolean.FALSE.equals(conf.getLanguageFEx())) {
			idProfile.setLanguage(null);
		} else if (StringUtils.isEmpty(idProfile.getLanguage())) {
			updateNullAttributes.add("language");
		}

		if (Boolean.FALSE.equals(conf.getMobilPhoneNrFEx())) {
			idProfile.setMobilPhoneNr(null);
		} else if (StringUtils.isEmpty(idProfile.getMobilPhoneNr())) {
			updateNullAttributes.add("mobilPhoneNr");
		}

		if (Boolean.FALSE.equals(conf.getCityFEx())) {
			idProfile.setCity(null);
		} else if (StringUtils.isEmpty(idProfile.getCity())) {
			updateNullAttributes.add("city");
		}

		if (Boolean.FALSE.equals(conf.getCountryFEx())) {
			idProfile.setCountry(null);
		} else if (StringUtils.isEmpty(idProfile.getCountry())) {
			updateNullAttributes.add("country");
		}

		if (Boolean.FALSE.equals(conf.getZipCodeFEx())) {
			idProfile.setZipCode(null);
		} else if (StringUtils.isEmpty(idProfile.getZipCode())) {
			updateNullAttributes.add("zipCode");
		}

		if (Boolean.FALSE.equals(conf.getStateFEx())) {
			idProfile.setState(null);
		} else if (StringUtils.isEmpty(idProfile.getState())) {
			updateNullAttributes.add("state");
		}

		if (Boolean.FALSE.equals(conf.getAddress1FEx())) {
			idProfile.setAddress1(null);
		} else if (StringUtils.isEmpty(idProfile.getAddress1())) {
			updateNullAttributes.add("address1");
		}

		// Hands the collected names to the profile in the order they were checked.
		idProfile.setNullColumns(updateNullAttributes.toArray(new String[] {}));

		// Email and mobile number are marked verified whenever a value is left after filtering, so
		// a disabled or empty attribute is always marked unverified.
		if (StringUtils.isNotEmpty(idProfile.getEmailAddress())) {
			idProfile.setEmailAddressVerifd(true);
		} else {
			idProfile.setEmailAddressVerifd(false);
		}
		if (StringUtils.isNotEmpty(idProfile.getMobilPhoneNr())) {
			idProfile.setMobilPhoneNrVerifd(true);
		} else {
			idProfile.setMobilPhoneNrVerifd(false);
		}

		return idProfile;
	}

	/**
	 *
	 * @return the profile of the external user built from the user info of the identity provider
	 * @throws ParseException
	 * @throws ServiceException
	 * @throws IOException
	 */
	private final IdProfile buildProfileFromClaims() throws ServiceException, ParseException, IOException {

		// Unlike the Graph path, this builder starts from an empty profile and fills it from a
		// userinfo request made with the delegated token. The configured claim name for each
		// attribute comes from the identity provider record.
		IdProfileConf conf;
		try {
			conf = ServiceLocator.getInstance().getIdProfileConfigService().getConfig(getOrgId());
		} catch (ServiceException | SQLException e) {
			throw new ServiceException(
					e.getClass().getSimpleName() + " on getProfileConfiguration for Azure AD attributes overwrite", e);
		}

		final IdProfile idProfile = new IdProfile();

		boolean useJdkUrlConnection = this.transactionManager.getServerSettings().isUseJdkUrlConnection();
		final OAuthClient client = new OAuthClient(this.identityProvider.getAuthority(),
				this.identityProvider.getUserInfoEndpoint(), this.transactionManager.getConnectionSettings(), null,
				this.identityProvider.getClientId(), this.identityProvider.getClientSecret(), this.identityProvider.getRedirectUri(),
				this.tokenResponse, useJdkUrlConnection);

		// Makes an HTTP call to the provider's userinfo endpoint; an IOException or ParseException
		// from it propagates up to handleRequest and rolls back the login.
		final JsonObject userInfo = client.fetchUserInfo();

		List<String> updateNullAttributes = new ArrayList<>();

		// Each switchable attribute is either forced to null when its flag is FALSE or copied from
		// the response, and listed for nulling when the copied value is empty.
		if (Boolean.FALSE.equals(conf.getFirstNameFEx())) {
			idProfile.setFirstName(null);
		} else {
			final String firstName = userInfo.getString(this.identityProvider.getFirstNameClaim());
			idProfile.setFirstName(firstName);
			if (StringUtils.isEmpty(firstName)) {
				updateNullAttributes.add("firstName");
			}
		}
		if (Boolean.FALSE.equals(conf.getLastNameFEx())) {
			idProfile.setLastName(null);
		} else {
			final String lastName = userInfo.getString(this.identityProvider.getLastNameClaim());
			idProfile.setLastName(lastName);
			if (StringUtils.isEmpty(lastName)) {
				updateNullAttributes.add("lastName");
			}
		}

		if (Boolean.FALSE.equals(conf.getDepartmentFEx())) {
			idProfile.setDepartment(null);
		} else {
			final String department = userInfo.getString(this.identityProvider.getDepartmentClaim());
			idProfile.setDepartment(department);
			if (StringUtils.isEmpty(department)) {
				updateNullAttributes.add("department");
			}
		}

		if (Boolean.FALSE.equals(conf.getEmailAddressFEx())) {
			idProfile.setEmailAddress(null);
		} else {
			String emailAdress = userInfo.getString(this.identityProvider.getEmailClaim());
			idProfile.setEmailAddress(emailAdress);
			if (StringUtils.isEmpty(emailAdress)) {
				updateNullAttributes.add("emailAddress");
			}
		}

		if (Boolean.FALSE.equals(conf.getUpnFEx())) {
			idProfile.setUserPrincipalName(null);
		} else {
			String userPrincipalName = userInfo.getString(this.identityProvider.getUpnClaim());
			idProfile.setUserPrincipalName(userPrincipalName);
			if (StringUtils.isEmpty(userPrincipalName)) {
				updateNullAttributes.add("userPrincipalName");
			}
		}

		if (Boolean.FALSE.equals(conf.getCompanyNameFEx())) {
			idProfile.setCompanyName(null);
		} else {
			final String companyName = userInfo.getString(this.identityProvider.getCompanyNameClaim());
			idProfile.setCompanyName(companyName);
			if (StringUtils.isEmpty(companyName)) {
				updateNullAttributes.add("companyName");
			}
		}

		if (Boolean.FALSE.equals(conf.getCountryFEx())) {
			idProfile.setCountry(null);
		} else {
			final String country = userInfo.getString(this.identityProvider.getCountryClaim());
			idProfile.setCountry(country);
			if (StringUtils.isEmpty(country)) {
				updateNullAttributes.add("country");
			}
		}

		if (Boolean.FALSE.equals(conf.getStateFEx())) {
			idProfile.setState(null);
		} else {
			final String state = userInfo.getString(this.identityProvider.getStateClaim());
			idProfile.setState(state);
			if (StringUtils.isEmpty(state)) {
				updateNullAttributes.add("state");
			}
		}

		// The AD object GUID and SID have no configuration flag, so they are always taken from the
		// response and listed for nulling when empty.
		final String adObjectGuid = userInfo.getString(this.identityProvider.getAdObjectGuidClaim());
		idProfile.setAdObjectGUID(adObjectGuid);
		if (StringUtils.isEmpty(adObjectGuid)) {
			updateNullAttributes.add("adObjectGUID");
		}

		final String adObjectSid = userInfo.getString(this.identityProvider.getAdObjectSidClaim());
		idProfile.setAdObjectSid(adObjectSid);
		if (StringUtils.isEmpty(adObjectSid)) {
			updateNullAttributes.add("adObjectSid");
		}

		if (Boolean.FALSE.equals(conf.getPositionFEx())) {
			idProfile.setPosition(null);
		} else {
			final String position = userInfo.getString(this.identityProvider.getPositionClaim());
			idProfile.setPosition(position);
			if (StringUtils.isEmpty(position)) {
				updateNullAttributes.add("position");
			}
		}

		// Language, mobile number, city, zip code and address are never read from the userinfo
		// response. Each of them is listed for nulling whenever the fresh profile holds no value
		// for it. No verified flags are set on this path.
		if (StringUtils.isEmpty(idProfile.getLanguage())) {
			updateNullAttributes.add("language");
		}

		if (StringUtils.isEmpty(idProfile.getMobilPhoneNr())) {
			updateNullAttributes.add("mobilPhoneNr");
		}

		if (StringUtils.isEmpty(idProfile.getCity())) {
			updateNullAttributes.add("city");
		}

		if (StringUtils.isEmpty(idProfile.getZipCode())) {
			updateNullAttributes.add("zipCode");
		}

		if (StringUtils.isEmpty(idProfile.getAddress1())) {
			updateNullAttributes.add("address1");
		}

		idProfile.setNullColumns(updateNullAttributes.toArray(new String[] {}));
		return idProfile;
	}

	/**
	 * Builds the same attributes as buildProfileFromClaims, but reads them through getClaim from
	 * the claims already held by the request instead of making a userinfo call. That is why only
	 * ServiceException can escape it.
	 */
	private final IdProfile buildProfileFromDirectClaims() throws ServiceException {

		IdProfileConf conf;
		try {
			// The configuration lookup failure is wrapped in the same way as in the other two
			// builders, so the caller sees a ServiceException for any of them.
			conf = ServiceLocator.getInstance().getIdProfileConfigService().getConfig(getOrgId());
		} catch (ServiceException | SQLException e) {
			throw new ServiceException(
					e.getClass().getSimpleName() + " on getProfileConfiguration for Azure AD attributes overwrite", e);
		}

		final IdProfile idProfile = new IdProfile();
		List<String> updateNullAttributes = new ArrayList<>();

		// The FALSE-flag, copy and empty-check pattern here matches the userinfo builder attribute
		// for attribute, which keeps the stored profile the same whichever source the provider
		// uses.
		if (Boolean.FALSE.equals(conf.getFirstNameFEx())) {
			idProfile.setFirstName(null);
		} else {
			final String firstName = identityBrokerRequest.getClaim(this.identityProvider.getFirstNameClaim());
			idProfile.setFirstName(firstName);
			if (StringUtils.isEmpty(firstName)) {
				updateNullAttributes.add("firstName");
			}
		}
		if (Boolean.FALSE.equals(conf.getLastNameFEx())) {
			idProfile.setLastName(null);
		} else {
			final String lastName = identityBrokerRequest.getClaim(this.identityProvider.getLastNameClaim());
			idProfile.setLastName(lastName);
			if (StringUtils.isEmpty(lastName)) {
				updateNullAttributes.add("lastName");
			}
		}

		if (Boolean.FALSE.equals(conf.getDepartmentFEx())) {
			idProfile.setDepartment(null);
		} else {
			final String department = identityBrokerRequest.getClaim(this.identityProvider.getDepartmentClaim());
			idProfile.setDepartment(department);
			if (StringUtils.isEmpty(department)) {
				updateNullAttributes.add("department");
			}
		}

		if (Boolean.FALSE.equals(conf.getEmailAddressFEx())) {
			idProfile.setEmailAddress(null);
		} else {
			String emailAdress = identityBrokerRequest.getClaim(this.identityProvider.getEmailClaim());
			idProfile.setEmailAddress(emailAdress);
			if (StringUtils.isEmpty(emailAdress)) {
				updateNullAttributes.add("emailAddress");
			}
		}

		if (Boolean.FALSE.equals(conf.getUpnFEx())) {
			idProfile.setUserPrincipalName(null);
		} else {
			String userPrincipalName = identityBrokerRequest.getClaim(this.identityProvider.getUpnClaim());
			idProfile.setUserPrincipalName(userPrincipalName);
			if (StringUtils.isEmpty(userPrincipalName)) {
				updateNullAttributes.add("userPrincipalName");
			}
		}

		if (Boolean.FALSE.equals(conf.getCompanyNameFEx())) {
			idProfile.setCompanyName(null);
		} else {
			final String companyName = identityBrokerRequest.getClaim(this.identityProvider.getCompanyNameClaim());
			idProfile.setCompanyName(companyName);
			if (StringUtils.isEmpty(companyName)) {
				updateNullAttributes.add("companyName");
			}
		}

		if (Boolean.FALSE.equals(conf.getCountryFEx())) {
			idProfile.setCountry(null);
		} else {
			final String country = identityBrokerRequest.getClaim(this.identityProvider.getCountryClaim());
			idProfile.setCountry(country);
			if (StringUtils.isEmpty(country)) {
				updateNullAttributes.add("country");
			}
		}

		if (Boolean.FALSE.equals(conf.getStateFEx())) {
			idProfile.setState(null);
		} else {
			final String state = identityBrokerRequest.getClaim(this.identityProvider.getStateClaim());
			idProfile.setState(state);
			if (StringUtils.isEmpty(state)) {
				updateNullAttributes.add("state");
			}
		}

		// As in the userinfo builder, the GUID and SID are copied without a flag check.
		final String adObjectGuid = identityBrokerRequest.getClaim(this.identityProvider.getAdObjectGuidClaim());
		idProfile.setAdObjectGUID(adObjectGuid);
		if (StringUtils.isEmpty(adObjectGuid)) {
			updateNullAttributes.add("adObjectGUID");
		}

		final String adObjectSid = identityBrokerRequest.getClaim(this.identityProvider.getAdObjectSidClaim());
		idProfile.setAdObjectSid(adObjectSid);
		if (StringUtils.isEmpty(adObjectSid)) {
			updateNullAttributes.add("adObjectSid");
		}

		if (Boolean.FALSE.equals(conf.getPositionFEx())) {
			idProfile.setPosition(null);
		} else {
			final String position = identityBrokerRequest.getClaim(this.identityProvider.getPositionClaim());
			idProfile.setPosition(position);
			if (StringUtils.isEmpty(position)) {
				updateNullAttributes.add("position");
			}
		}

		// These five attributes have no claim mapping, so an empty value on the fresh profile
		// always lands in the null-column list.
		if (StringUtils.isEmpty(idProfile.getLanguage())) {
			updateNullAttributes.add("language");
		}

		if (StringUtils.isEmpty(idProfile.getMobilPhoneNr())) {
			updateNullAttributes.add("mobilPhoneNr");
		}

		if (StringUtils.isEmpty(idProfile.getCity())) {
			updateNullAttributes.add("city");
		}

		if (StringUtils.isEmpty(idProfile.getZipCode())) {
			updateNullAttributes.add("zipCode");
		}

		if (StringUtils.isEmpty(idProfile.getAddress1())) {
			updateNullAttributes.add("address1");
		}

		idProfile.setNullColumns(updateNullAttributes.toArray(new String[] {}));
		return idProfile;
	}

	/**
	 * Updates the profile of this user.
	 *
	 * @param idProfile
	 *
	 * @throws IdentityBrokerException
	 */
	private final void updateIdProfile(IdProfile idProfile) throws IdentityBrokerException {
		// Writes the built profile of an existing user; any failure or unexpected row count aborts
		// the whole login through code 6.
		IdProfileUpdater updater = new IdProfileUpdater(this.transactionManager, this.getDatabase());
		// The modifier profile carries only the user's own id and is passed as the second argument
		// of update, next to the new values.
		final IdProfile idProfileModifier = new IdProfile();
		long numUpdated;
		idProfileModifier.setUserIdId(this.secSignId.getUserIdId());
		try {
			// update returns the number of affected rows, which is checked below.
			numUpdated = updater.update(idProfile, idProfileModifier, this.connection);
		} catch (ValidationException | ServiceException | SQLException e) {
			throw new IdentityBrokerException(
					"Could not update the IdProfile of ''" + this.secSignId.getSecSignId()
					+ "' with the claims delivered by the identity provider: " + e.getMessage(),
					6);
		}
		// Exactly one profile row must change; 0, meaning no profile row was found, or more than
		// one both raise code 6 and roll back the request.
		if (1L != numUpdated) {
			throw new IdentityBrokerException(
					"The update of the IdProfile of ''" + this.secSignId.getSecSignId()
					+ "' with the claims delivered by the identity provider updated " + numUpdated
					+ " rows instead of 1.",
					6);
		}
		// Only the first name, last name and department are logged, not the whole profile.
		Logger.info("Updated the profile of ''" + this.secSignId.getSecSignId()
				+ "' with the claims delivered by the identity provider:" + "  first name = '"
				+ idProfile.getFirstName() + "', last name = '"
				+ idProfile.getLastName() + "', department = '" + idProfile.getDepartment() + "'.");
	}

	/**
	 * Get the path for a redirect response after login or onboarding.
	 *
	 * If no <b>secsign-target-path</b> query parameter is given, the <b>UrlAfterLogin</b>
	 * user group attribute (prefixed with the base URL) is used, else the URL configured
	 * at the identity provider. Otherwise the path is "/".
	 *
	 * @return the url
	 * @throws ServiceException
	 * @throws IdentityBrokerException
	 */
	private final String resolveRedirectUrl() throws ServiceException, IdentityBrokerException {
		// Without a usable target path, the result is built in up to three layers: "/" at first,
		// then the provider's UrlAfterLogin if it is set, then the user group attribute if exactly
		// one non-empty value exists.
		String url = "/";
		String targetPath = requestParams.getParameter("secsign-target-path");
		// A missing value, a single space or "/" all count as no target path. For example,
		// "/portal" is returned as it is, while "/" falls through to the configured defaults.
		final boolean hasTargetPath = targetPath != null && !" ".equals(targetPath) && !"/".equals(targetPath);
		final String baseUrl = UrlUtils.getServiceUrl(getOrgId());
		if (!hasTargetPath) {
			// The provider's value is only a fallback; a matching user group attribute below
			// replaces it.
			if (this.identityProvider != null && StringUtils.isNotEmpty(this.identityProvider.getUrlAfterLogin())) {
				url = this.identityProvider.getUrlAfterLogin();
			}

			final UserGroupAttributeDao dao = new UserGroupAttributeDao(this.transactionManager,
					this.getDatabase());
			try {

				// Looks up the "UrlAfterLogin" attributes of the groups of the user secSignId
				// belongs to, so secSignId must be set before this call.
				final List<UserGroupAttribute> userGroupAttributes = dao.findAttributes(this.secSignId.getUserIdId(),
						"UrlAfterLogin", this.connection);

				// No match, or several matches that would be ambiguous, keeps the URL chosen so
				// far.
				if (userGroupAttributes.size() != 1) {
					return url;
				}

				final String urlAfterLogin = userGroupAttributes.get(0).getAttributeValue();

				if (StringUtils.isEmpty(urlAfterLogin)) {
					return url;
				}

				// Plain concatenation with no separator inserted, so the attribute value is
				// appended to the service URL exactly as stored.
				url = baseUrl + urlAfterLogin;
			} catch (SQLException e) {
				String msg = "Could not fetch usergroup url during an identity broker login attempt."
						+ " conflicted identity broker: '" + identityBrokerRequest.getIdentityProvider().getName()
						+ "' with the configured client_id " + identityBrokerRequest.getIdentityProvider().getClientId()
						+ "'. Error message: " + e.getMessage();
				Logger.error(msg);
				// Failing to read the attribute aborts the login with code 6 instead of falling
				// back to the default URL.
				throw new IdentityBrokerException(msg, 6);
			}
		} else {
			url = targetPath;
		}

		return url;
	}

	/**
	 * Handles the redirect from the identity provider after the user authenticated there.
	 *
	 * The path ends with the name of the identity provider. Query parameters:
	 *
	 * code 			= 	the authorization code used to request the tokens
	 * error			=	set by the identity provider if the authentication failed
	 * state			=	SessionId of an optional login onboarding session, composed as losp_key,
	 * 						where key is the session-id of the login onboarding session.
	 *
	 * @throws IdentityBrokerException
	 * @throws ServiceException
	 * @throws LoginException
	 * @throws ParseException
	 * @throws IOException
	 * @throws WorkflowException
	 */
	private final void processLoginCall()
			throws ParseException, IOException, IdentityBrokerException, LoginException, ServiceException, WorkflowException {

		final Long orgId = this.getOrgId();

		// Same prefix stripping as the authorization call; "/OpenIDIdentityBrokerLogin/corp" drops
		// the slash and 26 prefix characters, so substring(27) yields "corp".
		String s = requestUrl.getPath().substring(1 + "OpenIDIdentityBrokerLogin/".length());
		Logger.info("Process Open ID Identity Broker Login Call with the Identity Provider '" + s + "'");

		// The provider's error parameter is checked before the code. The page gets error 70000003
		// with the provider name as detail, and returning without throwing lets handleRequest
		// commit.
		if (requestParams.getParameter("error") != null) {
			Logger.info("Open ID Identity Broker Login Call encountered an error: '" + requestParams.getParameter("error") + "'. Abort Login call");
			showLoginError(
					Messages.appendErrorCodeWithDetail(Messages.baseErrorUrl(getPath()),
							70000003, s),
					null, connection);
			return;
		}

		// A callback without an authorization code cannot be exchanged for tokens, so error
		// 70000005 is shown.
		if (requestParams.getParameter("code") == null) {
			showLoginError(
					Messages.appendErrorCode(Messages.baseErrorUrl(getPath()),
							70000005),
					null, connection);
			return;
		}
		this.identityBrokerRequest = new IdentityBrokerRequest(s, orgId);
		// The code is exchanged for tokens before the provider record is read, because
		// identityBrokerRequest only exposes the provider after this call.
		tokenResponse = identityBrokerRequest.requestToken(requestParams.getParameter("code"), connection);
		identityProvider = identityBrokerRequest.getIdentityProvider();

		// A null provider means the name from the path did not resolve during the token request.
		if (identityProvider == null) {
			throw new IdentityBrokerException(
					"Identity Provider has not been sent a token Request yet or failed to do so.",
					6);
		}

		// A failed exchange is recognised from the access token value and reported as error
		// 70000001 instead of raising an exception.
		if (IdentityBrokerRequest.isErrorToken(tokenResponse.getAccessToken())) {
			showLoginError(
					Messages.appendErrorCode(Messages.baseErrorUrl(getPath()),
							70000001),
					null, connection);
			return;
		}

		// Every later lookup and session depends on this claim, so a null value aborts with code 7
		// and shows the configured claim name.
		username = identityBrokerRequest.getClaim("username");
		if (username == null) {
			throw new IdentityBrokerException("Login aborted. No claim for username given. Claim '"
					+ this.identityProvider.getUsernameClaim() + "' is null.", 7);
		}

		// Group membership is checked before any account lookup or creation, so a user outside the
		// required group never gets an account.
		if (!this.checkGroupMembership()) {
			showLoginError(
					Messages.appendErrorCode(Messages.baseErrorUrl(getPath()),
							70000000),
					null, connection);
			return;
		}

		if (hasParameter("state")) {
			final String stateParam = getParameter(new String[] { "state" });
			// Only states with the "losp_" prefix are used; for example, "losp_ab12" looks up the
			// onboarding session "ab12", and any other state is ignored.
			if (StringUtils.isNotEmpty(stateParam) && stateParam.startsWith("losp_")) {
				final String onboardingName = stateParam.substring("losp_".length());
				onboardingHandler = (LoginSession) this.findSession(onboardingName, true);
			}
		}

		// Search a SecSignID for the authenticated user
		secSignId = this.findSecSignId();

		// No matching account leads to automatic onboarding, but only when the provider has
		// onboarding switched on; otherwise a ServiceException reaches the user.
		if (secSignId == null) {
			Logger.info("no SecSign ID for Identity Broker Login found. Process Onboarding.");

			if (!BooleanUtil.isTrue(this.identityBrokerRequest.getIdentityProvider().getOnBoarding())) {
				Logger.info("Process an interactive Identity Broker OnBoarding call");
				throw new ServiceException(
						"There is no user account for you. Please contact the administrator for further help.");
			}

			// The created account is stored in secSignId before resolveRedirectUrl and
			// sendLoginRedirect dereference it.
			this.secSignId = this.createSecSignIdOnboarding();
			String url = this.resolveRedirectUrl();
			this.sendLoginRedirect(url);
		} else {
			// An existing but inactive account stops here; the error page has already been shown.
			if (this.rejectDeactivatedUser()) {
				return;
			}

			Logger.info("User '" + this.secSignId.getSecSignId() + "' found for Azure user '"
					+ identityBrokerRequest.getClaim("username") + "'. Create normal server session.");

			IdProfile idProfile = null;
			// The profile is refreshed only when the account has a user id. Sources are tried in a
			// fixed order: Graph API, then the userinfo endpoint, then the token claims.
			if (null != this.secSignId.getUserIdId()) {
				if (this.identityBrokerRequest.getIdentityProvider().isGraphApi()) {
					idProfile = this.buildProfileFromAzure();
				} else if (this.identityBrokerRequest.getIdentityProvider().getUserInfoEndpoint() != null) {
					idProfile = this.buildProfileFromClaims();
				} else {
					idProfile = buildProfileFromDirectClaims();
				}
				this.updateIdProfile(idProfile);
			}

			String url = this.resolveRedirectUrl();
			this.sendLoginRedirect(url);
		}
	}

	/**
	 * Creates the server session for the external user, logs the login and redirects.
	 *
	 * @param url - URL to redirect after login
	 *
	 * @throws IdentityBrokerException
	 */
	private final void sendLoginRedirect(final String url)
			throws IdentityBrokerException {

		try {
			// The cast relies on createSession returning an AzureAdSession for these arguments;
			// the session is tied to the external user name, not to the SecSign ID.
			final AzureAdSession aSession = (AzureAdSession) createSession(null, username, 7, false);
			aSession.setIdentityProvider(identityBrokerRequest.getIdentityProvider());
			aSession.setExternalUser(username);
			// The session is marked logged in before its last access time is read, so the usage
			// record carries the time of this login.
			aSession.markLoggedIn(connection);
			Date lastLogin = new Date(aSession.getLastAccessTime());

			// Log the login.
			UsageLogBl logger = new UsageLogBl(transactionManager, this.getDatabase());
			// Writing the usage history is best effort: a failure is logged and the login still
			// goes on.
			try {
				SecSignIDUse secSignIdUse = new SecSignIDUse();
				secSignIdUse.setSecSignIdKey(secSignId.getId());
				secSignIdUse.setUseType(SecSignIDUseType.UseType.USE_TYPE_PASSWORD_AUTHENTICATION);
				secSignIdUse.setInfo("");
				secSignIdUse.setProviderType(identityBrokerRequest.getIdentityProvider().getProviderType());
				// The record stores the method as "OIDC" together with the provider's type and
				// display name, the client address and the user agent.
				secSignIdUse.setAuthMethod("OIDC");
				secSignIdUse.setProviderName(identityBrokerRequest.getIdentityProvider().getDisplayName());
				secSignIdUse.setRemoteAddress(getClientAddress().getHostAddress());
				secSignIdUse.setUserAgent(getRequest().getUserAgent());
				secSignIdUse.setUseDate(lastLogin);
				logger.insert(secSignIdUse, connection);
			} catch (ValidationException | ServiceException | SQLException exc) {
				Logger.error(exc, "Can't set login history for OIDC login of '" + this.secSignId + "'.");
			}

			List<CookieSpec> cookiesToAdd = new LinkedList<>();
			// The new session cookie goes out with whichever redirect is chosen below.
			cookiesToAdd.add(aSession.getCookie());

			// update an onboarding login session, if used
			if (onboardingHandler != null) {
				// An onboarding session that has not been prepared is started first with the
				// logged-in SecSign ID. updateStepSigners then returns a map whose "sendredirect"
				// entry replaces the target URL.
				if (!onboardingHandler.isPrepared()) {
					// the onboarding login session was not used so far...
					onboardingHandler.startLoginSession(secSignId, this, transactionManager, connection);
				}
				// Update the login response data of the onboarding complete
				final String onboardingRedirect = (String) onboardingHandler.updateStepSigners(url, connection).get("sendredirect");
				// and redirect to the correct onboarding page ("sendredirect")
				redirect(onboardingRedirect, 303, cookiesToAdd);
			} else {
				// No onboarding session: redirect to the target url
				redirect(url, 303, cookiesToAdd);
			}

			// Attach the client used for later lookups to the session
			if (identityBrokerRequest.hasAccessToken() && identityBrokerRequest.getIdentityProvider().isGraphApi()) {
				// Whichever branch runs, the session keeps a client built with the delegated
				// token: a Graph search client when the provider uses the Graph API and a token is
				// present, and otherwise an OAuth client for the userinfo endpoint.
				boolean useJdkUrlConnection = this.transactionManager.getServerSettings().isUseJdkUrlConnection();
				final AzureAdUserSearch azureClient = new AzureAdUserSearch(
						identityBrokerRequest.getIdentityProvider().getAuthority(),
						this.transactionManager.getConnectionSettings(), identityBrokerRequest.getIdentityProvider().getClientId(), identityBrokerRequest.getIdentityProvider().getClientSecret(),
						identityBrokerRequest.getIdentityProvider().getRedirectUri(),
						tokenResponse,
						useJdkUrlConnection);

				aSession.setUserSearch(azureClient);
			} else {
				boolean useJdkUrlConnection = this.transactionManager.getServerSettings().isUseJdkUrlConnection();
				final OAuthClient client = new OAuthClient(
						identityBrokerRequest.getIdentityProvider().getAuthority(),
						identityBrokerRequest.getIdentityProvider().getUserInfoEndpoint(),
						this.transactionManager.getConnectionSettings(), null, identityBrokerRequest.getIdentityProvider().getClientId(), identityBrokerRequest.getIdentityProvider().getClientSecret(),
						identityBrokerRequest.getIdentityProvider().getRedirectUri(),
						tokenResponse, useJdkUrlConnection);
				aSession.setOAuthClient(client);
			}
		} catch (WorkflowException e) {
			String msg = "Could not create a identity broker session to log in a user during an identity broker login attempt."
					+ " conflicted identity broker: '" + identityBrokerRequest.getIdentityProvider().getName()
					+ "' with the configured client_id " + identityBrokerRequest.getIdentityProvider().getClientId()
					+ "'. Error message: " + e.getMessage();
			Logger.error(msg);
			// Session creation failures become code 6 with the cause attached, which rolls back
			// the request.
			throw new IdentityBrokerException(msg, 6, e);
		}
	}

	/**
	 * Creates a SecSign ID object during OnBoarding process.
	 *
	 * @throws ServiceException
	 * @throws WorkflowException
	 * @throws IOException
	 * @throws ParseException
	 */
	private final SecSignID createSecSignIdOnboarding()
			throws ServiceException, ParseException, IdentityBrokerException, WorkflowException, IOException {
		// Creates the account, activates it, and then gives it either contingents or groups
		// depending on the organization's tenant mode. Any ValidationException or SQLException
		// from creating or finding it becomes code 6.
		Logger.info("Process an automatic Identity Broker OnBoarding call");

		if (null == username) {
			throw new IdentityBrokerException(
					"The automatic identity broker onboarding cannot proceed since the username"
							+ " claim is null.",
					6);
		}
		IdProfile idProfile;
		final boolean isTest = true;
		boolean useJdkUrlConnection = this.transactionManager.getServerSettings().isUseJdkUrlConnection();
		// Same profile source order as for existing users, so a new account starts with the same
		// attributes a later login would write.
		if (identityBrokerRequest.getIdentityProvider().isGraphApi()) {
			idProfile = this.buildProfileFromAzure();
		} else if (identityBrokerRequest.getIdentityProvider().getUserInfoEndpoint() != null) {
			idProfile = this.buildProfileFromClaims();
		} else {
			idProfile = buildProfileFromDirectClaims();
		}

		// The account is created in the identity provider's organization, while the contingent and
		// group calls below use getOrgId().
		final Long orgId = this.identityProvider.getOrgId();
		final String externalUserGuid = null;

		try {

			// The audit entry names the provider by display name and type as the origin of the new
			// account.
			final AuditEntry auditEntry = new AuditEntry(4,
					this.identityProvider.getDisplayName() + " (" + this.identityProvider.getProviderType() + ")");
			ServiceLocator.getInstance().getUserDetailsService().createUser(username, null, orgId, idProfile, isTest, null, false,
					externalUserGuid, null, auditEntry, this.connection, false);

			// The account is read back by name to get a SecSignID with its generated ids, which
			// the status and assignment steps below need.
			this.secSignId = new SecSignIdLookup(this.transactionManager, this.getDatabase()).lookupByName(username,
					orgId, true, this.connection);

			final UserStatusDao2 dao = new UserStatusDao2(this.transactionManager, this.getDatabase());
			try {
				final UserStatus newStatus = dao.findCurrentStatus(this.connection, this.secSignId.getUserIdId());
				// The new account is set active right away so that later logins pass
				// rejectDeactivatedUser; a failure here is only logged.
				dao.setUserStatus(this.secSignId.getUserIdId(), EmailValidator.STATUS_ACTIVE, "SecSign ID Create/SAML Login",
						this.secSignId.getUserIdId(), this.connection);
			} catch (SQLException | ServiceException | ValidationException se) {
				Logger.error(se);
				Logger.error(
						"Can't set user to active for first OIDC login of '" + this.secSignId + "'.");
			}

			// In cached tenants the user gets contingents, meaning user types; otherwise the user
			// gets group memberships from the auto-group mapping.
			if (OrgManager.isTenantCached(this.identityProvider.getOrgId())) {
				try {
					// Graph group names of the user are compared with each external group
					// configured for the provider. The first match that has a mapping assigns that
					// mapping's first user type and returns at once, skipping the auto types
					// below. For example, with configured groups Sales and Ops and a user only in
					// Ops, Sales matches nothing and Ops triggers the return.
					if (identityBrokerRequest.hasAccessToken() && identityBrokerRequest.getIdentityProvider().isGraphApi()) {
						final AzureAdUserSearch azureClient = new AzureAdUserSearch(
								this.identityProvider.getAuthority(),
								this.transactionManager.getConnectionSettings(), this.identityProvider.getClientId(), this.identityProvider.getClientSecret(),
								this.identityProvider.getRedirectUri(),
								this.tokenResponse,
								useJdkUrlConnection);
						// search for mapped groups etc in AZURE
						for (ExtUserTGroup extUserTGroup : DaoFactory.getDao(ExternalUserTypeService.class)
								.findGroups(identityProvider.getId(), this.connection)) {
							// findGroups is called again for each configured external group, so
							// the user's Graph groups are fetched once per outer loop pass.
							for (String groupName : azureClient.findGroups(username)) {
								if (extUserTGroup.getName().equals(groupName)) {
									List<UsrTyGrpExtGrpMap> mappings = DaoFactory.getDao(UserTypeMappingDao.class)
											.getMappingsByExtGroup(extUserTGroup.getId(), connection);

									if (!mappings.isEmpty()) {
										ServiceLocator.getInstance().getUserContingentManager().assignContingent(
												this.secSignId.getUserIdId(), this.secSignId, mappings.get(0).getUserTypeId(),
												new Date(), getOrgId());
										return this.secSignId;
									}
								}
							}
						}
					}

					// When no Graph mapping returned early, every auto type configured for the
					// provider is assigned, one contingent each.
					final List<OidcAutoType> autoTypes = new AutoUserTypeMapper(this.transactionManager,
							this.getDatabase()).getAutoTypes(identityProvider.getId(), getOrgId(),
									connection);
					for (OidcAutoType oidcAutoType : autoTypes) {
						ServiceLocator.getInstance().getUserContingentManager().assignContingent(this.secSignId.getUserIdId(),
								this.secSignId, oidcAutoType.getUserTypeId(), new Date(), getOrgId());
					}
				} catch (ContingencyException konex) {
					throw new WorkflowException("The contingents are exhausted. Please contact your administrator");
				} catch (SQLException | ParseException | ServiceException sqe) {
					Logger.error(sqe, "Error updating auto types for OIDC IdP");
				}
			} else {
				final AutoGroupMapper autoGroupMapper = new AutoGroupMapper(this.transactionManager,
						this.getDatabase());
				try {
					final List<OidcAutoGroup> autoGroups = autoGroupMapper
							.getAutoGroups(
									this.identityProvider.getId(),
									getOrgId(),
									this.connection);
					// The array is sized to the auto-group list and filled in the same order, with
					// i as the next free slot.
					final String[] names = new String[autoGroups.size()];
					int i = 0;

					for (OidcAutoGroup oidcAutoGroup : autoGroups) {
						final GenericUserGroupDao genericUserGroupDao = new GenericUserGroupDao(this.transactionManager,
								this.getDatabase());
						try {
							GenericUserGroup genericUserGroup = genericUserGroupDao.findById(
									oidcAutoGroup.getGenericUserGroupId(), this.connection);

							// A mapping to the "Anonymous" group in any letter case aborts
							// onboarding with status 403 before any membership is written.
							if (genericUserGroup.getName().equalsIgnoreCase("Anonymous")) {
								throw new WorkflowException(
										"Cannot update users of usergroup 'Anonymous' since this group represents users that are anonymous.",
										403);
							}
							names[i] = genericUserGroup.getName();
							i++;
						} catch (SQLException | ServiceException se) {
							throw new WorkflowException("User groups of SecSign ID cannot be updated: " + se.getMessage(),
									500, se);
						}
					}
					final SecSignIdLookup secSignIdLookup = new SecSignIdLookup(this.transactionManager,
							this.getDatabase());
					final UserGroupMemberDao userGroupMemberDao = new UserGroupMemberDao(this.transactionManager,
							this.getDatabase());
					try {
						// The numeric user id is resolved from the SecSign ID name and put,
						// together with the collected group names and the organization, into the
						// assignment passed to assignGroups.
						final long userId = secSignIdLookup.resolveId(this.secSignId.getSecSignId(), getOrgId(),
								this.connection);
						final UserGroupAssignment groupMembershipUpdate = new UserGroupAssignment();
						groupMembershipUpdate.setUserIdId(userId);
						groupMembershipUpdate.setGroupNames(names);
						groupMembershipUpdate.setOrgId(getOrgId());
						try {
							userGroupMemberDao.assignGroups(this.connection, groupMembershipUpdate);
						} catch (SQLException | ValidationException | ServiceException se) {
							throw new WorkflowException(
									"User groups of SecSign id cannot be updated: " + se.getMessage(),
									500, se);
						}
					} catch (SQLException | ServiceException se) {
						throw new WorkflowException("User groups of SecSign id cannot be updated: " + se.getMessage(),
								500, se);
					}
				} catch (SQLException se) {
					Logger.error(se, "Error updating auto groups for OIDC IdP");
				}
			}

			return this.secSignId;
		} catch (ValidationException | SQLException e) {
			throw new IdentityBrokerException(
					"Could not find the authenticated SecSign ID in the database for IdP initiated OIDC Identity Broker: "
							+ e.getMessage(),
							6);
		}
	}

	/**
	 * Find a SecSignId for the external user account.
	 *
	 * @return the SecSignId, or null if it does not exist yet
	 *
	 * @throws IdentityBrokerException
	 * @throws ServiceException
	 */
	private final SecSignID findSecSignId() throws IdentityBrokerException, ServiceException {
		// First tries the external GUID lookup with the username, then falls back to a lookup by
		// name. A null result means the caller must onboard the user.
		SecSignID[] entries = null;
		SecSignIdLookup lookup = new SecSignIdLookup(this.transactionManager, this.getDatabase());
		if (StringUtils.isNotEmpty(username)) {
			// An empty or null username skips the GUID lookup completely; otherwise the first
			// returned entry is used.
			entries = lookup.lookupByExternalGuid(username, 11,
					getOrgId(), this.connection);
		}

		if (entries != null) {
			secSignId = entries[0];
		}

		if (secSignId == null) {
			Logger.info("No SecSign ID with external GUID '" + username
					+ "' found. Will look for a SecSign ID with this name.");

			// The name lookup uses its own lookup instance built without a database argument.
			SecSignIdLookup secSignIdLookup = new SecSignIdLookup(this.transactionManager, null);

			try {
				this.secSignId = secSignIdLookup.lookupByName(username, getOrgId(), false, this.connection);
			} catch (SQLException | ServiceException e) {
				String msg = "Could not create a identity broker session during an identity broker interactive "
						+ "onboarding attempt. Could not check in the database whether a SecSign ID '" + username
						+ "' exists: " + e.getMessage();
				Logger.error(e, msg);
				// A database error here aborts with code 6 instead of returning null, so a lookup
				// failure never starts onboarding.
				throw new IdentityBrokerException(msg, 6);
			}
		}

		return this.secSignId;
	}

	/**
	 * Check if the user is a member of an AD group required to use the services
	 *
	 * @throws LoginException
	 */
	private final boolean checkGroupMembership()
			throws LoginException {
		// Returns true when the provider names no required group. The value may list several
		// groups separated by commas when it is checked against the groups claim.
		if (identityBrokerRequest.getIdentityProvider().getExtUserGroup() != null) {
			final String group = identityBrokerRequest.getIdentityProvider().getExtUserGroup();

			// for info only
			if (StringUtils.isNotEmpty(this.username)) {
				Logger.debug("Found username '" + this.username + "' in identity broker claims.");
			} else {
				Logger.warn("Did not find field 'username' in identity broker claims: "
						+ identityBrokerRequest.getClaims());
			}

			boolean userIsMemberInGroup = false;
			boolean useJdkUrlConnection = this.transactionManager.getServerSettings().isUseJdkUrlConnection();
			// The Graph API is only asked when an access token exists and the provider uses it;
			// every other case compares against the "groups" claim.
			if (identityBrokerRequest.hasAccessToken()) {
				if (identityBrokerRequest.getIdentityProvider().isGraphApi()) {
					this.identityProvider = identityBrokerRequest.getIdentityProvider();
					// Search in Azure AD
					final AzureAdUserSearch searchhandler = new AzureAdUserSearch(
							this.identityProvider.getAuthority(),
							this.transactionManager.getConnectionSettings(), this.identityProvider.getClientId(),
							this.identityProvider.getClientSecret(),
							this.identityProvider.getRedirectUri(), this.tokenResponse,
							useJdkUrlConnection);

					try {
						// The group name is first turned into a directory group id, and membership
						// is then checked for the username against that id.
						String foundGroupId = searchhandler.resolveGroupId(group);
						userIsMemberInGroup = searchhandler.isMemberOfGroup(this.username, foundGroupId);
					} catch (ParseException | ServiceException e) {
						String msg = "Could not check if the user '" + this.username + "' is member of the group '"
								+ group
								+ " in Azure: " + e.getMessage();
						// A failed directory query raises a LoginException with code 1, so a
						// broken lookup does not count as non-membership.
						throw new LoginException(msg, 1, e);
					}
				} else {
					userIsMemberInGroup = isMemberByGroupsClaim(group);
				}
			} else {
				userIsMemberInGroup = isMemberByGroupsClaim(group);
			}

			if (userIsMemberInGroup) {
				Logger.trace(
						"The user '" + this.username + "' is member of the group '" + group + " in Azure required for login.");
				return true;
			} else {
				// A false result makes processLoginCall show error 70000000 without creating a
				// session.
				Logger.error(
						"The user '" + this.username + "' is NOT member of the group '" + group + " in Azure required for login.");
				return false;
			}
		} else {
			return true;
		}
	}

	/** @return whether the "groups" claim names one of the comma-separated groups */
	private final boolean isMemberByGroupsClaim(final String group) {
		// Both lists are split on commas and compared exactly and case-sensitively, without
		// trimming. For example, required "A,B" and claim "B,C" match on "B", but a claim of "a,
		// B" does not, because " B" keeps its space. A missing claim means no membership.
		final String groups = identityBrokerRequest.getClaim("groups");
		if (groups != null) {
			for (String searched : group.split(",")) {
				for (String claimed : groups.split(",")) {
					if (claimed.equals(searched)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Swaps the temporary broker session named by secsign-sessionid for a new logged-in server
	 * session for the same external user, then redirects with the new cookie.
	 */
	private final void handleOnboardingDone() throws IdentityBrokerException {
		Logger.info("Processing an OpenID-IdentityBroker-Onboarding-Done call.");

		final BaseSession currentSession = findSession(this.getParameter("secsign-sessionid"), true);
		if (currentSession == null) {
			throw new IdentityBrokerException("OpenID Connect Identity Broker onboarding done request did not find the session.", 6);
		}
		// The cast assumes the named session was created by this broker; an unknown session id is
		// caught above as null.
		final AzureAdSession aSession = (AzureAdSession) currentSession;
		final String loginName = aSession.getExternalUser();

		try {
			// create the visible server session
			BaseSession serverSession = createSession(null,
					loginName, 7, false);
			serverSession.markLoggedIn(this.connection);
			// The temporary session is closed only after the new one is logged in, so a failure in
			// between leaves the old session usable.
			currentSession.close();

			// The target is taken from secsign-target-path as it is, with none of the defaults
			// resolveRedirectUrl applies.
			redirect(requestParams.getParameter("secsign-target-path"),
					303,
					CollectionUtil.toList(new CookieSpec[] { serverSession.getCookie() }));
		} catch (WorkflowException e) {
			final String error = "Open ID Identity Broker OnBoarding Done Call encountered an error: " + e.getMessage();
			Logger.error(error);
			throw new IdentityBrokerException(error, 2);
		}

	}

	/**
	 * Links the external user of the current broker session to the SecSign ID named in the
	 * secsignid parameter by creating a session for that ID with the current session as parent,
	 * then sends the browser to the login page.
	 */
	private final void handleEnrollment()
			throws IdentityBrokerException, ServiceException {

		Logger.info("Processing an IdentityBroker-Enrollment call.");

		SecSignID entry = null;
		final SecSignIdLookup secSignIdLookup = new SecSignIdLookup(this.transactionManager, null);

		// load current session
		BaseSession currentSessionBaseclass = getSession();
		if (currentSessionBaseclass == null) {
			throw new IdentityBrokerException(
					"OpenID Connect Identity Broker onboarding done request did not find the session.",
					6);
		}
		final AzureAdSession currentSession = (AzureAdSession) currentSessionBaseclass;

		final String externalUser = currentSession.getExternalUser();

		String tempSecSignId = getParameter(new String[] { "secsignid" });
		if (tempSecSignId == null) {
			// A missing parameter becomes an empty name, so the lookup below runs and normally
			// finds no account.
			tempSecSignId = "";
		}

		try {
			entry = secSignIdLookup.lookupByName(tempSecSignId, getOrgId(),
					false, this.connection);
		} catch (SQLException | ServiceException e) {
			Logger.error(e);
			// On a database error the current session is closed and the browser is sent to the
			// login page before the exception rolls back the request.
			currentSessionBaseclass.close();
			this.redirect(LoginUrls.getLoginUrl(), 303, null);
			throw new IdentityBrokerException(
					"Could not connect to database to find SecSign ID user.", 6);
		}

		if (entry != null) {
			// create a server authentication session for the SecSignId

			Logger.info("Creating an authentication session for SecSign ID '" + tempSecSignId
					+ "' in an Identity Broker authorization request call.");

			try {
				// The first session carries the external user; the second is created with the
				// first as its parent and the same SecSign ID name.
				AzureAdSession secSignIdSession = (AzureAdSession) createSession(
						null, tempSecSignId,
						7,
						true);
				secSignIdSession.setExternalUser(externalUser);
				currentSessionBaseclass = createSession(
						secSignIdSession,
						tempSecSignId,
						14, true);
			} catch (WorkflowException e) {
				Logger.error(e);
				Logger.error(
						"OpenID Connect Identity Broker request failed to create a log-in session for SecSign ID='"
								+ tempSecSignId + "': " + e.getMessage());
				currentSessionBaseclass.close();
				this.redirect(LoginUrls.getLoginUrl(), 303, null);

				throw new IdentityBrokerException(
						"Could not link the extern user '" + externalUser
						+ "' to the SecSignId '" + tempSecSignId + "'.",
						6);
			}

			this.redirect(LoginUrls.getLoginUrl(), 303, null);
			return;
		} else {
			Logger.info("SecSign ID '" + tempSecSignId + "' does not exists.");
			// An unknown SecSign ID ends with a ServiceException, which handleRequest turns into
			// the error page.
			throw new ServiceException(
					"There is no user account for you. Please contact the administrator for further help.");
		}
	}

	/**
	 * Completes an authorization by marking the existing request session logged in and redirecting
	 * to secsign-target-path with that session's cookie.
	 */
	private final void handleAuthorizeDone() throws IdentityBrokerException {
		Logger.info("Processing an IdentityBrokerAuthorize Done call.");

		final BaseSession baseSession = getSession();

		if (baseSession == null) {
			throw new IdentityBrokerException(
					"OpenID Connect Identity Broker Authorize done request did not find the session.",
					6);
		}
		// The cast assumes the request session is a broker session; a missing session is rejected
		// above with code 6.
		final AzureAdSession session = (AzureAdSession) baseSession;

		try {
			session.markLoggedIn(this.connection);
			redirect(requestParams.getParameter("secsign-target-path"),
					303, CollectionUtil.toList(new CookieSpec[] { session.getCookie() }));
		} catch (WorkflowException e) {
			Logger.error(e);
			Logger.error("OpenID Connect Identity Broker request failed to create a log-in session for SecSign ID='"
					+ session.getUsername() + "': " + e.getMessage());
			// Session failures are logged with the user name and turned into code 6.
			throw new IdentityBrokerException(
					"Could not Log in User '" + session.getUsername()
					+ "' during OpenID Connect Identity Broker Authorize done request.",
					6);
		}
	}

	/**
	 * Ends the identity broker session and redirects to the logout URL of the identity provider.
	 *
	 * @throws IdentityBrokerException
	 */
	private final void handleLogout() throws IdentityBrokerException {
		Logger.info("Processing an IdentityBroker Logout call.");

		final String serverSessionId = this.getParameter("secsign-server-session-id");
		// Looks up the session named by secsign-server-session-id, calling findSession with false
		// where the other lookups in this handler pass true.
		final BaseSession session = this.findSession(serverSessionId, false);

		// A null or non-broker session gets a redirect to the service URL and then an exception,
		// so handleRequest still rolls back and reports the failure.
		if (!(session instanceof AzureAdSession)) {
			final String redirectUrl = UrlUtils.getServiceUrl(getOrgId());
			this.redirect(redirectUrl, 303, null);
			throw new IdentityBrokerException("Abort Logout process due to having no active Identity broker Session.",
					6);
		} else {
			final Long orgId = getOrgId();
			Logger.info("Session in IdentityBroker Logout Call is IdentityBrokerSession");
			// The provider name follows the "OpenIDIdentityBrokerLogout/" prefix in the same way
			// as for the authorization and login calls.
			String s = requestUrl.getPath().substring(1 + "OpenIDIdentityBrokerLogout/".length());
			this.identityBrokerRequest = new IdentityBrokerRequest(s, orgId);
			// When the provider has no end-session URL, "/" is used so the browser is always
			// redirected somewhere.
			String endSessionEndPoint = StringUtils.defaultIfEmpty(this.identityBrokerRequest.getEndSessionUrl(this.connection), "/");

			// The local session is closed before the browser leaves for the provider's end-session
			// endpoint.
			session.close();
			this.redirect(endSessionEndPoint, 303, null);
		}
	}

	private final void dispatchRequest() throws ServiceException, IdentityBrokerException, LoginException, ParseException,
	IOException, WorkflowException {

		// Without the OIDC licence option every call only logs an error and returns, so
		// handleRequest commits an empty transaction and no handler runs.
		if (!transactionManager.getLicence().hasUseIdpOidc()) {
			Logger.error("Using an OIDC IdP is not enabled in the license file.");
			return;
		}

		// Parameters are read again from the current request so that every handler sees the same
		// values the URL checks are made on.
		requestParams = this.getRequest();
		// Exactly one handler runs, chosen in this order; a URL that matches none of the six kinds
		// does nothing.
		if (requestUrl.isAuthorizationCall()) {
			processAuthorization();
		} else if (requestUrl.isLoginCall()) {
			processLoginCall();
		} else if (requestUrl.isOnboardingDoneCall()) {
			handleOnboardingDone();
		} else if (requestUrl.isEnrollmentCall()) {
			handleEnrollment();
		} else if (requestUrl.isAuthorizeDoneCall()) {
			handleAuthorizeDone();
		} else if (requestUrl.isLogoutCall()) {
			handleLogout();
		}
	}
}

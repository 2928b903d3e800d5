package welroren.secsignersigg;

import welroren.secsignerext.Logger;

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
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.UserGroupAttribute;
import welroren.user.bo.UserStatus;

/**
 * This handler gains control when the Open ID Connect Connection for an Custom OID DC Identity Provider for 
 * the Identity Broker side is initialized by the SecSign ID Server or is called back by the external user 
 * agents that just authorized the client on the OIDC IDP service or derived of it.
 */
final class OidcIdentityBrokerHandler extends AbstractRequestHandler
{
	/** The database Connection for this request.*/
	private Connection connection;
	/** The {@link PortalUser} on behalf of the request is done.*/
	private PortalUser requestContext;
	/** The SecSign ID instance for the request.*/
	private SecSignID secSignId;
	/** Context to provide consistent access to the Request.*/
	private OidcRequest oidcRequest;
	/** The Identity Provider instance that is resolved for the current request, embodying the last token response.*/
	private OidcIdentityProv identityProvider;
	/** The parsed parameters from REST API request or from custom URL elements */
	private RequestParams requestParams;
	/** The username or userid of the entity that is to be logged in */
	private String username;
	/** The onboarding pages to run after the login or null if there are none. */
	private OnboardingAction onboardingHandler;
	/** The most recent token response or null if the client didn't talk to the server yet.*/
	private TokenResponse tokenResult;

	/**
	 * Creates a new instance of a request handler for the given request or with the given response message.
	 *
	 * @param httpContext 		The {@link HttpContext} of the current request.
	 * @param parameters 		The parameter instance that is managing the request parameters.
	 * @param serverContext 	The server context instance of the current server.
	 * @param premiumSessionId	The premium service session id to identify the session with the service to give access.
	 * @param openSession 		The user session is normally already resolved during the authentication but if 
	 *        					a valid session UID is given as custom parameter, the {@link Session} object 
	 *        					can already be given here.
	 */
	OidcIdentityBrokerHandler
	(
		final HttpContext httpContext,
		final RequestParams parameters,
		final ServerContext serverContext,
		final Long premiumSessionId,
		final Session openSession
	)
	{
		super(httpContext, parameters, serverContext, premiumSessionId, openSession);
	}

	/**
	 * Executes the request.
	 */
	@Override
	protected void execute()
	{
		this.processRequest();
	}

	/**
	 *  Processes the request according to the given parameters.
	 */
	private final void processRequest()
	{
		// fetch the current request context used for all calls that open database connections
		this.requestContext = PortalUser.current();

		try
		{
			// Open the database connection
			this.connection = this.openConnection(this.requestContext);
			this.dispatchRequest(); // front controller

			// commit before sending the response
			this.requestContext.commit(this.connection);
		}
		// catch all exceptions by their base classes to realize exception handling in one place
		catch (IOException | SQLException | ParseException | AuthException | ServiceException | HttpException
			| IdentityBrokerException exc)
		{
			// rollback as something went wrong
			this.requestContext.rollback
			(
				connection,
				"Open ID Connect Identity Broker request failed",
				exc
			);
			this.sendErrorPage
			(
				Messages.getMessage(70000005),
				exc,
				connection
			);
		}
		finally
		{
			// close the database connection
			this.requestContext.close(connection);
		}
	}

	/**
	 * Handler for the direct authorization call to the PortalServer by the OIDC
	 * Identity Broker to start a fresh authorization call to be forwarded to
	 * the authorization site of the identity provider.
	 * 
	 * @throws IdentityBrokerException 
	 */
	private final void processAuthorization() throws IdentityBrokerException
	{
		// received request by request link start the communication to
		// an external identity provider
		// inside of the identity broker
		Logger.info("Process Open ID Identity Broker Authorization Call");

		// the name of the identity provider is the last part of the request path
		String promptMessage 
			= 
			PromptMessageFactory.getRequestPath()
			.substring
			(
				"OpenIDIdentityBrokerAuthorization/".length()
			);

		// create an oidc request to start the communication
		// to the identity provider
		this.oidcRequest = new OidcRequest(promptMessage, getAccountId());

		// check if onboarding page is enabled and retrieve
		// it so it can later be saved as parameter in state
		String onboardingOverviewName
		= 
			getRequestValue
			(
				"secsign-server-login-onboarding"
			);		
		this.onboardingHandler 
			= (OnboardingAction) this.findSession(onboardingOverviewName, true);
		
		String finalOnboardingOverviewName = 
			this.onboardingHandler != null ?
				"losp_"
				+ onboardingOverviewName
				:
				null;
		
		// calculate the url for the identity provider from the name
		// that was sent by the request as last parameter
		String authorizationUrl 
			=
			this.oidcRequest.getAuthorizationUrl
			(
				finalOnboardingOverviewName,
				this.connection
			);

		if (authorizationUrl == null)
		{
			Logger.error
			(
				"Can't resolve OIDC authorization URL for identityProviderName=\""
				+ promptMessage +"\""
			);
			this.sendErrorPage
			(
				Messages.format
				(
					Messages.forLanguage(this.getLanguage()),
					70000004
				),
				null,
				connection
			);
		}
		else
		{
			// direct this call by http redirect to the
			// authorizationUrl to initiate a GET request
			// at the identity provider
			this.sendRedirect
			(
				authorizationUrl,
				303,
				null
			);
		}
	}
	
	/**
	 * Utility method to check, if the existing user found with the username is deactivated. In this case, send a respective message.
	 * @return false, if the user exists and is not deactivated, otherwise true, which means an error screen (in the server session) or message (in the client session) has been set.
	 * @throws IdentityBrokerException in case of some problem when checking if the user is deactivated.
	 */
	private final boolean redirectIfUserDeactivated() throws IdentityBrokerException {
		try {
			UserStatus userStatus
					=
					(
							new UserStatusLoader
							(
									this.requestContext,
									this.getCaller()
							)
					).load
							(
									this.connection,
									this.secSignId.getUserId()
							);

			if (userStatus.getUserStatusTypeId().longValue() == 1L) {
				return false;
			} else {
				// Login aborted. Report login failed according user is deactivated and cancel processing.
				String description
				=
				LocalizedMessages.forAccount(this.identityProvider.getAccountId())
				.getText("30000301", this.getLanguage());

				Logger.warn("Can't login user by OIDC, as the internal user '" + this.secSignId
						+ "' is deactivated (userStatusType=" + userStatus.getUserStatusTypeId()
						+ ").");

				this.sendErrorPage
						(
								description,
								null,
								this.connection
						);
				return true;
			}
		} catch (SQLException | ServiceException e) {
			Logger.error(e);

			String err = "Can't check state for OIDC Login of internal user '" + this.secSignId.getName() + "'.";
			Logger.error(err);

			// Login aborted. Report login failed due we can't check the user status for the user and cancel processing.
			throw new IdentityBrokerException
					(
							err,
							6
					);
		}
	}

	/**
	 * Builds the profile of the user from the data of the Azure identity provider.
	 */
	private final IdProfile buildOidcProfile() throws ServiceException, ParseException
	{

		// create a profile configuration instance to check whether the insert mask for the fields is shown
		IdProfileConf profileConfiguration;
		try
		{
			profileConfiguration = ConfigRegistry.getInstance().getProfileConfService().getProfileConfiguration(this.getAccountId());
		}
		catch (ServiceException | HttpException | SQLException e)
		{
			throw new ServiceException(e.getClass().getSimpleName() + " on getProfileConfiguration for Azure AD attributes overwrite", e);
		}

		// update the IdProfile of this user according to the profile attributes that were sent by the identity provider
		IdProfile profile = null;


		boolean useJdkUrlConnection = this.requestContext.getSettings().isUseJdkUrlConnection();
		AzureProfileFetcher profileFetcher = new AzureProfileFetcher
		(
				identityProvider.getTenantId(),
				this.requestContext.getHttpClientConfig(),
				identityProvider.getClientId(),
				identityProvider.getClientSecret(),
				identityProvider.getScope(),
				// Let the fetcher make use of the already received access token for this user!
				this.tokenResult,
				useJdkUrlConnection
		);



		// fetch updated user information
		// this sends a call to the azure rest interface
		// that this has to send an access token to
		// authorize for the rest call
		// to request information
		String usernameField = this.oidcRequest.getClaim("username");
		profile = profileFetcher.fetchProfile(usernameField);
		List<String> updatedFields = new ArrayList<>();
		if (Boolean.FALSE.equals(profileConfiguration.getEmailAddressFEx())) {
			profile.setEmailAddress(null);
		} else {
			if (StringUtils.isEmpty(profile.getEmailAddress())) {
				updatedFields.add("emailAddress");
			} else {
				// ok, was set
			}
		}
		if (Boolean.FALSE.equals(profileConfiguration.getLastNameFEx())) {
			profile.setLastName(null);
		} else {
			if (StringUtils.isEmpty(profile.getLastName())) {
				updatedFields.add("lastName");
			} else {
				// ok, was set
			}
		}
		if (Boolean.FALSE.equals(profileConfiguration.getFirstNameFEx())) {
			profile.setFirstName(null);
		} else {
			if (StringUtils.isEmpty(profile.getFirstName())) {
				updatedFields.add("firstName");
			} else {
				// ok, was set
			}
		}
		if (Boolean.FALSE.equals(profileConfiguration.getCompanyNameFEx())) {
			profile.setCompanyName(null);
		} else {
			if (StringUtils.isEmpty(profile.getCompanyName())) {
				updatedFields.add("companyName");
			} else {
				// ok, was set
			}
		}
		if (Boolean.FALSE.equals(profileConfiguration.getDepartmentFEx())) {
			profile.setDepartment(null);
		} else {
			if (StringUtils.isEmpty(profile.getDepartment())) {
				updatedFields.add("department");
			} else {
				// ok, was set
			}
		}

		if (Boolean.FALSE.equals(profileConfiguration.getLanguageFEx())) {
			profile.setLanguage(null);
		} else {
			if (StringUtils.isEmpty(profile.getLanguage())) {
				updatedFields.add("language");
			} else {
				// ok, was set
			}
		}
		if (Boolean.FALSE.equals(profileConfiguration.getMobilPhoneNrFEx())) {
			profile.setMobilPhoneNr(null);
		} else {
			if (StringUtils.isEmpty(profile.getMobilPhoneNr())) {
				updatedFields.add("mobilPhoneNr");
			} else {
				// ok, was set
			}
		}
		if (Boolean.FALSE.equals(profileConfiguration.getCityFEx())) {
			profile.setCity(null);
		} else {
			if (StringUtils.isEmpty(profile.getCity())) {
				updatedFields.add("city");
			} else {
				// ok, was set
			}
		}
		if (Boolean.FALSE.equals(profileConfiguration.getCountryFEx())) {
			profile.setCountry(null);
		} else {
			if (StringUtils.isEmpty(profile.getCountry())) {
				updatedFields.add("country");
			} else {
				// ok, was set
			}
		}
		if (Boolean.FALSE.equals(profileConfiguration.getZipCodeFEx())) {
			profile.setZipCode(null);
		} else {
			if (StringUtils.isEmpty(profile.getZipCode())) {
				updatedFields.add("zipCode");
			} else {
				// ok, was set
			}
		}
		if (Boolean.FALSE.equals(profileConfiguration.getStateFEx())) {
			profile.setState(null);
		} else {
			if (StringUtils.isEmpty(profile.getState())) {
				updatedFields.add("state");
			} else {
				// ok, was set
			}
		}

		if (Boolean.FALSE.equals(profileConfiguration.getAddress1FEx())) {
			profile.setAddress1(null);
		} else {
			if (StringUtils.isEmpty(profile.getAddress1())) {
				updatedFields.add("address1");
			} else {
				// ok, was set
			}
		}
		profile.setNullColumns(updatedFields.toArray(new String[0]));

		if (StringUtils.isNotEmpty(profile.getEmailAddress())) {
			profile.setEmailAddressVerifd(Boolean.TRUE);
		} else {
			profile.setEmailAddressVerifd(Boolean.FALSE);
		}

		if (StringUtils.isNotEmpty(profile.getMobilPhoneNr())) {
			profile.setMobilPhoneNrVerifd(Boolean.TRUE);
		} else {
			profile.setMobilPhoneNrVerifd(Boolean.FALSE);
		}
		return profile;
	}

	/**
	 * Builds the profile of the user from the attributes of the directory server configured at the identity provider.
	 */
	private final IdProfile buildAdProfile() throws ServiceException, ParseException, IOException
	{
		// create a profile configuration instance to check whether the insert mask for the fields is shown
		IdProfileConf profileConfiguration;
		try
		{
			profileConfiguration = ConfigRegistry.getInstance().getProfileConfService().getProfileConfiguration(this.getAccountId());
		}
		catch (ServiceException | HttpException | SQLException e)
		{
			throw new ServiceException(e.getClass().getSimpleName() + " on getProfileConfiguration for Azure AD attributes overwrite", e);
		}

		IdProfile profile = new IdProfile();
		boolean useJdkUrlConnection = this.requestContext.getSettings().isUseJdkUrlConnection();
		AdProfileFetcher profileFetcher = new AdProfileFetcher(identityProvider.getTenantId(), identityProvider.getDirectoryServer(), this.requestContext.getHttpClientConfig(),
																	  null,
																	  identityProvider.getClientId(),
																	  identityProvider.getClientSecret(),
																	  identityProvider.getScope(),
																	  // Let the fetcher make use of the already received access token for this user!
																	  this.tokenResult,
																	  useJdkUrlConnection
		);

		// fetch updated user information
		ProfileSource profileSource = profileFetcher.fetchAttributes();

		List<String> updatedFields = new ArrayList<>();
		if (Boolean.FALSE.equals(profileConfiguration.getFirstNameFEx())) {
			profile.setFirstName(null);
		} else {
			String firstName = profileSource.getAttribute(identityProvider.getFirstNameClaim());
			profile.setFirstName(firstName);
			if (StringUtils.isEmpty(firstName)) {
				updatedFields.add("firstName");
			} else {
				// ok, was set
			}
		}
		if (Boolean.FALSE.equals(profileConfiguration.getLastNameFEx())) {
			profile.setLastName(null);
		} else {
			String lastName = profileSource.getAttribute(identityProvider.getLastNameClaim());
			profile.setLastName(lastName);
			if (StringUtils.isEmpty(lastName)) {
				updatedFields.add("lastName");
			} else {
				// ok, was set
			}
		}
		if (Boolean.FALSE.equals(profileConfiguration.getDepartmentFEx())) {
			profile.setDepartment(null);
		} else {
			String department = profileSource.getAttribute(identityProvider.getDepartmentClaim());
			profile.setDepartment(department);
			if (StringUtils.isEmpty(department)) {
				updatedFields.add("department");
			} else {
				// ok, was set
			}
		}
		if (Boolean.FALSE.equals(profileConfiguration.getEmailAddressFEx())) {
			profile.setEmailAddress(null);
		} else {
			String emailAddress = profileSource.getAttribute(identityProvider.getEmailClaim());
			profile.setEmailAddress(emailAddress);
			if (StringUtils.isEmpty(emailAddress)) {
				updatedFields.add("emailAddress");
			} else {
				// ok, was set
			}
		}
		if (Boolean.FALSE.equals(profileConfiguration.getUpnFEx())) {
			profile.setUserPrincipalName(null);
		} else {
			String userPrincipalName = profileSource.getAttribute(identityProvider.getUpnClaim());
			profile.setUserPrincipalName(userPrincipalName);
			if (StringUtils.isEmpty(userPrincipalName)) {
				updatedFields.add("userPrincipalName");
			} else {
				// ok, was set
			}
		}

		if (Boolean.FALSE.equals(profileConfiguration.getCompanyNameFEx())) {
			profile.setCompanyName(null);
		} else {
			String companyName = profileSource.getAttribute(identityProvider.getCompanyNameClaim());
			profile.setCompanyName(companyName);
			if (StringUtils.isEmpty(companyName)) {
				updatedFields.add("companyName");
			} else {
				// ok, was set
			}
		}
		if (Boolean.FALSE.equals(profileConfiguration.getCountryFEx())) {
			profile.setCountry(null);
		} else {
			String country = profileSource.getAttribute(identityProvider.getCountryClaim());
			profile.setCountry(country);
			if (StringUtils.isEmpty(country)) {
				updatedFields.add("country");
			} else {
				// ok, was set
			}
		}
		if (Boolean.FALSE.equals(profileConfiguration.getStateFEx())) {
			profile.setState(null);
		} else {
			String state = profileSource.getAttribute(identityProvider.getStateClaim());
			profile.setState(state);
			if (StringUtils.isEmpty(state)) {
				updatedFields.add("state");
			} else {
				// ok, was set
			}
		}
		String objectGUID = profileSource.getAttribute(identityProvider.getObjectGuidClaim());
		profile.setAdObjectGUID(objectGUID);
		if (StringUtils.isEmpty(objectGUID)) {
			updatedFields.add("adObjectGUID");
		} else {
			// ok, was set
		}

		String objectSid = profileSource.getAttribute(identityProvider.getObjectSidClaim());
		profile.setAdObjectSid(objectSid);
		if (StringUtils.isEmpty(objectSid)) {
			updatedFields.add("adObjectSid");
		} else {
			// ok, was set
		}

		if (Boolean.FALSE.equals(profileConfiguration.getPositionFEx())) {
			profile.setPosition(null);
		} else {
			String position = profileSource.getAttribute(identityProvider.getPositionClaim());
			profile.setPosition(position);
			if (StringUtils.isEmpty(position)) {
				updatedFields.add("position");
			} else {
				// ok, was set
			}
		}


		if (StringUtils.isEmpty(profile.getLanguage())) {
			updatedFields.add("language");
		} else {
			// ok, was set
		}
		if (StringUtils.isEmpty(profile.getMobilPhoneNr())) {
			updatedFields.add("mobilPhoneNr");
		} else {
			// ok, was set
		}
		if (StringUtils.isEmpty(profile.getCity())) {
			updatedFields.add("city");
		} else {
			// ok, was set
		}
		if (StringUtils.isEmpty(profile.getZipCode())) {
			updatedFields.add("zipCode");
		} else {
			// ok, was set
		}
		if (StringUtils.isEmpty(profile.getAddress1())) {
			updatedFields.add("address1");
		} else {
			// ok, was set
		}

		profile.setNullColumns(updatedFields.toArray(new String[0]));
		return profile;
	}

	/**
	 * Builds the profile of the user from the claims delivered by the identity provider.
	 */
	private final IdProfile buildClaimsProfile() throws ServiceException
	{
		// create a profile configuration instance to check whether the insert mask for the fields is shown
		IdProfileConf profileConfiguration;
		try
		{
			profileConfiguration = ConfigRegistry.getInstance().getProfileConfService().getProfileConfiguration(this.getAccountId());
		}
		catch (ServiceException | HttpException | SQLException e)
		{
			throw new ServiceException(e.getClass().getSimpleName() + " on getProfileConfiguration for Azure AD attributes overwrite", e);
		}

		// update the IdProfile of this user according to the profile attributes that were sent by the identity provider
		IdProfile profile = new IdProfile();

		List<String> updatedFields = new ArrayList<>();
		if (Boolean.FALSE.equals(profileConfiguration.getFirstNameFEx())) {
			profile.setFirstName(null);
		} else {
			String firstName = this.oidcRequest.getClaim(identityProvider.getFirstNameClaim());
			profile.setFirstName(firstName);
			if (StringUtils.isEmpty(firstName)) {
				updatedFields.add("firstName");
			} else {
				// ok, was set
			}
		}
		if (Boolean.FALSE.equals(profileConfiguration.getLastNameFEx())) {
			profile.setLastName(null);
		} else {
			String lastName = this.oidcRequest.getClaim(identityProvider.getLastNameClaim());
			profile.setLastName(lastName);
			if (StringUtils.isEmpty(lastName)) {
				updatedFields.add("lastName");
			} else {
				// ok, was set
			}
		}
		if (Boolean.FALSE.equals(profileConfiguration.getDepartmentFEx())) {
			profile.setDepartment(null);
		} else {
			String department = this.oidcRequest.getClaim(identityProvider.getDepartmentClaim());
			profile.setDepartment(department);
			if (StringUtils.isEmpty(department)) {
				updatedFields.add("department");
			} else {
				// ok, was set
			}
		}
		if (Boolean.FALSE.equals(profileConfiguration.getEmailAddressFEx())) {
			profile.setEmailAddress(null);
		} else {
			String emailAddress = this.oidcRequest.getClaim(identityProvider.getEmailClaim());
			profile.setEmailAddress(emailAddress);
			if (StringUtils.isEmpty(emailAddress)) {
				updatedFields.add("emailAddress");
			} else {
				// ok, was set
			}
		}
		if (Boolean.FALSE.equals(profileConfiguration.getUpnFEx())) {
			profile.setUserPrincipalName(null);
		} else {
			String userPrincipalName = this.oidcRequest.getClaim(identityProvider.getUpnClaim());
			profile.setUserPrincipalName(userPrincipalName);
			if (StringUtils.isEmpty(userPrincipalName)) {
				updatedFields.add("userPrincipalName");
			} else {
				// ok, was set
			}
		}

		if (Boolean.FALSE.equals(profileConfiguration.getCompanyNameFEx())) {
			profile.setCompanyName(null);
		} else {
			String companyName = this.oidcRequest.getClaim(identityProvider.getCompanyNameClaim());
			profile.setCompanyName(companyName);
			if (StringUtils.isEmpty(companyName)) {
				updatedFields.add("companyName");
			} else {
				// ok, was set
			}
		}
		if (Boolean.FALSE.equals(profileConfiguration.getCountryFEx())) {
			profile.setCountry(null);
		} else {
			String country = this.oidcRequest.getClaim(identityProvider.getCountryClaim());
			profile.setCountry(country);
			if (StringUtils.isEmpty(country)) {
				updatedFields.add("country");
			} else {
				// ok, was set
			}
		}
		if (Boolean.FALSE.equals(profileConfiguration.getStateFEx())) {
			profile.setState(null);
		} else {
			String state = this.oidcRequest.getClaim(identityProvider.getStateClaim());
			profile.setState(state);
			if (StringUtils.isEmpty(state)) {
				updatedFields.add("state");
			} else {
				// ok, was set
			}
		}
		String objectGUID = this.oidcRequest.getClaim(identityProvider.getObjectGuidClaim());
		profile.setAdObjectGUID(objectGUID);
		if (StringUtils.isEmpty(objectGUID)) {
			updatedFields.add("adObjectGUID");
		} else {
			// ok, was set
		}

		String objectSid = this.oidcRequest.getClaim(identityProvider.getObjectSidClaim());
		profile.setAdObjectSid(objectSid);
		if (StringUtils.isEmpty(objectSid)) {
			updatedFields.add("adObjectSid");
		} else {
			// ok, was set
		}

		if (Boolean.FALSE.equals(profileConfiguration.getPositionFEx())) {
			profile.setPosition(null);
		} else {
			String position = this.oidcRequest.getClaim(identityProvider.getPositionClaim());
			profile.setPosition(position);
			if (StringUtils.isEmpty(position)) {
				updatedFields.add("position");
			} else {
				// ok, was set
			}
		}

		if (StringUtils.isEmpty(profile.getLanguage())) {
			updatedFields.add("language");
		} else {
			// ok, was set
		}
		if (StringUtils.isEmpty(profile.getMobilPhoneNr())) {
			updatedFields.add("mobilPhoneNr");
		} else {
			// ok, was set
		}
		if (StringUtils.isEmpty(profile.getCity())) {
			updatedFields.add("city");
		} else {
			// ok, was set
		}
		if (StringUtils.isEmpty(profile.getZipCode())) {
			updatedFields.add("zipCode");
		} else {
			// ok, was set
		}
		if (StringUtils.isEmpty(profile.getAddress1())) {
			updatedFields.add("address1");
		} else {
			// ok, was set
		}
		profile.setNullColumns(updatedFields.toArray(new String[0]));

		return profile;
	}

	private final void updateIdProfile(IdProfile profile) throws IdentityBrokerException
	{
		// update the IdProfile of this user according to the profile attributes that were sent by the identity provider
		ProfileUpdater profileUpdater 
		= 
		new ProfileUpdater
		(
			this.requestContext,
			this.getCaller()
		);
		IdProfile idProfile = new IdProfile();
		idProfile.setUserIdId(this.secSignId.getUserId());
		// update the profile gotten from this request
		long result;
		try
		{
			result = profileUpdater.update(profile, idProfile, this.connection);
			
			if (1 != result) {
				throw new IdentityBrokerException
					(
						"The update of the IdProfile of ''"
						+ this.secSignId.getIdentifier()
						+ "' with the claims delivered by the identity provider updated "
						+ result
						+ " rows instead of 1.",
						6
					);
			} else {
				Logger.info("Updated the profile of ''"
						+ this.secSignId.getIdentifier()
						+ "' with the claims delivered by the identity provider: "
						+ " first name = '" + profile.getFirstName()
						+ "', last name = '" + profile.getLastName()
						+ "', department = '" + profile.getDepartment()
						+ "'.")
				;
			}
		}
		catch (DataException | ServiceException | SQLException exc)
		{
			throw new IdentityBrokerException
			(
				"Could not update the IdProfile of ''"
				+ this.secSignId.getIdentifier()
				+ "' with the claims delivered by the identity provider: "
				+ exc.getMessage(),
				6
			);
		}
	}

	/**
	 * Figures out where to forward the client to once he's logged in through the identity broker.
	 * @return an already check URL-String valid for a client redirect.
	 * @throws ServiceException
	 * @throws IdentityBrokerException
	 */
	private final String resolveTargetUrl() throws ServiceException, IdentityBrokerException {
		// forward the response with a redirect to the default site, forcing a GET request
		// in any case to forward to a page in the PortalServer
		String targetPath = "/";
		// Check for any target path given, a " " or "/" target path does not count
		final boolean autoPilot = this.requestParams.getValue("secsign-target-path") != null && ! " ".equals(this.requestParams.getValue("secsign-target-path")) && ! "/".equals(this.requestParams.getValue("secsign-target-path"));
		final String portalUrl = UrlConfig.getPortalUrl(this.getAccountId());

		if(!autoPilot) {
			// the login process was kicked off by the user
			// hence the user expects that the response is to
			// use the default url showing the default page
			// of the PortalServer, sending the user to the default page.
			if (this.identityProvider != null && StringUtils.isNotEmpty(this.identityProvider.getTargetPath())) {
				targetPath = this.identityProvider.getTargetPath();
			} else {
				//Do nothing the "/" is already set to targetPath.
			}

			UserGroupAttributes userGroupAttributes
						=
						new UserGroupAttributes
								(
										this.requestContext,
										this.getCaller()
								)
				;

			try
			{
				// get relevant data from usergroups, if configured
				List<UserGroupAttribute> urlAfterLogin	= userGroupAttributes
						.find
						 (
							secSignId.getUserId(),
							"UrlAfterLogin",
							this.connection
						);

				if(urlAfterLogin.size() == 1) {
					//get it and append portalUrl
					String url = urlAfterLogin.get(0).getAttributeValue();
					if(StringUtils.isEmpty(url)) {
						//Do nothing the "/" is already set to targetPath.
					} else {
						targetPath = portalUrl+url;
					}
				} else {
					// there is no or no unambiguous configuration for url after login
				}
			}
			catch (SQLException exc)
			{
				String description = "Could not fetch usergroup url during an identity broker login attempt. "
						+ "conflicted identity broker: '"
						+ this.oidcRequest.getIdentityProvider().getName()
						+ "' with the configured client_id "
						+ this.oidcRequest.getIdentityProvider().getClientId()
						+ "'. "
						+ (
						"Error message: "
								+ exc.getMessage()
				);
				Logger.error(description);
				throw new  IdentityBrokerException
						(
								description,
								6
						);
			}
		}

		return targetPath;
	}


	/**
	 * Processes the Login-Callback of Identity Broker.
	 *
	 * @throws ParseException
	 * @throws IOException
	 * @throws IdentityBrokerException
	 * @throws HttpException
	 * @throws AuthException 
	 * @throws ServiceException 
	 */
	private final void processLogin()
		throws ParseException,
			IOException,
			IdentityBrokerException, AuthException, ServiceException, HttpException
	{
		// the identity provider redirects the login call
		// to the SecSign ID Server afterwards

		// here the oidcrequest is resolved using the
		// path of the http call, addressing the portal server
		Long authSessionId =  this.getAuthSessionId();
		// Determine the name of the identity provider that we have to begin with from the request path.
		String promptMessage
			=
			PromptMessageFactory.getRequestPath()
			.substring
			(
				"OpenIDIdentityBrokerLogin/".length()
			);

		Logger.info("Process Open ID Identity Broker Login Call with the Identity Provider '" + promptMessage  + "'");
		
		if (this.requestParams.getQueryParameter("error") != null)
		{
			Logger.info("Open ID Identity Broker Login Call encountered an error: '"
					 +
					 this.requestParams.getQueryParameter("error")
					 +
					 "'. Abort Login call");
			this.sendErrorPage
			(
				Messages.format
				(
					Messages.forLanguage(this.getLanguage()),
					70000003,
					promptMessage
				),
				null,
				this.connection
			);
			return;
		}

		if (this.requestParams.getQueryParameter("code") == null) {
			// can't proceed since there is no authorization the user
			this.sendErrorPage
			(
				Messages.format
				(
					Messages.forLanguage(this.getLanguage()),
					70000005
				),
				null,
				this.connection
			);
			return;
		}

		// resolves the identity provider by the given provider name
		// in the request path
		this.oidcRequest = new OidcRequest(promptMessage, authSessionId);
		
		// request the tokens with the authorization code
		this.tokenResult = this.oidcRequest.requestToken
		(
			this.requestParams.getQueryParameter("code"),
			connection
		);

		// get the current valid instance
		this.identityProvider = this.oidcRequest.getIdentityProvider();

		// IDP reported an error or got no token
		if (this.identityProvider == null)
		{
			throw new IdentityBrokerException("Identity Provider has not been sent a token Request yet or failed to do so.", 6);
		}
		if (OidcRequest.isError(this.tokenResult.getError()))
		{
			this.sendErrorPage
			(
				Messages.format
				(
					Messages.forLanguage(this.getLanguage()),
					70000001
				),
				null,
				this.connection
			);
			return;
		}

		// just fetch the username from the claims that were transmitted with the id token
		this.username = this.oidcRequest.getClaim("username");
		if (this.username == null) {
			throw new IdentityBrokerException
			(
				"Login aborted. No claim for username given. Claim '"
				+ this.identityProvider.getUsernameClaim()
				+ "' is null.",
				7
			);
		}

		// check if combination the user is allowed to enter the PortalServer
		if (!this.checkGroupMembership())
		{
			this.sendErrorPage
			(
				Messages.format
				(
					Messages.forLanguage(this.getLanguage()),
					70000000
				),
				null,
				this.connection
			);
			return;
		}

		// get the onboarding page from the state
		if (this.hasParameter("state"))
		{
			String state = this.getParameter(new String[] {"state"});
			if(StringUtils.isNotEmpty(state) && state.startsWith
					("losp_"))
			{
                this.onboardingHandler = (OnboardingAction) this
                	.findSession
                 (
                 	state
                 	.substring
                 	(
              	"losp_"
              				.length()
                 	),
                 	true
                 );
			}
		}
		// check for the SecSign ID that is to be logged in
		this.secSignId = this.findSecSignId();

		if (this.secSignId == null)
		{
			Logger.info("no SecSign ID for Identity Broker Login found. Process Onboarding.");
			if (! OnboardingSettings.isAutomatic(this.oidcRequest.getIdentityProvider().getOnboardingMode()))
			{
				Logger.info("Process an interactive Identity Broker OnBoarding call");
				throw new ServiceException("There is no user account for you. Please contact the administrator for further help.");
			}
			else 
			{				
				this.secSignId = this.onboardAutomatically();
				this.createLoginSession(resolveTargetUrl());
			}
		}
		else
		{
			if (this.redirectIfUserDeactivated()) {
				return;
			} else {
				// Process login as usual
				Logger.info("User '"
						 + this.secSignId.getIdentifier()
						 + "' found for Azure user '"
						 + this.oidcRequest.getClaim("username")
						 + "'. Create normal server session.");

				IdProfile idProfile = null;

				// the IdProfile has to be updated if it exists
				if (null != this.secSignId.getUserId())
				{
					// if the client of this request uses Azure as idp
					if (this.oidcRequest.getIdentityProvider().isAzure())
					{
						idProfile = this.buildOidcProfile();
					}
					else if (this.oidcRequest.getIdentityProvider().getDirectoryServer() != null)
					{
						idProfile = this.buildAdProfile();
					}
					else
					{
						idProfile = this.buildClaimsProfile();
					}
					this.updateIdProfile(idProfile);
				}

				this.createLoginSession(resolveTargetUrl());
			}
		}
	}

	/**
	 * Utility to create the session for the login of an existing user.
	 * @param redirectSiteAfterLogin url where to redirect after successful login. Can be null for normal login.
	 * @throws IdentityBrokerException in case of errors.
	 */
	private final void createLoginSession(String redirectSiteAfterLogin) throws IdentityBrokerException
	{
		try
		{
			IdentityBrokerSession session
					=
					(IdentityBrokerSession) createSession
							(
									(Session) null,
									this.username,
									7,
									false
							);

			session.setIdentityProvider(this.oidcRequest.getIdentityProvider());
			session.setExternalUsername(this.username);
			Date startTime = session.store(this.connection);
			// store this in the database
			LoginHistoryService loginHistoryService
					=
					new LoginHistoryService
							(
									this.requestContext,
									this.getCaller()
							)
					;
			try
			{
				SecSignIDUse loginRecord = new SecSignIDUse();
				loginRecord.setSecSignIdId(this.secSignId.getPrimaryKey());
				loginRecord.setUseType(SecSignIDUseType.UseType.USE_TYPE_PASSWORD_AUTHENTICATION);
				loginRecord.setInfo("");
				loginRecord.setIdpCode(this.oidcRequest.getIdentityProvider().getCode());
				loginRecord.setProtocol("OIDC");
				loginRecord.setIdpLabel(this.oidcRequest.getIdentityProvider().getLabel());
				loginRecord.setIpAddress(this.getRemoteAddress().getHostAddress());
				loginRecord.setUserAgent(this.getRequestParams().getUserAgent());
				loginRecord.setUseDate(startTime);

				loginHistoryService.insert
						(
								loginRecord,
								this.connection
						);
			}
			catch (DataException | ServiceException | SQLException exc)
			{
				Logger.error(exc,"Can't set login history for OIDC login of '" + this.secSignId + "'.");
			}

			// Add the session cookie to the response
			List<SessionAttribute> attributes = new LinkedList<SessionAttribute>();
			attributes.add(session.getSessionCookie());

			// Run the onboarding pages if required.
			if(this.onboardingHandler != null) {
				if (!this.onboardingHandler.isFinished())
				{
					this.onboardingHandler.start
					(
						this.secSignId,
						this,
						this.requestContext,
						this.connection
					);
				}
				
				// get the next link from the onboarding pages, which is always a sendredirect
				redirectSiteAfterLogin = (String) this.onboardingHandler
					.nextPage(redirectSiteAfterLogin, this.connection).get("sendredirect");
			}			
			// forward the user to the original page he wanted to access
			this.sendRedirect
			(
				redirectSiteAfterLogin,
				303,
				attributes
			);
			if (this.oidcRequest.isOidcProvider() && this.oidcRequest.getIdentityProvider().isAzure())
			{
				boolean useJdkUrlConnection = this.requestContext.getSettings().isUseJdkUrlConnection();
				session.setAzureProfileFetcher(new AzureProfileFetcher
								  (
									this.oidcRequest.getIdentityProvider().getTenantId(),
									this.requestContext.getHttpClientConfig(),
									this.oidcRequest.getIdentityProvider().getClientId(),
									this.oidcRequest.getIdentityProvider().getClientSecret(),
									this.oidcRequest.getIdentityProvider().getScope(),
									// Let the fetcher make use of the already received access token for this user!
									this.tokenResult,
									useJdkUrlConnection
								  ));
			}
			else
			{
				boolean useJdkUrlConnection = this.requestContext.getSettings().isUseJdkUrlConnection();
				session.setAdProfileFetcher(new AdProfileFetcher
								  (
									this.oidcRequest.getIdentityProvider().getTenantId(),
									this.oidcRequest.getIdentityProvider().getDirectoryServer(),
									this.requestContext.getHttpClientConfig(),
									null,
									this.oidcRequest.getIdentityProvider().getClientId(),
									this.oidcRequest.getIdentityProvider().getClientSecret(),
									this.oidcRequest.getIdentityProvider().getScope(),
									// Let the fetcher make use of the already received access token for this user!
									this.tokenResult,
									useJdkUrlConnection
								  ));
			}

		}
		catch (HttpException exc)
		{
			String description = "Could not create a identity broker session to log in a user during an identity broker login attempt. "
					   + "conflicted identity broker: '"
					   + this.oidcRequest.getIdentityProvider().getName()
					   + "' with the configured client_id "
					   + this.oidcRequest.getIdentityProvider().getClientId()
					   + "'. "
					   + (
							"Error message: "
							+ exc.getMessage()
				);
			Logger.error(description);
			throw new  IdentityBrokerException
			(
				description,
				6,
				exc
			);
		}
	}

	/**
	 * Performs automatic onboarding against users that do not have a SecSign ID.
	 * Depending on the settings of the account of the identity provider, auto types or
	 * auto groups of the identity provider are assigned to the new SecSign ID.
	 * @return the new SecSign ID.
	 * @throws ServiceException If something fails during the onboarding process.
	 * @throws ParseException If some string-like value transmitted has some unparseable syntax.
	 * @throws IdentityBrokerException If some problem with the identity broker system occurs during the onboarding process.
	 * @throws HttpException In particular, if the contingents are exhausted.
	 * @throws IOException 
	 */
	private final SecSignID onboardAutomatically() throws ServiceException, ParseException, IdentityBrokerException, HttpException, IOException
	{
		Logger.info("Process an automatic Identity Broker OnBoarding call");
		
		if (null == this.username) throw new IdentityBrokerException("The automatic identity broker onboarding cannot proceed since the username claim is null.", 6);

		boolean useJdkUrlConnection = this.requestContext.getSettings().isUseJdkUrlConnection();

		// update the IdProfile of this user according to the profile attributes that were sent by the identity provider
		IdProfile profile;
		if (this.oidcRequest.getIdentityProvider().isAzure())
		{
			profile = this.buildOidcProfile();
		}
		else if (this.oidcRequest.getIdentityProvider().getDirectoryServer() != null)
		{
			profile = this.buildAdProfile();
		}
		else
		{
			profile = this.buildClaimsProfile();
		}

		Long idpId = this.identityProvider.getAccountId();
		try
		{
			ProfileRequest premiumRequest
				=
				new ProfileRequest
				(
					4,
					this.identityProvider.getLabel() + " (" + this.identityProvider.getCode() + ")"
				)
			;
			this.requestContext.getAccountManager().createSecSignId
			(
				this.username,
				null,
				idpId,
				profile,
				true,
				null,
				false, //do not trigger autoupdate
				this.username,
				null,
				premiumRequest,
				this.connection
			);
			
			SecSignIdService securitySettingsLoader = new SecSignIdService(this.requestContext, this.getCaller());
			this.secSignId 
			= 
				securitySettingsLoader.findSecSignId
				(
					this.username,
					idpId,
					true,
					this.connection
				);
			UserStatusLoader userStatusLoader = new UserStatusLoader(this.requestContext, getCaller());
			try
			{
				// set user status to active for autom. onboarding
				UserStatus usStatus = userStatusLoader.load(this.connection, this.secSignId.getUserId());
				userStatusLoader.update
				(
						this.connection,
						usStatus,
						1L,
						"SecSign ID Create/SAML Login",
						this.secSignId.getUserId(),
						null
				);
			}
			catch (SQLException | ServiceException | DataException exc)
			{
				Logger.error(exc);
				Logger.error("Can't set user to active for first OIDC login of '" + this.secSignId + "'.");
			}
			
			// If the auto onboarding flag is set, add auto type to the user.
			boolean userAutoFlag = AutoOnboardingFlag.isEnabled(identityProvider.getAccountId());
			if(userAutoFlag) {
				try
				{
					if (this.oidcRequest.isOidcProvider() && this.oidcRequest.getIdentityProvider().isAzure())
					{
						AzureProfileFetcher profileFetcher
							= new AzureProfileFetcher
							(
								identityProvider.getTenantId(),
								this.requestContext.getHttpClientConfig(),
								identityProvider.getClientId(),
								identityProvider.getClientSecret(),
								identityProvider.getScope(),
								// Let the fetcher make use of the already received access token for this user!
								this.tokenResult,
								useJdkUrlConnection
							);

						List<ExtUserTGroup> extUserTGroups = ServiceLocator.get(ExtUserTGroupService.class).findByIdentityProvider(identityProvider.getPrimaryKey(), this.connection);

						// Check if the user is member of one of the external user groups. If yes, assign the auto type of it and return.
						for (ExtUserTGroup extUserTGroup: extUserTGroups) {
							List<String> groupsOfUser = profileFetcher.fetchGroupNames(this.username);

							for (String extUserGroup: groupsOfUser) {
									if (extUserTGroup.getName().equals(extUserGroup)) {
										List<UserGroup> fetchedUserGroups = ServiceLocator.get(ExtUserTGroupMappingService.class).findByExtUserTGroup(extUserTGroup.getPrimaryKey(), connection);

										if (fetchedUserGroups.isEmpty()) {
											// Can't find anything , try next
										} else {
											ConfigRegistry.getInstance().getAutoTypeService().assignAutoType(this.secSignId.getUserId(), this.secSignId, fetchedUserGroups.get(0).getAutoTypeId(), new Date(), this.getAccountId());

											// Done, return
											return  this.secSignId;
										}
									}
							}
						}
					}

					OidcAutoTypeService oidcAutoTypeService = new OidcAutoTypeService(this.requestContext, this.getCaller());
					
					//Fetch the OIDC IdP's auto types by IdP fk
					List<OidcAutoType> oidcAutoTypes = oidcAutoTypeService.findByIdentityProvider(this.identityProvider.getPrimaryKey(), this.getAccountId(), connection);
					
					for(OidcAutoType oidcAutoType : oidcAutoTypes) {
						ConfigRegistry.getInstance().getAutoTypeService().assignAutoType(this.secSignId.getUserId(), this.secSignId, oidcAutoType.getAutoTypeId(), new Date(), this.getAccountId());
					}
				}
				catch (ContingentException exc) // the contingents for this auto-feature are exhausted
				{
					throw new HttpException("The contingents are exhausted. " + "Please contact your administrator");
				}
				catch (SQLException | ParseException | ServiceException exc)
				{
					Logger.error(exc,"Error updating auto types for OIDC IdP");
				}
			} else {
				//Find all usergroups from oidcautogroup table by IdP fk
				OidcAutoGroupService oidcAutoGroupService = new OidcAutoGroupService(this.requestContext, this.getCaller());
				try {
					List<OidcAutoGroup> oidcAutoGroupList = oidcAutoGroupService.findByIdentityProvider(this.identityProvider.getPrimaryKey(), this.getAccountId(), connection);
					String[] groups = new String[ oidcAutoGroupList.size() ];
					int i = 0;
					for(OidcAutoGroup oidcAutoGroup : oidcAutoGroupList) {
						//Get the group names by id
						GenericUserGroupService genericUserGroupService = new GenericUserGroupService(this.requestContext, this.getCaller());

						try {
							GenericUserGroup genericUserGroup = genericUserGroupService.findById(oidcAutoGroup.getGenericUserGroupId(), connection);
							if(genericUserGroup.getName().equalsIgnoreCase("Anonymous")) {
								throw new HttpException("Cannot update users of usergroup 'Anonymous' since this group represents users that are anonymous.", 403);
							}
							groups[i] = genericUserGroup.getName();
							i++;
						} catch (SQLException | ServiceException exc) {
							throw new HttpException("User groups of SecSign ID cannot be updated: " + exc.getMessage(),
													500,
													exc);
						}
					}
					//Add the Id to the usergroups
					SecSignIdService secSignIDService = new SecSignIdService(this.requestContext, this.getCaller());
					UserGroupService userGroupService = new UserGroupService(this.requestContext, this.getCaller());
					try {
						long secSignId = secSignIDService.findIdByName(this.secSignId.getIdentifier(), this.getAccountId(), connection);
						GroupUpdate gU = new GroupUpdate();
						gU.setSecSignIdId(secSignId);
						gU.setGroupNames(groups);
						try {
							userGroupService.updateGroups(connection, gU);
						} catch (SQLException | GroupException | ServiceException exc) {
							throw new HttpException("User groups of SecSign id cannot be updated: " + exc.getMessage(),
													500,
													exc);
						}
					} catch (SQLException | ServiceException exc) {
						throw new HttpException("User groups of SecSign id cannot be updated: " + exc.getMessage(),
												500,
												exc);
					}
				} catch (SQLException | DataException exc) {
					Logger.error(exc,"Error updating auto groups for OIDC IdP");
				}
			}
		}
		catch (AccountCreationException | SQLException exc)
		{
			throw new IdentityBrokerException
			(
				"Could not find the authenticated SecSign ID in the database for IdP initiated OIDC Identity Broker: "
				+
				exc.getMessage(),
				6
			);
		}
		return this.secSignId;
	}

	private final SecSignID findSecSignId() throws IdentityBrokerException, ServiceException
	{
		// Step 1: Ask for the SecSign ID that was already paired to the external account.
		SecSignIdService secSignIdHandler = new SecSignIdService(this.requestContext, this.getCaller());
		SecSignID[] foundIds = null;
		if (StringUtils.isNotEmpty(this.username))
		{
			foundIds = secSignIdHandler.findByExternalId
			(
				this.username,
				11,
				getAccountId(),
				this.connection
			);
		}
		if (foundIds != null)
		{
			this.secSignId = foundIds[0];
		}

		// Step 2: Ask for the SecSign ID with the same username, if there was no
		// SecSign ID with the external  username paired to it yet
		if (this.secSignId == null)
		{
			Logger.info("No SecSign ID with external GUID '"
					 + this.username
					 + "' found. Will look for a SecSign ID with this name.");
			SecSignIdService secSignIdHandlerAlt
			=
			new SecSignIdService
			(
				this.requestContext,
				null
			)
			;
			try
			{
				 this.secSignId = secSignIdHandlerAlt.findSecSignId
				 (
					 this.username,
					 this.getAccountId(),
					 false,
					 this.connection
				 )
				;
			}
			catch (SQLException | ServiceException exc)
			{
				String description = "Could not create a identity broker session during an identity broker interactive onboarding attempt. "
						   + "Could not check in the database whether a SecSign ID '"
						   + this.username
						   + "' exists: "
						   + (
								exc.getMessage()
							)
				;
				Logger.error(exc, description);
				throw new IdentityBrokerException
				(
					description,
					6
				);
			}
		}
		return this.secSignId;
	}

	/**
	* Takes a config string, checks if the current user is in the given authorization and return the answer.
	*/
	private final boolean checkGroupMembership() throws AuthException
	{
		String authGroupNamesConfig = null;
		// check if security config is configured
		if (this.oidcRequest.getIdentityProvider().getRequiredGroups() != null)
		{
			authGroupNamesConfig = this.oidcRequest.getIdentityProvider().getRequiredGroups();
		}
		else
		{
			// if there is no group defined, no restriction on group membership exists
			return true;
		}

		if (StringUtils.isNotEmpty(this.username))
		{
			Logger.debug("Found username '" + this.username + "' in identity broker claims.");
		}
		else
		{
			Logger.warn("Did not find field 'username' in identity broker claims: " + this.oidcRequest.getClaims());
		}

		boolean isAuthorized = false;


		boolean useJdkUrlConnection = this.requestContext.getSettings().isUseJdkUrlConnection();

		// check if the client of this request uses Azure as oidc idp
		if (this.oidcRequest.isOidcProvider())
		{
			if (this.oidcRequest.getIdentityProvider().isAzure())
			{
				this.identityProvider = this.oidcRequest.getIdentityProvider();
				AzureProfileFetcher profileFetcher
					= new AzureProfileFetcher
					(
						this.identityProvider.getTenantId(),
						this.requestContext.getHttpClientConfig(),
						this.identityProvider.getClientId(),
						this.identityProvider.getClientSecret(),
						this.identityProvider.getScope(),
						// Let the fetcher make use of the already received access token for this user!
						this.tokenResult,
						useJdkUrlConnection
					);
				try
				{
					// check group membership of the user
					String oId = profileFetcher.resolveGroupId(authGroupNamesConfig);
					isAuthorized = profileFetcher.isMemberOf(this.username, oId);
				}
				catch (ParseException | AuthException | ServiceException exc)
				{
					String description
						= "Could not check if the user '"
						  +this.username
						  + "' is member of the group '"
						  + authGroupNamesConfig
						  + " in Azure: "
						  + (
								exc.getMessage()
							)
					;

					throw new AuthException
							(
								description,
								1,
								exc
							);
				}
				// only if the user is in the given group, we allow login
			}
			else // is not azure AD
			{
				// if there is no group restriction from the client, we have to allow the login
				isAuthorized = true;
			}
		}
		else // client is no oidc IDP
		{
			// check in the claims for group membership
			// use the "groups" element of the claim


			// parse the given groups
			String groupString = this.oidcRequest.getClaim("groups");

			// split the groups in each single string
			String[] authGroupNames = authGroupNamesConfig.split(",");

			if (groupString != null) {
				for (String authGroupName : authGroupNames) {
					String[] groups = groupString.split(",");
					for (String group : groups) {
						if (group.equals(authGroupName))
						{
							isAuthorized = true;
							break;
						}
					}
				}
			}
		}

		if (isAuthorized)
		{
			Logger.notice("The user '"
					 + this.username
					 + "' is member of the group '"
					 + authGroupNamesConfig
					 + " in Azure required for login.");
		}
		else
		{
			Logger.error("The user '"
					 + this.username
					 + "' is NOT member of the group '"
					 + authGroupNamesConfig
					 + " in Azure required for login.");
		}

		return isAuthorized;
	}


	/**
	 * Redirect to OnBoardingPage for IdentityBroker Login
	 */
	private final void processOnboardingDone()
			throws IdentityBrokerException
	{
		Logger.info("Processing an OpenID-IdentityBroker-Onboarding-Done call.");

		String originalSessionId = getRequestValue("secsign-sessionid");

		// find the session of the interactive onboarding
		Session session = this.findSession(originalSessionId, true);
		if (session == null)
		{
			throw new IdentityBrokerException
					(
							"OpenID Connect Identity Broker onboarding done request did not find the session.",
							6
					);
		}

		IdentityBrokerSession identityBrokerSession = (IdentityBrokerSession) session;
		String username = identityBrokerSession.getExternalUsername();

		// Presumption: Interactive user has been created, ready to do normal login process
		try
		{
			Session idBrokerSession = (Session) this.createSession
					(
							(Session) null,
							username,
							7,
							false
					);

			// commit and remove legacy object
			idBrokerSession.store(this.connection);
			identityBrokerSession.invalidate();

			this.sendRedirect
					(
							this.localTargetPath(this.requestParams.getValue("secsign-target-path")),
							303,
							ListUtil.toList(new SessionAttribute[] {idBrokerSession.getSessionCookie()})
					);
		}
		catch (HttpException exc)
		{
			String message = "Open ID Identity Broker OnBoarding Done Call encountered an error: "
							 +
							 exc.getMessage();
			Logger.error(message);
			throw new IdentityBrokerException
					(
							message,
							2
					);
		}
	}

	private final void processEnrollment()
		throws IdentityBrokerException, ServiceException
	{
		Logger.info("Processing an IdentityBroker-Enrollment call.");

		// try to find the extern user in a SecSign-ID
		SecSignIdService userHandler = new SecSignIdService(this.requestContext, null);

		// Get the session for this one with the SecSign-ID
		Session session = this.getCurrentSession();

		if (session == null)
		{
			throw new IdentityBrokerException
			(
				"OpenID Connect Identity Broker onboarding done request did not find the session.",
				6
			);
		}

		IdentityBrokerSession sessionIdentityBroker = (IdentityBrokerSession) session;
		String username = sessionIdentityBroker.getExternalUsername();
		String secsignId = this.getParameter(new String[] {"secsignid"});
		if (secsignId == null) {
			secsignId = "";
		}

		SecSignID foundId = null;
		try
		{
			foundId = userHandler.findSecSignId
			(
				secsignId,
				this.getAccountId(),
				false,
				this.connection
			);
		}
		catch (SQLException | ServiceException exc)
		{
			Logger.error(exc);
			session.invalidate();
			this.setResponse(Session.createEmptyResponse());
			throw new IdentityBrokerException
			(
				"Could not connect to database to find SecSign ID user.",
				6
			);
		}
		
		// if a user with this SecSign ID exists
		if (foundId != null)
		{
			// Add the username and create a session for the SecSign ID user
			Logger.info
			(
				"Creating an authentication session for SecSign ID '"
				+ secsignId
				+ "' in an Identity Broker authorization request call."
			);

			try
			{
				IdentityBrokerSession idBrokerSession = (IdentityBrokerSession) this.createSession
				(
					(Session) null,
					secsignId,
					7,
					true
				);
				idBrokerSession.setExternalUsername(username);
				session = this.createAuthSession
				(
					idBrokerSession,
					secsignId,
					"SecSign ID Server",
					UrlConfig.getPortalUrl(getAccountId()),
					"SecSign ID IdentityBroker",
					"SecSign ID Server",
					true,
					true,
					this.connection
				);
			}
			catch (HttpException exc)
			{
				Logger.error(exc);
				Logger.error("OpenID Connect Identity Broker request failed to create a log-in session for SecSign ID='"
					+ secsignId
					+ "': "
					+ exc.getMessage()
				);
				session.invalidate();
				this.setResponse(Session.createEmptyResponse());
				throw new IdentityBrokerException
				(
					"Could not link the extern user '"
					+ username
					+ "' to the SecSignId '"
					+ secsignId
					+ "'.",
					6
				);
			}

			// forward all information as http-redirect to let the browser 
			// finish the login process
			this.setResponse(new RedirectAction(this, this.connection).buildResponse());
		}
		else
		{

			Logger.info("SecSign ID '" + secsignId + "' does not exists.");
			throw new ServiceException("There is no user account for you. Please contact the administrator for further help.");
		}
	}

	private final void processAuthorizeDone()
			throws IdentityBrokerException
	{
		Logger.info("Processing an IdentityBrokerAuthorize Done call.");

		Session session = this.getCurrentSession();
		if (session == null)
		{
			throw new IdentityBrokerException
					(
							"OpenID Connect Identity Broker Authorize done request did not find the session.",
							6
					);
		}

		IdentityBrokerSession identityBrokerSession = (IdentityBrokerSession) session;

		try
		{
			// commit
			identityBrokerSession.store(this.connection);

			// send parameters with redirection
			this.sendRedirect
					(
							this.localTargetPath(this.requestParams.getValue("secsign-target-path")),
							303,
							ListUtil.toList(new SessionAttribute[] {identityBrokerSession.getSessionCookie()})
					);
		}
		catch (HttpException exc)
		{
			Logger.error(exc);
			Logger.error("OpenID Connect Identity Broker request failed to create a log-in session for SecSign ID='"
					+ identityBrokerSession.getSecSignIdName()
					+ "': "
					+ exc.getMessage()
			);
			throw new IdentityBrokerException
					(
							"Could not Log in User '" + identityBrokerSession.getSecSignIdName() + "' during OpenID Connect Identity Broker Authorize done request.",
							6
					);
		}
	}

	/**
	 * Keeps a requested target path if it points to a page of this server or below the portal url,
	 * otherwise the default page "/" is used.
	 */
	private String localTargetPath(final String targetPath)
	{
		if (targetPath == null)
		{
			return null;
		}
		if (targetPath.startsWith("/") && !targetPath.startsWith("//") && !targetPath.startsWith("/\\"))
		{
			return targetPath;
		}
		final String portalUrl = UrlConfig.getPortalUrl(this.getAccountId());
		if (StringUtils.isNotEmpty(portalUrl)
			&& (targetPath.equals(portalUrl)
				|| targetPath.startsWith(portalUrl.endsWith("/") ? portalUrl : portalUrl + "/")))
		{
			return targetPath;
		}
		return "/";
	}

	private final void processLogout()
			throws IdentityBrokerException
	{
		Logger.info("Processing an IdentityBroker Logout call.");
		Session session = this.findSession
		(
			this.getRequestValue("secsign-server-session-id"),
			false
		);
		if (session instanceof IdentityBrokerSession)
		{
			// load the IdP config
			Long oauthId =  this.getAccountId();
			Logger.info("Session in IdentityBroker Logout Call is IdentityBrokerSession");
			// get the name of the identity provider from the logout path
			String promptMessage
				=
				PromptMessageFactory.getRequestPath()
				.substring
				(
					"OpenIDIdentityBrokerLogout/".length()
				);
			this.oidcRequest = new OidcRequest(promptMessage, oauthId);

			String completeLogoutUrl = StringUtils.defaultIfEmpty
			(
				this.oidcRequest.getLogoutUrl(this.connection),
				"/"
			);

			// this is just local logout from portal server

			// commit remove session
			session.invalidate();

			// forward the user to the logout site of the provider
			this.sendRedirect
			(
				completeLogoutUrl,
				303,
				null
			);
		}
		else
		{
			// forward to the portal if there is no identity broker session
			this.sendRedirect
			(
				UrlConfig.getPortalUrl(this.getAccountId()),
				303,
				null
			);
			throw new IdentityBrokerException("Abort Logout process due to having no active Identity broker Session.", 6);
		}
	}

	/**
	 * Delegates the OpenID Connection request to the appropriate handler
	 * dependent on the request url
	 * @throws ServiceException
	 * @throws IdentityBrokerException
	 * @throws AuthException
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpException
	 */
	private final void dispatchRequest()
		throws ServiceException,
			IdentityBrokerException,
			AuthException,
				ParseException, IOException, HttpException
	{
		if (!this.requestContext.getLicence().hasUseIdpOidc())
		{
			// disabled
			Logger.error("Using an OIDC IdP is not enabled in the license file.");
			return;
		}

		this.requestParams = this.getRequestParams();

		if (PromptMessageFactory.isAuthorizationRequest())
		{
			this.processAuthorization();
		}
		else if (PromptMessageFactory.isLoginRequest())
		{
			this.processLogin();
		}
		else if (PromptMessageFactory.isOnboardingDoneRequest())
		{
			this.processOnboardingDone();
		}
		else if (PromptMessageFactory.isEnrollmentRequest())
		{
			this.processEnrollment();
		}
		else if (PromptMessageFactory.isAuthorizeDoneRequest())
		{
			this.processAuthorizeDone();
		}
		else if (PromptMessageFactory.isLogoutRequest())
		{
			this.processLogout();
		}
	}
}

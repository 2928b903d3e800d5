package welroren.secsignerext;

import java.sql.Connection;

/**
 * Handle all SAML related calls sent from the browser of the user that runs through the process of being signed-on at
 * an organisations portal.
 */
public class SamlRequestHandler extends BaseRequestHandler
{
	protected SamlRequestHandler(WebServerConnection inCon, HttpRequest3 inRequest, EntityKind inRequestEntityType, Long inRequestEntityId, BaseSession inCreatedSessionObject)
	{
		super(inCon, inRequest, inRequestEntityType, inRequestEntityId, inCreatedSessionObject);
	}

	/**
	 * Handle all SAML related calls sent from the browser of the user that runs through the process of being signed-on
	 * at an organisations portal.
	 */
	@Override
	protected void processRequest()
	{
		handleSamlRequest();
	}

	/**
	 * Proceed with the SAML request handling if providing a SAML IdP is allowed by the license.
	 */
	private final void handleSamlRequest()
	{
		// The license is checked before a connection is opened, so an unlicensed call only logs
		// and produces no response here.
		if ( ! RequestContext.getCurrent().getLicence().hasProvideIdpSaml())
		{
			logger.error("The ability to provide a SAML IdP is not enabled in the license file.");
			return;
		}

		RequestContext	context	= RequestContext.getCurrent();
		Connection		dbCon	= null;
		try
		{
			dbCon = openConnection(context);
			processSamlRequest(dbCon);
			context.commit(dbCon);
		}
		catch (Exception e)
		{
			// The rollback runs first, then the session created for this request, if any, is
			// terminated.
			context.rollback(dbCon, "SAML request failed", e);
			BaseSession	session = getSession();
			if (session != null)
				session.close();
		}
		finally
		{
			context.closeConnection(dbCon);
		}
	}

	/**
	 * Process the SAML requests: the SAML log-in of the Dashboard, its cancellation and the meta data download.
	 *
	 * @param dbCon A data base connection.
	 */
	private final void processSamlRequest(Connection dbCon)
	{
		// Three URL kinds are served: SAML log-in, log-in cancel and meta data. Every
		// SamlException ends in the error page below. Other exceptions, such as
		// NumberFormatException from the org check, propagate to the rollback in
		// handleSamlRequest.
		RequestContext		context 		= RequestContext.getCurrent();
		HttpRequest3		request 		= getRequest();
		EntityIdFormatter	createdSession 	= null;
		String				errMsg			= null;
		try
		{
			if (requestUrl.isSamlLogin())
			{
				// Dashboard, starting SAML log-in from a User Agent.
				// Check if interactive logged ot a Dashboard exists or create a new one, then re-direct to SAML log-in.
				logger.debug("Check for existing (Dashboard)Session");
				// A new dashboard session is created only when none exists; with an existing one
				// the redirect below goes straight to the log-in, which allows single sign-on.
				if (getSession() == null)
				{
					// do do an internal call to SAML_LOGIN, we must pass over any GET parameter
					errMsg = "Failed to assign SAML request to any organisation on this server. "
							+ "Please check your SAML service provider's configuration!";

					// The "org" parameter must be present and numeric. Long.valueOf throws
					// NumberFormatException, not SamlException, so a non-numeric value bypasses
					// the error page.
					String	entityID	= getParameter("org");
					if (null == entityID)
						throw new SamlException(errMsg);
					// fails if the organisation ID is not numeric
					Long.valueOf(entityID);

					SamlLoginRequest	samlRequest	= new SamlLoginRequest(context);
					samlRequest.setRelayState(request.getParameter("RelayState"));
					samlRequest.parseRequest(request.getParameter("SAMLRequest"),
							getClientAddress(), request.getUserAgent(), getOrgId(), dbCon);

					try
					{
						// Create a new Dashboard session:
						logger.debug("Creating a new session with an OpenID connection.");
						EntityIdFormatter	newSession	= (EntityIdFormatter)createSession(null, null,
								23, true);
						newSession.startSamlLogin(samlRequest);
					}
					catch (WorkflowException e)
					{
						throw new SamlException("SAML Logion Call request failed:" + e.getMessage(), e);
					}
					catch (Exception e)
					{
						throw new SamlException("SAML Logion Call request failed:" + e.getMessage(), e);
					}
				}
				else
				{
					logger.debug("(Dashboard)Session exists, will try SSO");
				}

				// Now doing the SAML log-in action on the session
				String	url	= "/rest/login/v1/SAML?" + getRequest().getQueryString();
				redirect(url, 303, null);
			}
			else
			{
				if (requestUrl.isSamlLoginCancel())
				{
					// SAML log-in canceled by the browser
					createdSession	= (EntityIdFormatter)findSession(getCookie("secsign-saml-session-id"), false);
					if (createdSession == null)
						throw new SamlException("SAML log-in-cancel request did not find the session to cancel.");
					createdSession.logout(context, dbCon);
					logger.info("SAML log-in session of SecSign ID " + createdSession.getSecSignId() + " canceled by the browser.");
					// The cancel path always ends in a SamlException, so the catch block below
					// terminates the session and shows the error page.
					throw new SamlException("SAML log-in request canceled by the browser.");
				}
				else if ((requestUrl.isSamlMetaData()))
				{
					String samlMetaDataPrefix	= "SAML_MetaData/";
					// The organisation ID is the rest of the path after the prefix, e.g.
					// "SAML_MetaData/42" gives "42". A non-numeric value fails in Long.parseLong
					// and becomes a SamlException.
					String organisationId		= requestUrl.getPath().substring(1 + samlMetaDataPrefix.length());
					// construct and return the SAML meta data
					errMsg = "Could not generate and return the SAML meta data for the service provider "
							+ "with ID " + organisationId;
					try
					{
						String metaData	= SamlMetadataBuilder.buildSamlMetadata(Long.parseLong(organisationId),
										getOrgId(), dbCon);
						sendResponse(metaData);
					}
					catch (Exception e)
					{
						throw new SamlException(errMsg + ": " + e.getMessage(), e);
					}
				}
				else
				{
					// not dashboard part...: wrong SAML call
					errMsg = "Unknown SAML URL called";
					logger.error(errMsg + ": " + requestUrl);
					throw new SamlException(errMsg);
				}
			}
		}
		catch (SamlException e)
		{
			logger.error(e, "SAML error");
			// SAML failed!
			if (createdSession != null)
			{
				AuthenticationSession cmpSess = createdSession.getAuthSession();
				if (cmpSess != null)
				{
					// Send the mail when the request contains a new SecSign ID (registration modes).
					int mode = cmpSess.getMode();
					if (mode == 1 || mode == 7)
					{
						try
						{
							getSecPkiService().sendRegistrationMail(cmpSess.getSecSignId(), getServerUrl(),
									"SAML", createdSession.getSessionId(), dbCon);
						}
						catch (MailException e2)
						{
							// A mail failure is logged and shown as a message; it does not stop
							// the session from being terminated.
							logger.error(e2);
							addErrorMessage(Messages.getMessage(getLanguage(), 50006001, e2.getMessage()));
						}
					}
				}
				createdSession.close();
			}

			// Send error 'page' in case of this browser session.
			String message = e.getMessage();
			// A null exception message is replaced by a fixed text before it is shown.
			addErrorMessage(Messages.getMessage(getLanguage(), 50006001, StringUtils.defaultIfNull(message, "NullpointerException....")));
			sendError(400, message, false, null, dbCon);
		}
	}

	/**
	 * Checks if a SecSign ID is known in SecPKI.
	 * 
	 * @param snnInternalId		The internal ID to check.
	 * @param inDbCon			A data base connection.
	 * @return true, if the ID is known; false, if it is unknown or the check failed.
	 */
	protected boolean secSignIdExists(String snnInternalId, Connection inDbCon)
	{
		try
		{
			if (getSecPkiService().findSecSignId(snnInternalId, getOrgId(), false, inDbCon) == null)
				return false;
			return true;
		}
		catch (Exception e)
		{
			// Any lookup failure counts as an unknown ID instead of propagating.
			logger.error(e, "Cannot check if SecSignID '" + snnInternalId + "' exists in SecPKI.");
			return false;
		}
	}
}

/*
 * Handles the REST calls around a user's remote signature provider identities. GET returns either
 * an account's verification state or the signer settings for an account id. POST adds, checks,
 * registers or logs in an identity. DELETE cancels a verification process or clears the remote
 * signature service caches. Registration first picks whose licence contingent the identification
 * is charged to (the portfolio starter or the session user), checks the licence counters, then has
 * createIdentProcess build callback URLs and person data and start a new registration or a
 * reidentification. Provider ids come from getRequestedName and are resolved within the session's
 * organisation by findProvider; cancellation reads its provider id from its own parameter.
 */
package welroren.secsignerext;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigProv;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;

public class RemoteIdentityRequest extends AbstractWorkflowPortfolioPreparer {

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return PORTAL_SESSION_TYPES;
	}

	@Override
	protected void doGet(RequestContext request, Connection conn)
			throws SQLException, ServiceException, WorkflowException {
		// With two path segments, the last segment names the provider, because getRequestedName
		// falls back to it when no RemoteSigProvider parameter is given. CheckIdentity carries the
		// account name whose state is returned.
		if (getPathSegmentCount() == 2) {
			if (hasParameter("CheckIdentity")) {
				String remsigusername = getParameter("CheckIdentity");
				RemoteSigProv remoteSigProv = findProvider(getRequestedName());
				this.responseData = checkRemoteAccount(remsigusername, remoteSigProv);
			} else {
				throw badRequest();
			}
		} else if (getPathSegmentCount() == 0) {
			// With no path segments, the workflowAction parameter is read as the remote signature
			// account id whose signer settings are returned.
			Long remsigaccountid = getLongParameter("workflowAction");
			this.responseData = ServiceLocator.getInstance().getRemoteSignatureService().getSignerSettings(remsigaccountid);
		} else {
			throw unknownEndpoint();
		}
	}

	@Override
	protected void doPost(RequestContext ctx, Connection conn)
			throws SQLException, ServiceException, WorkflowException, ValidationException {
		// Only the first parameter present, in the order AddIdentity, CheckIdentity,
		// RegisterIdentity, LoginIdentity, is acted on. A request carrying several runs only the
		// earliest of them.
		if (hasParameter("AddIdentity")) {
			this.responseData = addIdentity(ctx, conn);
		} else if (hasParameter("CheckIdentity")) {
			this.responseData = checkIdentity(ctx, conn);
		} else if (hasParameter("RegisterIdentity")) {
			this.responseData = registerIdentity(ctx, conn);
		} else if (hasParameter("LoginIdentity")) {
			this.responseData = loginWithAccount(getParameter("LoginIdentity"));
		} else {
			throw badRequest();
		}
	}

	@Override
	protected void doDelete(RequestContext request, Connection conn)
			throws SQLException, ServiceException, WorkflowException {
		// Exactly one segment together with Cache only clears the caches. Any other request with
		// one or more segments treats segment 0 as the verification id to cancel, so a Cache
		// request with two segments is handled as a cancellation.
		if (getPathSegmentCount() == 1 && hasParameter("Cache")) {
			ServiceLocator.getInstance().getRemoteSignatureService().clearCaches();
		} else if (getPathSegmentCount() >= 1) {
			String verificationId = getPathSegment(0);
			Long remoteSigProviderId = getLongParameter("RemoteSigProvider");
			Long remsigaccountid = getLongParameter("Account");
			cancelIdentification(verificationId, remoteSigProviderId, remsigaccountid, request, conn);
		} else {
			throw badRequest();
		}
	}

	/**
	 * Ownership is checked before the account is loaded, so a name the session user does not own
	 * gets 403 without its data being read. A failure while loading is rethrown with its message
	 * prefixed.
	 */
	private final Map<String, Object> loginWithAccount(
			@NotNull 
			final String accountName) throws WorkflowException {
		if (!ServiceLocator.getInstance().getRemoteSignatureService().isAccountOwnedByUser(accountName)) {
			throw new WorkflowException("The remote signature provider account does not belong to the session user.", 403);
		}

		try {
			return ServiceLocator.getInstance().getRemoteSignatureService().getSessionUserAccount(accountName).toLoginMap();
		} catch (WorkflowException e) {
			throw new WorkflowException("Cannot login the user: " + e.getMessage(), e);
		}
	}

	/**
	 * Runs in three stages: choose the user whose contingent is charged, check one identification
	 * against the licence counters, then start the provider process. A failure in the first two
	 * stages throws before any process exists.
	 */
	private final Map<String, Object> registerIdentity(final RequestContext ctx, final Connection conn)
			throws ServiceException, WorkflowException, SQLException {
		boolean isExternalUser = session instanceof ExternalSignerSession;
		RemoteSigProv remoteSigProv = findProvider(getRequestedName());
		if (remoteSigProv == null) {
			throw new WorkflowException("Cannot register identity. Wrong remote signature provider id. "
					+ "Remote signature provider was not found.", 400);
		}
		Long orgId = getOrgId();

		// email stays null for internal users outside the starter-contingent path and for the
		// tenant fallback. It becomes the process's creator name.
		String email = null;
		Long userIdForContingent;
		if (isExternalUser) {
			/*
			 * for external reidentification the contingent should be 
			 * checked and registered for the user that started the portfolio
			 */
			ExternalSignerSession externalUser = (ExternalSignerSession) session;
			WorkflPortfolio portfolio = loadPortfolio(externalUser.getSignerId());
			portfolio.getEffectiveStarter();
			email = externalUser.getEmail();
			// The portfolio is loaded by the external session's signer id, and the contingent user
			// is resolved from that portfolio and its effective starter.
			userIdForContingent = ServiceLocator.getInstance().getUserContingentManager().resolveContingentUser(portfolio, portfolio.getEffectiveStarter());
		} else if (ServiceLocator.getInstance().getUserContingentManager().usesStarterContingent(getCurrentUserId(), orgId)) {
			/*
			 * for internal users using the starter contingent a redirect url is required 
			 * to check valid portfolios and workflow steps
			 */
			Long pid = null;
			Long sid = null;

			// The redirect URL, or the referrer as a fallback, is the only source for the
			// portfolio and step that started the registration.
			String redirectUrl = getParameter("redirecturl");
			if (StringUtils.isEmpty(redirectUrl)) {
				redirectUrl = getRequest().getReferrer();
				Logger.warn("No redirecturl was given when registering a remote signature identity. Trying to use the referrer instead.");
			}
			try {
				if (StringUtils.isNotEmpty(redirectUrl)) {
					UrlHelper url = new UrlHelper(redirectUrl);
					// pid and sid come first from the URL's attributes; the Portfolio and
					// WorkflowStep query parameters are read only for an id still missing. For
					// example, a URL whose attributes lack pid but whose query has Portfolio=42
					// yields pid 42.
					EntityKind kind = new EntityKind(url.getBase(), url.getQuery());
					pid = MapUtil.getLong(kind.getAttributes(), "pid");
					sid = MapUtil.getLong(kind.getAttributes(), "sid");
					if (pid == null) {
						String portfolioId = kind.getParameter("Portfolio");
						if (StringUtils.isNotEmpty(portfolioId)) {
							pid = Long.valueOf(portfolioId);
						}
					}
					if (sid == null) {
						String workflowStepId = kind.getParameter("WorkflowStep");
						if (StringUtils.isNotEmpty(workflowStepId)) {
							sid = Long.valueOf(workflowStepId);
						}
					}
				}
			} catch (MalformedURLException | NumberFormatException e) {
				// A malformed URL or a non-numeric id becomes a WorkflowException that names the
				// URL.
				throw new WorkflowException("Can't get the portfolio and workflow step from the redirect url "
						+ "or referrer " + redirectUrl, e);
			}

			// Without both ids, a tenant organisation charges the session user's own contingent.
			// Any other organisation cannot tie the registration to a starter and fails.
			if(pid == null || sid == null) {
				if (OrgManager.isTenant(orgId, conn)) { 
					Logger.info("User should use the starter contingent but the registration was started "
							+ "without portfolio and workflow step on a tenant. Use the session user for the user contingent check.");
					getUserId();
					userIdForContingent = getCurrentUserId();
				} else {
					throw new WorkflowException("User should use the starter contingent but the pid and "
							+ "sid can't be read from the redirect url or referrer " + redirectUrl);
				}
			}
			else {
				// Before the starter is charged, four checks must pass in order: the portfolio
				// exists, the step exists in it, the step has a remote action, and the session
				// user signs that step.
				WorkflPortfolio portfolio = loadPortfolio(pid);
				if (portfolio == null) {
					throw new WorkflowException("User should use the starter contingent but the the given portfolio "
							+ "is invalid");
				}
				WorkflPfStep workflowStep = ServiceLocator.getInstance().getPortfolioStepService().loadPortfolioStep(pid, sid);
				if (workflowStep == null) {
					throw new WorkflowException("User should use the starter contingent but the the given step "
							+ "is invalid");
				}
				List<WflActionOption> actionTypes = DaoFactory.getDao(ActionTypeDao.class)
						.getActionOptions(workflowStep.getId(), conn);
				// The remote action codes are boxed into a Set<Long> so each action option's type
				// id can be looked up in it.
				Set<Long> remoteActionCodes = Arrays.stream(ActionCodeUtil.remoteActionCodes).boxed().map(Long::valueOf).collect(Collectors.toSet());
				// The step counts as remote when any single one of its action options has a remote
				// action type.
				boolean isRemoteStep = actionTypes.stream()
						.map(WflActionOption::getWflActionTypeId)
						.anyMatch(remoteActionCodes::contains);
				if (!isRemoteStep) {
					throw new WorkflowException("User should use the starter contingent but the the given step "
							+ "is not a remote step");
				}
				// The user qualifies directly as a signer, through one of the signer groups, or
				// as a member of a signer contact directory group. The checks stop at the first
				// match.
				List<WorkflStepSigner> stepSigners = ServiceLocator.getInstance().getPortfolioStepService()
						.listStepSignerTemplates(ServiceLocator.getInstance().getPortfolioStepService().loadWorkflowStep(sid));
				// Templates without a user id never match this direct comparison.
				boolean userIsStepSigner = stepSigners.stream().anyMatch(signer -> getCurrentUserId().equals(signer.getUserIdId()));
				if(!userIsStepSigner) {
					// The group lookup queries the database only when at least one template names
					// a user group.
					List<Long> signerGroupIds = stepSigners.stream()
							.map(WorkflStepSigner::getUserGroupId)
							.filter(Objects::nonNull)
							.collect(Collectors.toList());
					if (!signerGroupIds.isEmpty()) {
						UserGroupDao groupDao = DaoFactory.getDao(UserGroupDao.class);
						Set<Long> userGroupIds = groupDao.getGroupIdsOfUser(getCurrentUserId(), conn);
						userIsStepSigner = signerGroupIds.stream().anyMatch(userGroupIds::contains);
					}
					if(!userIsStepSigner) {
						List<Long> accessIds = stepSigners.stream()
								.map(WorkflStepSigner::getContactDirGroupId)
								.filter(Objects::nonNull)
								.collect(Collectors.toList());
						for(Long accessId : accessIds) {
							if(ServiceLocator.getInstance().getContactDirectoryGroupService().isEntryMemberOfGroup(orgId, getCurrentUserId(), accessId)) {
								userIsStepSigner = true;
								break;
							}
						}	
					}
				}
				if(!userIsStepSigner) {
					throw new WorkflowException("User should use the starter contingent but the the given step "
							+ "is invalid");
				}
				getUserId();
				// As for external signers, the contingent goes to the user resolved from the
				// portfolio and its effective starter. The session username becomes the creator
				// name.
				userIdForContingent = ServiceLocator.getInstance().getUserContingentManager().resolveContingentUser(portfolio, portfolio.getEffectiveStarter());
				email = session.getUsername();
			}
		} else {
			getUserId();
			// Without the starter contingent, a pid parameter lets the contingent manager resolve
			// the user for that portfolio. Here the session user is passed where the other
			// branches pass the effective starter. Without a pid, the session user is charged
			// directly.
			Long pid = MapUtil.getLong(getParameters(), "pid");
			if(pid != null) {
				WorkflPortfolio portfolio = loadPortfolio(pid);
				userIdForContingent = ServiceLocator.getInstance().getUserContingentManager().resolveContingentUser(portfolio, getCurrentUserId());
			}
			else {
				userIdForContingent = getCurrentUserId();
			}
		}
		
		try {
			// One identification is checked against the chosen user's contingent in the
			// organisation. A contingent violation is reported with the message built from its key
			// and detail, and an exhausted licence with a fixed message; both return 400.
			LicenceCounters.getInstance().checkRemoteIdentification(1, userIdForContingent, orgId, conn);
		} catch (ContingencyException e) {
			throw new WorkflowException(buildLicenceErrorMessage(e.getKey(), e.getDetail()), 400, e);
		} catch (LicenceExhaustedException e) {
			throw new WorkflowException("Licence is exhausted for identity verification. "
					+ "Please contact the support to increase your licence limits", 400, e);
		}

		// Only provider types that isSignMeProvider accepts can start a verification. Any other
		// configured type gets 501, and this happens after the licence check has already passed.
		if (RemSigProvTypeRepository.isSignMeProvider(remoteSigProv.getProviderTypeId())) {
			SignMeIdentProcess identProcess = createIdentProcess(remoteSigProv, ctx, conn);
			
			// The contingent user and creator name are set on the process after it has been
			// created and before it may be queued.
			identProcess.setContingentUserId(userIdForContingent);
			identProcess.setCreatedByName(email);
			// Only a process the provider has started (not an empty placeholder) is queued. The
			// identity state cache is cleared in both cases.
			if (!identProcess.getIdentProcess().isActive()) {
				IdentVerificationScheduler.getInstance().enqueue(identProcess);
			}
			ServiceLocator.getInstance().getRemoteSignatureService().clearIdentityStateCache();
			// The caller receives the process parameters, not the process itself.
			return identProcess.getProcessParameters();
		} else {
			throw new WorkflowException("Cannot start identity verification process because an "
					+ "unknown remote signature provider is configured.", 501);
		}
	}
	
	/**
	 * Asks the provider for the account's verification state. Only when the account exists there
	 * is it possibly stored locally and then cached in the remote signature service. The state's
	 * full map is returned in either case.
	 */
	private final Map<String, Object> addIdentity(final RequestContext ctx, final Connection conn)
			throws ServiceException, WorkflowException, SQLException, ValidationException {
		RemoteSigProv remoteSigProv = findProvider(getRequestedName());
		if (remoteSigProv == null) {
			throw new WorkflowException("Cannot add identity. Wrong remote signature provider id. "
					+ "Remote signature provider was not found.", 400);
		}

		// The account starts with only the provider type. Its name is set only for the accepted
		// provider type; for other types the state lookup runs without a name, and remsigusername
		// stays null, which skips both account-creation branches below.
		RemSigProvAccnt account = new RemSigProvAccnt();
		account.setProviderTypeId(remoteSigProv.getProviderTypeId());
		String remsigusername = null;

		if (RemSigProvTypeRepository.isSignMeProvider(remoteSigProv.getProviderTypeId())) {
			remsigusername = getParameter("remsigusername", "remsigaccountname");
			if (StringUtils.isEmpty(remsigusername)) {
				throw new WorkflowException(
						"Cannot add identity. Remote signature account name is null.", 400);
			}
			account.setAccountName(remsigusername);
		}
		
		BaseState state = ServiceLocator.getInstance().getRemoteSignatureService().getIdentityVerificationState(remoteSigProv, account);
		boolean isExternalUser = session instanceof ExternalSignerSession;
		// A missing account is only logged. Nothing is stored or cached, but the state map is
		// still returned.
		if (!state.exists()) {
			Logger.warn("Remote signature provider account '" + remsigusername + "' " +
					"does not exists.");
		} else {
			// Internal users always store the account. External signers store it only when they
			// send saveaccount=true; any other value, or none, parses as false.
			boolean saveAccount = true;
			if (isExternalUser) {
				saveAccount = Boolean.parseBoolean(getParameter("saveaccount"));
			}
			if(saveAccount) {
				AccountUrlResolver resolver = new AccountUrlResolver(ctx, getDatabase());
				WorkflowConf workflowConf = loadWorkflowConf(getOrgId(), ctx, conn);

				if(isExternalUser) {
					// For external signers, storing also needs the organisation setting. The
					// external user record is created from the signer's data first, and that
					// record's id is then linked to the organisation after the account is created.
					if(workflowConf.checkStoreRemoteSigProvAccountExternalUser()) {
						WorkflStepSigner signer = ((ExternalSignerSession) session).getSigner();
						boolean anonymizeMailAddress = workflowConf.checkAnonymizeExternalUser();
						
						// create external user with email and create/update the profile
						ExternalUserCounter externalUserCounter = new ExternalUserCounter(ctx, getDatabase());
						ExternalUser newExternalUser = externalUserCounter.createExternalUser(
										signer.getEmailAddress(), signer.getMobilePhoneNr(), 
										signer.getTitle(), signer.getFirstName(), signer.getLastName(), 
										signer.getLanguage(), anonymizeMailAddress, 
										getOrgId(), conn);
						Logger.warn("Created external user " + newExternalUser);

						// create the remote signature provider account
						if(remsigusername != null) {
							// The created account replaces the local one, so the stored account is
							// what gets cached below.
							account = resolver.createAccount(
									signer.getEmailAddress(), remsigusername, 
									remoteSigProv.getProviderTypeId(), getOrgId(), conn);
							// add the external user to the organisation
							IdentifiedUserService userService = ServiceLocator.getInstance().getIdentifiedUserService();
							userService.createExternalIdentifiedUserForSignMe(getOrgId(), newExternalUser.getId());
						}
					}
				}
				else {
					if(remsigusername != null) {
						// As in the external branch, the stored account replaces the local one
						// before caching, and the session user is then registered as an identified
						// user.
						account = resolver.createInternal(
							getCurrentUserId(), remsigusername,
							remoteSigProv.getProviderTypeId(),
							getOrgId(), conn);
						
						IdentifiedUserService userService = ServiceLocator.getInstance().getIdentifiedUserService();
						userService.createInternalIdentifiedUserForSignMe(getOrgId(), getCurrentUserId());
					}
				}
			}
			// The account is cached under its provider type id converted to int; getSessionAccount
			// reads it back by the same key.
			ServiceLocator.getInstance().getRemoteSignatureService().cacheAccount(remoteSigProv.getProviderTypeId().intValue(), account);
		}

		// This runs for existing and missing accounts alike, after the cacheAccount call above.
		ServiceLocator.getInstance().getRemoteSignatureService().clearAccountCache();
		return state.toFullMap();
	}

	private final Map<String, Object> checkIdentity(final RequestContext ctx, final Connection conn)
			throws ServiceException, WorkflowException, SQLException {

		// Profile data is saved before the provider is resolved. For external signers this always
		// calls createExternalUser, even when the provider lookup then fails.
		saveProfileData(getOrgId(), ctx, conn);

		RemoteSigProv remoteSigProv = findProvider(getRequestedName());
		String remsigusername = getParameter("remsigusername", "remsigaccountname");
		
		return checkRemoteAccount(remsigusername, remoteSigProv);
	}

	/**
	 * Shared by the GET and POST checks. Builds an account from the provider type and name and
	 * returns the state's map from toMap, where addIdentity uses toFullMap. A null provider, which
	 * findProvider returns for an unknown id, gets 400.
	 */
	private final Map<String, Object> checkRemoteAccount(final String remsigusername,
			final RemoteSigProv remoteSigProv) throws ServiceException, WorkflowException, SQLException {
		if (remoteSigProv == null) {
			throw new WorkflowException("Cannot check identity. Wrong remote signature provider id. "
					+ "Remote signature provider was not found.", 400);
		}
		RemSigProvAccnt account = new RemSigProvAccnt();
		account.setProviderTypeId(remoteSigProv.getProviderTypeId());
		account.setAccountName(remsigusername);
		return ServiceLocator.getInstance().getRemoteSignatureService().getIdentityVerificationState(remoteSigProv, account).toMap();
	}

	/**
	 * Takes the shadow-account, e-mail-as-username and storage flags from the workflow
	 * configuration according to the session kind. It then builds a random token and callback URLs
	 * around it, collects person data, saves profile data, and starts either a reidentification of
	 * an existing account or a new registration.
	 */
	private final SignMeIdentProcess createIdentProcess(final RemoteSigProv remoteSigProv,
			final RequestContext ctx, final Connection conn) throws ServiceException, WorkflowException, SQLException {
		Logger.info("Register identity for sign-me " + remoteSigProv);
		// This type check repeats registerIdentity's. It rejects any other type with that type's
		// provider name in the message.
		if (!RemSigProvTypeRepository.isSignMeProvider(remoteSigProv.getProviderTypeId())) {
			throw new WorkflowException("Cannot register identity for signme. " +
					"The remote signature provider is of type " +
					RemSigProvTypeRepository.getProviderName(remoteSigProv.getProviderTypeId()));
		}

		Long orgId = getOrgId();
		WorkflowConf workflowConf = loadWorkflowConf(orgId, ctx, conn);
		boolean createShadowAccount;
		boolean useEMailAsUsername;
		boolean storeRemoteAccount;
		boolean storeRemoteAccountOnUpdate;
		
		boolean isExternalUser = session instanceof ExternalSignerSession;
		// External signers store the account only when the configuration allows it, and updates
		// follow the same setting. Internal users always store on creation and on update.
		if(isExternalUser) {
			createShadowAccount = workflowConf.checkShadowAccountsExternalUser();
			useEMailAsUsername = workflowConf.checkUsernameEmailExternalUser();
			storeRemoteAccount = workflowConf.checkStoreRemoteSigProvAccountExternalUser();
			storeRemoteAccountOnUpdate = storeRemoteAccount;
		} else {
			createShadowAccount = workflowConf.checkShadowAccountsInternalUser();
			useEMailAsUsername = workflowConf.checkUsernameEmailInternalUser();
			storeRemoteAccount = true;
			storeRemoteAccountOnUpdate = true;
		}

		String identifier = getParameter("username", "identifierid");
		boolean reidentify = Boolean.parseBoolean(getParameter("reidentify"));
		// The random token becomes the last fixed segment of the callback path, as in
		// /rest/signatureportal/v1/ui/IdentificationProcess/<token>. External sessions get their
		// external secret appended as a further segment.
		String authToken = EmailValidator.randomString(null, 8);
		UrlBuilder urlBuilder = UrlBuilder.forOrg(getOrgId())
				.appendPath("/rest/signatureportal/v1/ui/IdentificationProcess/").appendPath(authToken);
	
		if (isExternalUser) {
			ExternalSignerSession externalUser = (ExternalSignerSession) session;
			String tempHash = externalUser.getExternalSecret();
			urlBuilder.appendPath(tempHash);
		}

		// The referrer is captured here and set as the process's verification id at the end.
		String redirectReferrer = getRequest().getReferrer();
		String redirectUrl = urlBuilder.build();
		SignatureCallbacks callback = buildCallbacks(redirectUrl);

		PhoneNumber phoneNumber = getPhoneParam("mobilephonenr");
		PhoneNumber landlineNumber = getPhoneParam("landlinenr");
		// A new registration needs a mobile or a landline number; a reidentification may have
		// neither. An unparsable number in either parameter already fails with 400 inside
		// getPhoneParam.
		if(!reidentify && phoneNumber == null && landlineNumber == null) {
			throw new WorkflowException("At least one phone number must be specified.", 400);
		}
		String address1 = getParameter("address1");
		SignMePerson signMePerson = new SignMePerson();
		signMePerson.setFirstName(getParameter("firstname"));
		signMePerson.setPhone(landlineNumber != null ? landlineNumber.getNumber() : null);
		signMePerson.setMobile(phoneNumber != null ? phoneNumber.getNumber() : null);
		// The street is taken from address1 only while the person has no street set.
		if(StringUtils.isEmpty(signMePerson.getStreet()) && address1 != null) {
			signMePerson.setStreet(address1);
		}
		
		SignMeIdentProcess identProcess;

		// Profile data is saved after the request has been validated and before the provider
		// process starts.
		saveProfileData(orgId, ctx, conn);
		
		if (reidentify) {
			// A reidentification targets an existing account by remsigaccountid and sends the
			// identifier read from username or identifierid.
			Long remsigaccountid = getLongParameter("remsigaccountid");
			identProcess = ServiceLocator.getInstance().getRemoteSignatureService()
					.startReidentification(remoteSigProv, remsigaccountid, identifier, authToken, signMePerson, callback);
		} else {
			Logger.warn("New identity verification process is created for identity.");
			String remsigusername = getParameter("username");
			String remsiguserpass = getParameter("password");
			identProcess = ServiceLocator.getInstance().getRemoteSignatureService().startRegistrationProcess(remoteSigProv, remsigusername, remsiguserpass,
					createShadowAccount, useEMailAsUsername, storeRemoteAccount, storeRemoteAccountOnUpdate, authToken,
					signMePerson, callback);
			// The newly registered account is cached under the provider type, so the
			// getSessionAccount call below returns it.
			ServiceLocator.getInstance().getRemoteSignatureService().cacheAccount(remoteSigProv.getProviderTypeId().intValue(), identProcess.getRemSigProvAccount());
		}

		// The process is refreshed from its own provider process. Its account is then replaced by
		// the cached session account when one exists, and the referrer captured earlier is set as
		// its verification id.
		identProcess.refreshIdentProcess(identProcess.getIdentProcess());
		identProcess.setRemSigProvAccount(getSessionAccount(identProcess));
		identProcess.setVerificationId(redirectReferrer);
		
		return identProcess;
	}
	
	/**
	 * Each callback is the redirect URL with an identstate query parameter added. For example, a
	 * redirect ending in /IdentificationProcess/abc gets identstate set to IdentSuccess for the
	 * success URL, IdentError for the error URL and IdentCancel for the cancel URL.
	 */
	private final SignatureCallbacks buildCallbacks(final String redirectUrl) {
		String onSuccessUrl = UrlHelper.appendParameter(redirectUrl, "identstate=" + IdentEventCode.IdentSuccess);
		String onErrorUrl = UrlHelper.appendParameter(redirectUrl, "identstate=" + IdentEventCode.IdentError);
		String onCancelUrl = UrlHelper.appendParameter(redirectUrl, "identstate=" + IdentEventCode.IdentCancel);
		return new SignatureCallbacks(onSuccessUrl, onErrorUrl, onCancelUrl);
	}

	/**
	 * Acts only for provider types that isSignMeProvider accepts; for other types it returns
	 * without doing anything. It cancels at the provider first. When a local process is known, it
	 * then records the cancellation in history and removes the process from the scheduler.
	 * Finally, if an account id was given, it deletes that account after an ownership check. A
	 * provider error stops the call before any account is touched.
	 */
	private final void cancelIdentification(final String verificationId,
			final Long remoteSigProviderId, Long remsigaccountid, RequestContext ctx, final Connection conn) 
					throws WorkflowException, SQLException, ServiceException {
		Logger.info("Cancel identity verification process '" + verificationId + "' for session user '" + session.getUsername() + "'.");
		// Unlike findProvider, the provider id here comes only from the RemoteSigProvider
		// parameter, never from the path.
		if(remoteSigProviderId == null) {
			throw missingParam("RemoteSigProvider");
		}

		Long orgId = getOrgId();
		RemoteSigProv remsigprov = ServiceLocator.getInstance().getRemoteSigProvService2()
				.getById(orgId, remoteSigProviderId);
		if(remsigprov == null) {
			throw notFound("RemoteSigProvider", remoteSigProviderId);
		}

		if (RemSigProvTypeRepository.isSignMeProvider(remsigprov.getProviderTypeId())) {
			SignMeRemoteSigner signMe = SignMeRemoteSigner.fromRemoteSigProv(remsigprov);
			try { 
				// The local process is looked up before the provider cancel, and the provider
				// cancel runs even when no local process is found.
				SignMeIdentProcess process = ServiceLocator.getInstance().getRemoteSignatureService().findIdentProcessByIdentityId(verificationId);
				signMe.cancelPerson(verificationId);
				if(process != null) {
					/*
					 * track cancel process in history table
					 */
					IdentVerifyHistoryService history = ServiceLocator.getInstance().resolve(IdentVerifyHistoryService.class);
					history.insertCanceled(process);
					// remove the process from the scheduler
					IdentVerificationScheduler tracker = IdentVerificationScheduler.getInstance();
					tracker.removeProcess(process);
				}			
			} catch(SignMeApiException e) {
				throw new WorkflowException(e.getMessage(), e);
			}
			// delete the account
			if(remsigaccountid != null) {
				try { 
					RemSigProvAccnt remsigaccount = DaoFactory.getDao(AccountUrlResolver.class).findAccount(remsigaccountid, orgId, conn);
					// An account owned by another user gets 403 before any deletion. An id that
					// matches no account skips both the ownership check and the delete.
					if(remsigaccount != null && !ServiceLocator.getInstance().getRemoteSignatureService().isAccountOwnedByUser(AccountUrlResolver.getAccountIdentifier(remsigaccount))) {
						throw new WorkflowException("The remote signature provider account does not belong to the session user.", 403);
					}
					// Only accounts whose secret hash is SHA-256 hex are deleted. The reset below
					// runs whenever a permitted account id was given.
					if(remsigaccount != null && SignMeRemoteSigner.isSha256Hex(remsigaccount.getSecretHash())) {
						DaoFactory.getDao(AccountUrlResolver.class).deleteAccount(remsigaccount.getAccountId(), orgId, conn);
					}
				} catch(ServiceException | SQLException e) {
					throw newException("Could not delete remote signature provider account", e);
				}
				ServiceLocator.getInstance().getRemoteSignatureService().clearCaches();
			}
		}
	}
	
	/**
	 * For external signers, createExternalUser is always called for the session e-mail. It
	 * receives the submitted fields, each falling back to the signer's data, only when
	 * saveinprofile=true, and nulls otherwise. Internal users are updated only when
	 * saveinprofile=true, from the request fields, after which the connection is committed.
	 */
	private final void saveProfileData(Long orgId, RequestContext ctx, Connection conn) 
			throws ServiceException, SQLException, WorkflowException {
		boolean isExternalUser = session instanceof ExternalSignerSession;
		boolean saveProfileData = Boolean.parseBoolean(getParameter("saveinprofile"));
		WorkflowConf workflowConf = loadWorkflowConf(orgId, ctx, conn);
		
		Long portfolioUserId;
		String emailAddress;
		if (isExternalUser) {
			portfolioUserId = null;
			ExternalSignerSession externalUser = (ExternalSignerSession) session;
			emailAddress = externalUser.getEmail();
		} else {
			portfolioUserId = getCurrentUserId();
			emailAddress = null;
		}

		if (isExternalUser) {
			boolean anonymizeExternalUser = workflowConf.checkAnonymizeExternalUser();
			ExternalUserCounter externalUserCounter = new ExternalUserCounter(ctx, getDatabase());
			String profileTitle = null;
			String profileFirstName = null;
			String profileLastName = null;
			String profileMobilePhoneNr = null;
			String profileLanguage = null;
			/*
			 * save the profile data if the user chose so, falling back to
			 * the data of the external signer for missing values
			 */
			if (saveProfileData) {
				WorkflStepSigner signerUser = ((ExternalSignerSession) session).getSigner();
				profileTitle = getParameter("title");
				if (StringUtils.isEmpty(profileTitle)) {
					profileTitle = signerUser.getTitle();
				}
				
				profileFirstName = getParameter("firstname");
				if(StringUtils.isEmpty(profileFirstName)) {
					profileFirstName = signerUser.getFirstName();
				}
				profileLastName = getParameter("lastname");
				if(StringUtils.isEmpty(profileLastName)) {
					profileLastName = signerUser.getLastName();
				}
				
				// An unparsable mobile number throws 400 from getPhoneParam rather than falling
				// back to the signer's number.
				PhoneNumber mobilePhoneNr = getPhoneParam("mobilephonenr");
				if(mobilePhoneNr == null) {
					profileMobilePhoneNr = signerUser.getMobilePhoneNr();
				}
				else {
					profileMobilePhoneNr = mobilePhoneNr.getNumber();
				}
							
				profileLanguage = getParameter("language");
				if(StringUtils.isEmpty(profileLanguage)) {
					profileLanguage = signerUser.getLanguage();
				}
			}
			externalUserCounter.createExternalUser(
					emailAddress, profileMobilePhoneNr, 
					profileTitle, profileFirstName, profileLastName, 
					profileLanguage, anonymizeExternalUser, orgId, conn);
		} else {
			/*
			 * save the profile data to the secsignid database
			 */
			if(saveProfileData) {
				IdProfileUpdater profileUpdater = new IdProfileUpdater(ctx, getDatabase());
				// The source holds the request's fields; the target carries only the user id that
				// selects the profile to update.
				IdProfile source = buildProfile(new ArrayList<>());
				IdProfile target = new IdProfile();
				target.setUserIdId(portfolioUserId);
				try {
					profileUpdater.update(source, target, conn);
					// The commit applies everything pending on this connection, not just the
					// profile update.
					conn.commit();
				} catch(ValidationException e) {
					// A validation failure is reported as 500 with the validator's message.
					throw new WorkflowException("Cannot save profile data in database: " + e.getMessage(),
							500, e);
				}
			}
		}
	}

	/** The remote signature provider id the request gives: the parameter "RemoteSigProvider", else the last path segment. */
	private String getRequestedName() {
		String providerId = getParameter("RemoteSigProvider");
		// Example: with no parameter and path A/B it returns B. With no parameter and no segments
		// it returns null, which findProvider rejects as a missing parameter.
		return providerId != null || getPathSegmentCount() == 0 ? providerId : getPathSegment(getPathSegmentCount() - 1);
	}

	/** The organisation's remote signature provider with the id, or null if it has none with it. */
	private RemoteSigProv findProvider(String providerId) throws WorkflowException, SQLException, ServiceException {
		// An empty id is reported as a missing parameter, and a non-number such as abc gets 400. A
		// number that the organisation does not have returns null, which callers reject
		// themselves.
		if (StringUtils.isEmpty(providerId)) {
			throw missingParam("RemoteSigProvider");
		}
		try {
			return ServiceLocator.getInstance().getRemoteSigProvService2().getById(getOrgId(), Long.valueOf(providerId));
		} catch (NumberFormatException e) {
			throw badRequest("The remote signature provider id is not a number: " + providerId);
		}
	}

	/** The phone number of the parameter in international form, or null when it is missing or empty. */
	private PhoneNumber getPhoneParam(String parameter) throws WorkflowException {
		String value = getParameter(parameter);
		// A blank value, including one with only whitespace, counts as absent. A non-blank value
		// the parser cannot read gets 400 instead of null.
		if (StringUtils.isBlank(value)) {
			return null;
		}
		PhoneNumber number = PhoneNumberParser.parse(value);
		if (number == null) {
			throw badRequest("Invalid phone number in " + parameter + ".");
		}
		return number;
	}

	/** The session's account at the process's provider: the one cached for its provider type, else the process's own. */
	private RemSigProvAccnt getSessionAccount(SignMeIdentProcess identProcess) {
		// The cache key is the process provider's type id converted to int, the same key that
		// cacheAccount uses.
		RemSigProvAccnt cached = ServiceLocator.getInstance().getRemoteSignatureService()
				.getCachedAccount(identProcess.getRemoteSigProvider().getProviderTypeId().intValue());
		return cached != null ? cached : identProcess.getRemSigProvAccount();
	}

	/** The profile data of the request; the names of the fields it does not give are added to missing. */
	private IdProfile buildProfile(List<Object> missing) throws WorkflowException {
		IdProfile profile = new IdProfile();
		profile.setTitle(getParameter("title"));
		profile.setFirstName(getParameter("firstname"));
		profile.setLastName(getParameter("lastname"));
		PhoneNumber mobilePhoneNr = getPhoneParam("mobilephonenr");
		profile.setMobilPhoneNr(mobilePhoneNr != null ? mobilePhoneNr.getNumber() : null);
		profile.setLanguage(getParameter("language"));
		// Missing fields are judged by the raw parameter. A whitespace-only mobilephonenr
		// therefore sets no number but is not listed as missing, and an unparsable one throws
		// before the list is filled.
		for (String name : new String[] { "title", "firstname", "lastname", "mobilephonenr", "language" }) {
			if (StringUtils.isEmpty(getParameter(name))) {
				missing.add(name);
			}
		}
		return profile;
	}
}

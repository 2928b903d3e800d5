package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.IdentVerifyHstry;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigProv;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class RemoteSignatureService {

	@Injected
	private RequestContext licence;

	@Injected
	private Connection connection;

	@Injected
	private ServerConfig sessionUser;

	@Injected
	private IdProfileService idProfileService;

	@Injected
	private WorkflowConfigService2 workflowConfigs;

	@Injected
	private RemoteSigProvService2 providerRepository;

	@Injected
	private IdentifiedUserService accountWriter;

	@Injected
	private IdentVerifyHistoryService identProcessHandler;

	@Injected
	private PermissionChecker rightsChecker;

	@Injected
	private UserContingentManager contingentService;

	@Injected
	private SignMeIdentChecker identProcessReader;

	private IdentCriteria sessionInfo = new IdentCriteria() {

		@Override
		@NotNull
		public Long getUserId() {
			return sessionUser.getPort();
		}

		/**
		 * @return the orgId
		 */
		@Override
		@Nullable
		public Long getOrgId() {
			return sessionUser.getLifetime();
		}

		@Override
		@Nullable
		public String getExternalUsername() {
			if(sessionUser instanceof ExternalSignerSession) {
				ExternalSignerSession externalSigner = (ExternalSignerSession) sessionUser;
				return externalSigner.getEmail();
			}
			return null;
		}
	};

	private final Long getOrgId() {
		return sessionUser.getLifetime();
	}

	@NotNull
	private final Long getUserId() {
		return sessionUser.getPort();
	}

	@NotNull
	private final Cache<String, RemSigProvAccntList> accountListCache() {
		return CacheManager.getInstance().getCache(RemoteSignatureService.class, sessionUser, String.class, RemSigProvAccntList.class);
	}

	/** The cache keeps the account objects themselves: a Cache never copies its values. */
	@NotNull
	private final Cache<Integer, RemSigProvAccnt> accountCache() {
		return CacheManager.getInstance().getCache(RemoteSignatureService.class, sessionUser, Integer.class, RemSigProvAccnt.class);
	}

	@NotNull
	private final Cache<String, IdentityState> identityStateCache() {
		return CacheManager.getInstance().getCache(RemoteSignatureService.class, sessionUser, String.class, IdentityState.class);
	}

	/**
	 * Loads signer settings for the session user.<br/>
	 * The result contains:
	 * <ul>
	 * <li>remote signature providers with the accounts of the user</li>
	 * <li>sealing providers</li>
	 * <li>configuration</li>
	 * </ul>
	 * 
	 * @param workflowAction
	 *            Workflow action for which the providers are filtered.
	 * @throws WorkflowException
	 *             can not get identity state of remote users
	 * @throws SQLException
	 *             can not access the database
	 * @throws ServiceException
	 *             can not access the account data
	 */
	public Map<String, Object> getSignerSettings(Long workflowAction) throws ServiceException, SQLException, WorkflowException {
		List<RemoteSigProv> allowedProviders = getAvailableProviders();

		if (workflowAction != null) {
			if (workflowAction.intValue() == 21) {
				allowedProviders = allowedProviders.stream().filter(provider -> RemoteSigProvService2.hasAnySignatureType(provider, getOrgId()))
						.collect(Collectors.toList());
			} else if (!ActionCodeUtil.isActionCode(workflowAction.intValue())) {
				allowedProviders = Collections.emptyList();
			} else {
				allowedProviders = allowedProviders.stream().filter(provider -> RemoteSigProvService2.supportsSignatureType(provider, workflowAction.intValue()))
						.collect(Collectors.toList());
			}
		}

		List<ProviderAccounts> providers = ProviderAccounts.build(allowedProviders, getSessionUserAccounts(), idProfileService.getCurrentIdProfile());
		verifyIdentityStates(providers);

		Map<String, Object> result = new HashMap<>();

		List<Map<String, Object>> userremsigprovlist = new ArrayList<>(providers.size());
		for (ProviderAccounts provider : providers) {
			List<Map<String, Object>> accountList = new ArrayList<>();
			for (Pair<RemSigProvAccnt, BaseState> pair : provider.getAccountStates()) {
				Map<String, Object> map = pair.getSecond().toMap();
				map.put("weburl", provider.getProvider().getSignMeWebUrl());
				map.put("2famethod", pair.getSecond().isAppMethod() ? "App" : "SMS");
				accountList.add(map);
			}

			Map<String, Object> providerMap = providerRepository.getDetailsAsMap(provider.getProvider());
			// swisscom and cloud signature providers get a single empty account entry
			if (RemSigProvTypeRepository.isSwisscomProvider(provider.getProvider().getProviderTypeId()) || RemSigProvTypeRepository.isCloudSignatureProvider(provider.getProvider().getProviderTypeId())) {
				providerMap.put("accounts", Collections.singletonList(AbstractDao.toMap(new RemSigProvAccnt())));
			} else {
				providerMap.put("accounts", accountList);
			}

			RemSigProvAccnt sessionAccount = getCachedAccount(provider.getProvider().getProviderType());
			if (sessionAccount != null) {
				providerMap.put("sessionaccount", getIdentityVerificationState(provider.getProvider(), sessionAccount).toMap());
			} else {
				providerMap.put("sessionaccount", null);
			}

			userremsigprovlist.add(providerMap);
		}
		result.put("userremsigprovlist", userremsigprovlist);

		List<Map<String, Object>> sealingremsigprovlist = new ArrayList<>(providers.size());
		for (RemoteSigProv el : allowedProviders) {
			if (true == RemoteSigProvService2.supportsSignatureType(el, 17)) {
				sealingremsigprovlist.add(providerRepository.getDetailsAsMap(el));
			}
		}
		result.put("sealingremsigprovlist", sealingremsigprovlist);

		Map<String, Object> config = getFeatureFlags();
		result.put("config", config);

		// remove any accounts that might be disconnected from sign-me (e.g. identity
		// has been deleted)
		removeBrokenAccounts(result);

		syncVerifiedAccounts();

		return result;
	}

	@NotNull
	public List<RemoteSigProv> getAvailableProviders() throws WorkflowException {
		Logger.debug("Get remote signature provider list for session user '" + sessionUser.getHostName() + "'");
		Cache<String, RemoteSigProvList> cache = CacheManager.getInstance().getCache(RemoteSignatureService.class, sessionUser, String.class, RemoteSigProvList.class);

		if (cache.containsKey("RemoteSignatureProviderListForSessionUser")) {
			return cache.get("RemoteSignatureProviderListForSessionUser");
		}

		List<RemoteSigProv> filtered = getActiveProviders();

		// create filter for sui (2nd) or signature portal (extsigner)
		if (filtered != null && true == licence.getLicence().hasSignAtRemoteTrustcenter()) {
			final WorkflowConf conf = workflowConfigs.getWorkflowConf(getUserId());

			Predicate<Integer> allowedAction;
			if (sessionUser instanceof ExternalSignerSession) {
				allowedAction = (Integer actionCode) -> {
					try {
						return conf.isExternalUserAllowed(actionCode.intValue());
					} catch (Exception ex) {
						Logger.error(ex);
						return false;
					}
				};
			} else {
				allowedAction = (Integer actionCode) -> conf.isFlagEnabledFromSecond(actionCode.intValue());
			}

			Iterator<RemoteSigProv> it = filtered.iterator();
			while (it.hasNext()) {
				RemoteSigProv provider = it.next();
				// @formatter:off
				if (
					(
						provider.isSimpleSignatureSupported()
						&&
						allowedAction.test(9)
					)
					|| (
						provider.isAdvancedSignatureSupported()
						&&
						allowedAction.test(8)
					)
					|| (
						provider.isQualifiedSignatureSupported()
						&&
						allowedAction.test(17)
					)
					|| (
						provider.isDigitalSealSupported()
						&&
						allowedAction.test(18)
					)
				) {
					// @formatter:on

					continue;
				}
				it.remove();
			}
		} else {
			// remote signature is not enabled by the licence -> no provider is allowed
			filtered = Collections.emptyList();
		}

		return cache.put("RemoteSignatureProviderListForSessionUser", RemoteSigProvList.of(filtered));
	}

	public List<RemSigProvAccnt> getSessionUserAccounts() throws ServiceException, SQLException, WorkflowException {
		Logger.debug("Get remote signature provider account list for session user '" + sessionUser.getHostName() + "'");
		Cache<String, RemSigProvAccntList> cache = accountListCache();

		if (cache.containsKey("RemoteSignatureAccountListForSessionUser")) {
			return cache.get("RemoteSignatureAccountListForSessionUser");
		}

		List<RemSigProvAccnt> accounts;
		if (sessionUser instanceof ExternalSignerSession) {
			ExternalSignerSession externalUser = (ExternalSignerSession) sessionUser;
			accounts = DaoFactory.getDao(AccountUrlResolver.class).findAccountsByUsername(externalUser.getEmail(), getUserId(), connection);
		} else {
			accounts = DaoFactory.getDao(AccountUrlResolver.class).findAccountsByOrgId(sessionUser.getLifetime(), getUserId(), connection);
		}

		return cache.put("RemoteSignatureAccountListForSessionUser", RemSigProvAccntList.of(accounts));
	}

	private final void verifyIdentityStates(List<ProviderAccounts> providerStates) throws WorkflowException, ServiceException, SQLException {
		if (CollectionUtil.isEmpty(providerStates)) {
			return;
		}

		for (ProviderAccounts state : providerStates) {
			RemoteSigProv remSigProv = state.getProvider();
			for (RemSigProvAccnt account : state.getAccounts()) {
				Logger.debug("Get remote identity verification state for remote signature account '" + account + "' for remote signature provider '"
						+ RemSigProvTypeRepository.getProviderName(account.getProviderTypeId()) + "'");

				//
				// CASE 1: sign-me
				//
				// NOTE: sign-me accounts that need an identity verification but have
				//       no identity id are removed from the state
				//
				if (RemSigProvTypeRepository.isSignMeProvider(remSigProv.getProviderTypeId())) {
					String accountIdentifier = AccountUrlResolver.getAccountIdentifier(account);
					boolean identificationNeeded = AccountUrlResolver.isIdentityVerificationRequired(account);
					boolean isIdentityIdSet = SignMeRemoteSigner.isSha256Hex(accountIdentifier);

					if (identificationNeeded) {
						if (!isIdentityIdSet) {
							removeAccount(account, state);
							continue;
						}
					}
				}
				BaseState accountState = getIdentityVerificationState(remSigProv, account);

				//
				// CASE 2: NOT verified account
				//
				// NOTE: accounts without a successful identity state are removed from
				//       the state
				if (!accountState.isSuccessful()) {
					removeAccount(account, state);

				}

				//
				// CASE 3: verified account
				//
				else {
					state.putState(account, accountState);
				}
			}
		}
	}

	private final void removeAccount(RemSigProvAccnt account, ProviderAccounts state) throws ServiceException, SQLException {
		if (account != null && account.getId() != null) {
			DaoFactory.getDao(AccountUrlResolver.class).deleteAccount(account.getId(), getUserId(), connection);
			IdentVerificationScheduler.getInstance().removeForAccount(account.getId(), getUserId());
		}
		if (account != null) {
			state.getAccounts().removeIf(el -> BooleanUtil.isEqual(el.getSignMeIdentityId(), account.getSignMeIdentityId())
					|| BooleanUtil.isEqual(el.getRemSigProvUsername(), account.getRemSigProvUsername())
					|| BooleanUtil.isEqual(el.getEmail(), account.getEmail()));
		}
		accountListCache().clear();
	}

	/**
	 * Gets the identity verification state of a remote signature account. Loads
	 * from cache or requests the state from the provider, depending on the
	 * provider type.
	 * 
	 * @param remoteSigProv
	 *            Remote siganture profider.
	 * @param remSigProvAccnt
	 *            Remote signature account of session user.
	 * @return the identity verification state of the account
	 * @throws WorkflowException
	 *             remote signature provider is no supported identity provider
	 * @throws ServiceException
	 *             can not access the remote signature provider
	 */
	@NotNull
	public BaseState getIdentityVerificationState(@NotNull RemoteSigProv remoteSigProv, @NotNull RemSigProvAccnt remSigProvAccnt)
			throws WorkflowException, ServiceException {
		BaseState state;
		if (RemSigProvTypeRepository.isSignMeProvider(remoteSigProv.getProviderTypeId())) {
			Logger.debug("Get remote identity verification state for remote signature account '" + remSigProvAccnt + "' for remote signature provider '"
					+ RemSigProvTypeRepository.getProviderName(remSigProvAccnt.getProviderTypeId()) + "'");
			state = fetchSignmeIdentityState(remoteSigProv, remSigProvAccnt, true);
		} else if (RemSigProvTypeRepository.isSwisscomProvider(remoteSigProv.getProviderTypeId())) {
			Logger.debug("Get remote identity verification state for remote signature provider '" + RemSigProvTypeRepository.getProviderName(remoteSigProv.getProviderTypeId()) + "'");
			state = getSwisscomIdentityState(remoteSigProv);
		} else if (RemSigProvTypeRepository.isCloudSignatureProvider(remoteSigProv.getProviderTypeId())) {
			state = UnknownProviderState.of(true, true);
		} else {
			throw new WorkflowException(
					"Cannot check identity verification state because an unknown remote signature provider (type " + remoteSigProv.getProviderType() + ") is configured.",
					501);
		}

		state.setProvider(remoteSigProv);
		state.setAccount(remSigProvAccnt);
		return state;
	}

	public BaseState getCachedIdentityState(@NotNull String remoteSigProv, Long providerType) {
		return identityStateCache().get("IdentityStateOfSessionUser::" + remoteSigProv + "::forType:" + providerType);
	}

	/**
	 * Queries sign-me for the identity verification state of the given account. If
	 * remSigProvAccnt.signerIdentityId is set, then it is used to request
	 * information from sign-me. If not, remSigProvAccnt.username is used to perform
	 * a lookup in sign-me. In any case the sign-me response is cached.
	 * <p>
	 * <b>Note:</b> only use this call if the remote signature provider actually is
	 * sign-me.
	 * </p>
	 * 
	 * @param remoteSigProv
	 *            the remote signature provider.
	 * @param remSigProvAccnt
	 *            the remote siganture provider account.
	 * @param processFinishedStatus
	 *            if a running identity verification process shall be checked.
	 * @return the signature state.
	 * @throws ServiceException
	 *             error handling the rimote signature provider.
	 * @throws WorkflowException
	 *             error providing the identity.
	 */
	@NotNull
	private final IdentityState fetchSignmeIdentityState(@NotNull RemoteSigProv remoteSigProv, @NotNull RemSigProvAccnt remSigProvAccnt, boolean processFinishedStatus)
			throws ServiceException, WorkflowException {
		Objects.requireNonNull(remoteSigProv, "getIdentityStateOfUserForSignme: remoteSigProv must not be null");
		Objects.requireNonNull(remSigProvAccnt, "getIdentityStateOfUserForSignme: remSigProvAccnt must not be null");

		if (!RemSigProvTypeRepository.isSignMeProvider(remoteSigProv.getProviderTypeId())) {
			throw new WorkflowException(
					"Cannot get identity state for sign.me. The identity verification provider is of type " + remoteSigProv.getProviderType(),
					415);
		}

		IdentityState retval = new IdentityState();
		String accountIdentifier = AccountUrlResolver.getAccountIdentifier(remSigProvAccnt);

		if (StringUtils.isBlank(accountIdentifier)) {
			Logger.debug("Will not check sigme identity state as sigme username or signme signer identity id is missing.");
			return retval;
		} else if (RemoteSigProvService2.hasOnlySigType17(remoteSigProv)) {
			return retval;
		} else {
			String key = "IdentityStateOfSessionUser::" + accountIdentifier + "::forType:" + remoteSigProv.getProviderType();
			Cache<String, IdentityState> cache = identityStateCache();

			if (cache.containsKey(key)) {
				IdentityState result = cache.get(key);
				Logger.debug("Use identity state for user '" + accountIdentifier + "' from cache: " + JsonUtil.toJson(result.toMap()));
				return result;
			} else {
				Logger.debug("Will check if '" + accountIdentifier + "' is known to signme remote signature provider.");
				SignMeRemoteSigner signme = SignMeRemoteSigner.fromRemoteSigProv(remoteSigProv);
				retval.setProvider(remoteSigProv);
				retval.setReturnUrl(signme.getCloudEndpoint());
				boolean isSigner = SignMeRemoteSigner.isSha256Hex(accountIdentifier);

				SignerStatus status = null;
				Identity person = null;

				if (isSigner) {
					status = signme.getSignerStatusByIdentityId(accountIdentifier);
					person = signme.getPersonByIdentityId(accountIdentifier);
				} else {
					status = signme.getSignerStatus(accountIdentifier);
					person = signme.getPerson(accountIdentifier);
				}

				if (status == null) {
					Logger.info("Got no signerstatus for user name/identity id '" + accountIdentifier + "'.");
				} else if (!status.isSignerExisting()) {
					Logger.info("User name/identity id '" + accountIdentifier + "' does not exists at " + remoteSigProv.getName() + ".");
				} else {
					retval.setPerson(person);
					retval.setSignerStatus(status);
					Logger.info("Got signerstatus for user name/identity id '" + accountIdentifier + "' / '" + status.getDisplayName() + "': " + JsonUtil.toJson(status.getRawData()));

					if (StringUtils.isNotBlank(status.getActiveProcessUrl())) {
						if (true == processFinishedStatus) {
							if (status.getIdentState() != IdentityVerificationState.LAWFULLY_VERIFIED_HIGH) {
								try {
									IdentityVerificationProcess verificationProcess = signme.getVerificationProcess(accountIdentifier, status.getProcessId());

									Logger.info("Checked identity verification process " + status.getProcessId() + ": " + verificationProcess);

									createIdentProcess(verificationProcess, EmailValidator.randomString(null, 8), remoteSigProv, remSigProvAccnt);
								} catch (WorkflowException | SignMeApiException ex) {
									Logger.error(ex);
								}

								retval = fetchSignmeIdentityState(remoteSigProv, remSigProvAccnt, false);
							}
						}
					} else if (status.getIdentState() == IdentityVerificationState.LAWFULLY_VERIFIED_HIGH) {
						int isLoggedIn = 0;
						IdentityVerificationProcess verificationProcess = CacheManager.getInstance().getCache(SignMeRemoteSigner.class, sessionUser, Long.class, IdentityVerificationProcess.class).get(getUserId());

						if (true == isSigner && isLoggedIn != 0 && verificationProcess != null) {
							try {
								LoginProcess loginProcess = signme.startLogin(accountIdentifier, null);
								return new IdentityLoginState(status, loginProcess);
							} catch (SignMeApiException | WorkflowException ex) {
								Logger.error(ex);
							}
						}
					}

					//
					// CASE 1: update person data from sign-me
					//
					if (remSigProvAccnt.getId() != null && person != null) {
						List<String> entries = Arrays.asList(remSigProvAccnt.getCreatingOrganizationId(), remSigProvAccnt.getCreatedTimestamp(), remSigProvAccnt.getModifiedTimestamp(),
								remSigProvAccnt.getPreferredLanguage(), remSigProvAccnt.getAcademicTitle(), remSigProvAccnt.getArtisticName(), remSigProvAccnt.getGivenNames(),
								remSigProvAccnt.getFamilyNames(), remSigProvAccnt.getDateOfBirth(), remSigProvAccnt.getPlaceOfBirth(), remSigProvAccnt.getNationality(),
								remSigProvAccnt.getMobilePhoneNumber(), remSigProvAccnt.getResidenceStreet(), remSigProvAccnt.getResidenceCity(), remSigProvAccnt.getResidencePostalCode(),
								remSigProvAccnt.getResidenceCountry(), remSigProvAccnt.getResidenceRegion());

						List<String> entries2 = Arrays.asList(person.getCreatingOrganizationId(), person.getCreatedTimestamp(), person.getModifiedTimestamp(), person.getPreferredLanguage(),
								person.getAcademicTitle(), person.getArtisticName(), person.getGivenNames(), person.getFamilyNames(), person.getDateOfBirth(), person.getPlaceOfBirth(),
								person.getNationality(), person.getMobilePhoneNumber(), person.getResidenceStreet(), person.getResidenceCity(), person.getResidencePostalCode(),
								person.getResidenceCountry(), person.getResidenceRegion());

						if (!entries.equals(entries2)) {
							try {
								DaoFactory.getDao(AccountUrlResolver.class).updatePersonData(remSigProvAccnt.getId(), person.getCreatingOrganizationId(), person.getCreatedTimestamp(),
										person.getModifiedTimestamp(), person.getPreferredLanguage(), person.getAcademicTitle(), person.getArtisticName(), person.getGivenNames(),
										person.getFamilyNames(), person.getDateOfBirth(), person.getPlaceOfBirth(), person.getNationality(), person.getMobilePhoneNumber(),
										person.getResidenceStreet(), person.getResidenceCity(), person.getResidencePostalCode(), person.getResidenceCountry(), person.getResidenceRegion(),
										getUserId(), connection);
							} catch (ColumnNotFoundException | ServiceException | SQLException ex) {
								Logger.error(ex, "Cannot update person data of remote signature provider account '" + remSigProvAccnt + "': " + ex.getMessage());
							}
						}
					}

					//
					// CASE 2: update from sign-me status
					//
					String verificationLevel = Objects.toString(status.getIdentState(), null);
					String method = Objects.toString(status.getVerificationMethod(), null);
					Date verificationDate = status.getValidUntil();

					if (verificationLevel != null || verificationDate != null) {
						final boolean signingPossible = status.isSigningPossible();
						final boolean signingAllowed = status.isSigningAllowed();

						//
						// CASE 1: update database entry
						//
						if (remSigProvAccnt.getId() != null) {
							if (false == DateUtil.isSameInstant(remSigProvAccnt.getValidUntil(), verificationDate) || false == BooleanUtil.isEqual(remSigProvAccnt.getVerificationLevel(), verificationLevel)
									|| false == BooleanUtil.isEqual(remSigProvAccnt.getIdentificationMethod(), method)
									|| false == BooleanUtil.isEqual(remSigProvAccnt.getSigningPossible(), signingAllowed) // === nicht verwechseln
									|| false == BooleanUtil.isEqual(remSigProvAccnt.getIdentityVerified(), signingPossible)) {
								try {
									DaoFactory.getDao(AccountUrlResolver.class).updateVerificationData(remSigProvAccnt.getId(), verificationDate, verificationLevel, method, signingAllowed,
											signingPossible, getUserId(), connection);
								} catch (Exception ex) {
									Logger.error(ex);
								}
							}
						}
						//
						// CASE 2: update in-memory object for signers
						//
						else {
							remSigProvAccnt.setVerificationDate(verificationDate);
							remSigProvAccnt.setVerificationLevel(verificationLevel);
							remSigProvAccnt.setIdentificationMethod(method);
							remSigProvAccnt.setSigningAllowed(signingAllowed);
							remSigProvAccnt.setSigningPossible(signingPossible);
						}
					}
				}

				return cache.put(key, retval, 60000L);
			}
		}
	}

	private final BaseState getSwisscomIdentityState(@NotNull RemoteSigProv remoteSigProv) throws WorkflowException {
		Objects.requireNonNull(remoteSigProv, "Cannot get identity state if user for swisscom remote signature provider. The remote signature provider is null.");

		if (!RemSigProvTypeRepository.isSwisscomProvider(remoteSigProv.getProviderTypeId())) {
			throw new WorkflowException("Cannot get identity state for Swisscom. The identity verification provider is of type " + remoteSigProv.getProviderType(),
					415);
		}
		if (RemoteSigProvService2.hasOnlySigType17(remoteSigProv)) {
			return SwisscomState.of(false);
		}

		return SwisscomState.of(true);
	}

	private final Map<String, Object> getFeatureFlags() throws ServiceException, SQLException, WorkflowException {
		Long userId = getUserId();
		WorkflowConf config = workflowConfigs.getWorkflowConf(userId);
		final boolean isExternal = sessionUser instanceof ExternalSignerSession;
		boolean shadowAccountsConf = isExternal ? config.checkShadowAccountsExternalUser() : config.checkShadowAccountsInternalUser();
		boolean app2FA = isExternal ? false : config.check2faAppRequiredInternalUser();
		boolean emailsAsUsername = isExternal ? config.checkUsernameEmailExternalUser() : config.checkUsernameEmailInternalUser();

		Map<String, Object> retval = new HashMap<>();
		retval.put("___external", isExternal);

		retval.put("___shadowaccount", shadowAccountsConf);
		retval.put("___2faapprequired", app2FA);
		retval.put("___usernamemustbemailaddress", emailsAsUsername);
		retval.put("___allowuseraccount", isExternal ? config.checkRemSigAccountExternalUser() : config.checkRemSigAccountInternalUser());
		retval.put("___allowregistrationdatachanges", isExternal ? config.checkUserChangesByExternalForRegistration() : config.checkUserChangesByInternalForRegistration());
		retval.put("___savedatainprofile", config.checkStoreRemoteSigProvAccountDataInProfile());
		retval.put("___saveaccountexternal", config.checkStoreRemoteSigProvAccountExternalUser());
		retval.put("___showlandlinenrfields", config.isLandlinePhoneNrShadowAccounts());
		retval.put("___showmobilephonenrfields", config.isMobilePhoneNrShadowAccounts());
		retval.put("___showallphonenrfields", config.isAllPhoneNrShadowAccounts());
		retval.put("___showidentbutton", isExternal ? config.getShowSignerOrdered() : config.getSignerOrdered());

		boolean usercontingents = ServiceLocator.getInstance().getContactDirectoryChecker().areContingentsEnabled(userId);
		retval.put("___usercontingentsenabled", usercontingents);
		retval.put("___istenant", OrgManager.isTenantCached(userId));
		boolean usesStarter = false;
		Long orgId = getOrgId();
		if(usercontingents && orgId != null) {
			usesStarter = contingentService.usesStarterContingent(orgId, userId);
		}
		retval.put("___usesstartercontingent", usesStarter);
		return retval;
	}

	/**
	 * Gets the list of known remote signature providers that are active and that
	 * the session user is allowed to use.
	 * 
	 * @return List of remote signature providers
	 * @throws WorkflowException
	 *             can not access the database
	 */
	public List<RemoteSigProv> getActiveProviders() throws WorkflowException {
		if (!licence.getLicence().hasSignAtRemoteTrustcenter()) {
			Logger.warn("Cannot get state of remote signature for user '" + sessionUser.getHostName() + "'. Licence option is missing. Inform the administrator.");
			return Collections.emptyList();
		}

		final List<RemoteSigProv> providers;
		try {
			providers = new ArrayList<>(providerRepository.list(true, getUserId()));
		} catch (ServiceException | SQLException ex) {
			throw new WorkflowException("Cannot load list of active remote signature provider.", ex);
		}

		if (providers.isEmpty()) {
			Logger.debug("No remote signature provider configured.");
			return Collections.emptyList();
		} else {
			if (sessionUser instanceof ExternalSignerSession) {
				Long actionCode;
				try {
					actionCode = ((ExternalSignerSession) sessionUser).findWorkflowStepId(connection);
				} catch (SQLException sqlex) {
					throw new WorkflowException("Cannot get workflow action type of the workflow step of the external signer.", sqlex);
				}
				return RemoteSigProvService2.filterBySignatureType(providers, BooleanUtil.isEqual(actionCode, 9L) ? 9 : 8);
			}

			boolean simpleAllowed = rightsChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Simple.Signature");
			boolean advancedAllowed = rightsChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Advanced.Signature");
			boolean qualifiedAllowed = rightsChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature");
			boolean sealingAllowed = rightsChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature");

			if (!simpleAllowed && !advancedAllowed && !qualifiedAllowed && !sealingAllowed) {
				Logger.warn("User '" + sessionUser.getHostName() + "' is not allowed to sign remotely due to insufficient user rights by data process rights.");
				return Collections.emptyList();
			}

			// @formatter:off
			providers.removeIf(el -> 
				(
					!el.isSimpleSignatureSupported()
					||
					!simpleAllowed
				)
				&& (
					!el.isAdvancedSignatureSupported()
					||
					!advancedAllowed
				)
				&& (
					!el.isQualifiedSignatureSupported()
					||
					!qualifiedAllowed
				)
				&& (
					!el.isDigitalSealSupported()
					||
					!sealingAllowed
				)
			);
			// @formatter:on

			return providers;
		}
	}

	/**
	 * Checks if a remote signature account belongs to the session user.
	 * 
	 * @param username
	 *            Username or identity id of account
	 * @return <code>true</code> if account belongs to user and <code>false</code>
	 *         if not
	 * @throws WorkflowException
	 *             can not check if the session user owns the account.
	 */
	public boolean isAccountOwnedByUser(@NotNull String username) throws WorkflowException {
		Objects.requireNonNull(username, "Cannot check if session user owns the remote signature account. Username/identityId is null.");

		Logger.debug("Check remote signature provider account '" + username + "' belongs to session user '" + sessionUser.getHostName() + "'");
		RemSigProvAccnt ref = createAccountRef(username);

		try {
			return DaoFactory.getDao(AccountUrlResolver.class).count(ref, connection) > 0L;
		} catch (SQLException e) {
			throw new WorkflowException("Cannot check if remote signature provider account '" + username + "' belongs to session user '" + sessionUser.getHostName() + "'", e);
		}

	}

	/**
	 * Gets the remote signature provider account that is bound to the user.
	 * 
	 * @param username
	 *            Username or identity id of account
	 * @return the remote signature account found
	 * @throws WorkflowException
	 *             can not access the accounts of the session user
	 */
	public RemSigProvAccnt getSessionUserAccount(@NotNull String username) throws WorkflowException {
		Objects.requireNonNull(username, "Cannot get session user remote signature account. Username/identityId is null.");

		RemSigProvAccnt ref = createAccountRef(username);

		try {
			List<RemSigProvAccnt> accounts = DaoFactory.getDao(AccountUrlResolver.class).findByExample(ref, connection);

			if (accounts.isEmpty()) {
			}

			return CollectionUtil.getFirst(accounts);
		} catch (SQLException e) {
			throw new WorkflowException("Cannot get remote signature provider account '" + username + "' of session user '" + sessionUser.getHostName() + "'", e);
		}
	}

	private final RemSigProvAccnt createAccountRef(@NotNull String username) {
		RemSigProvAccnt ref = new RemSigProvAccnt();
		ref.setUserId(getUserId());
		ref.setOrgId(getOrgId());

		if (SignMeRemoteSigner.isSha256Hex(username)) {
			ref.setSignMeIdentityId(username);
		} else {
			ref.setRemSigProvUsername(username);
		}
		return ref;
	}

	/**
	 * Adds a successful identity verification history entry for every lawfully
	 * verified account that has none yet.
	 * 
	 * @throws SQLException
	 *             error adding history entry of identity verification.
	 * @throws ServiceException
	 *             can not access the account data.
	 * @throws WorkflowException
	 *             cannot create the history entries
	 */
	private final void syncVerifiedAccounts() throws SQLException, ServiceException, WorkflowException {
		RemSigProvAccnt ref = new RemSigProvAccnt();
		ref.setUserId(getUserId());
		ref.setVerificationLevel(IdentityVerificationState.LAWFULLY_VERIFIED_HIGH.getName());
		List<RemSigProvAccnt> verifiedAccounts = DaoFactory.getDao(AccountUrlResolver.class).findByExample(ref, connection);

		List<IdentVerifyHstry> historyEntries = new ArrayList<>();
		IdentVerifyHstryDao hstryDao = DaoFactory.getDao(IdentVerifyHstryDao.class);
		IdentVerifyHstry criteria = new IdentVerifyHstry();
		criteria.setUserId(getUserId());
		criteria.setStatus(IdentVerificationState.IDENT_SUCCESSFUL.getStatus());

		for (RemSigProvAccnt account : verifiedAccounts) {
			criteria.setAccountId(account.getAccountId());
			long count = hstryDao.count(criteria, connection);

			if (count == 0L) {
				historyEntries.add(identProcessHandler.createFinishedHistory(account.getAccountId(), getUserId(), account));
			} else {
				criteria.setAccountId(null);
			}
		}

		identProcessHandler.insertHistoryEntries(historyEntries);
	}

	/**
	 * Checks the remote signature provider accounts in provided secsignid profile
	 * data object and collects all broken accounts (with identity id, but not in a
	 * lawfully identified state or not able to sign) and removes these accounts.
	 * This method manipulates the secsignid profile data object directly and
	 * removes accounts from the object.
	 *
	 * @param secsignIdProfileData
	 *            - The secsignid profile data object retrieved from the secsigner.
	 */
	private final void removeBrokenAccounts(@NotNull Map<String, Object> secsignIdProfileData) throws SQLException, ServiceException {
		Objects.requireNonNull(secsignIdProfileData, "Cannot detect necessary re-identification. Given result map must not be null.");

		if (secsignIdProfileData.get("userremsigprovlist") == null) {
			return;
		}

		List<Long> brokenAccountsAccnts = new ArrayList<>();
		List<Map<String, Object>> remSigProviders = MapUtil.getList(secsignIdProfileData, "userremsigprovlist");

		for (Map<String, Object> remSigProvider : remSigProviders) {
			if (!MapUtil.isEmpty(remSigProvider) && remSigProvider.get("accounts") != null) {
				List<Map<String, Object>> remSigAccounts = MapUtil.getList(remSigProvider, "accounts");

				var remSigAccIter = remSigAccounts.iterator();

				while (remSigAccIter.hasNext()) {
					Map<String, Object> remSigAccount = remSigAccIter.next();

					if (remSigAccount.containsKey("signmeidentityid") && SignMeRemoteSigner.isSha256Hex(remSigAccount.get("signmeidentityid"))) {
						if (remSigAccount.containsKey("currentidentityverificationstate") && remSigAccount.containsKey("signingpossible")) {
							if (!SignMeRemoteSigner.isLawfullyVerifiedHigh(remSigAccount.get("currentidentityverificationstate"))
									|| !MapUtil.hasFlag(remSigAccount, "signingpossible")) {
								Long accountId = MapUtil.getLong(remSigAccount, "remsigprovaccntid");

								if (accountId == null) {
									continue;
								}

								Logger.debug("Removing broken remote signature provider account with ID: " + accountId + '.');
								brokenAccountsAccnts.add(accountId);
								remSigAccIter.remove();
							}
						}
					}
				}
			}
		}

		if (!brokenAccountsAccnts.isEmpty()) {
			Long deletedByUserId = getUserId();
			AccountUrlResolver dao = DaoFactory.getDao(AccountUrlResolver.class);
			for (Long remSigProvAcctId : brokenAccountsAccnts) {
				dao.deleteAccount(remSigProvAcctId, deletedByUserId, connection);
				IdentVerificationScheduler.getInstance().removeForAccount(remSigProvAcctId, deletedByUserId);
			}
			clearCaches();
		}
	}

	public void cacheAccount(int provider, @NotNull RemSigProvAccnt account) {
		accountCache().put(provider, account);
	}

	public RemSigProvAccnt getCachedAccount(int provider) {
		RemSigProvAccnt val = accountCache().get(provider);

		try {// drop the cached account if it no longer exists
			if (val == null || val.getId() == null || DaoFactory.getDao(AccountUrlResolver.class).isAccountValid(val.getId(), connection)) {
				return val;
			}

			accountCache().clear();
			return null;
		} catch (SQLException e) {
			Logger.error(e);
			return val;
		}
	}

	public void clearCaches() {
		accountListCache().clear();
		identityStateCache().clear();
	}

	public void initialize() {
		providerRepository.forEachOrg(getUserId(), this::clearOrgCaches);
		clearAccountCache();
	}

	/**
	 * Clears cached remote signature provider information of an organization.
	 * 
	 * @param orgId
	 *            Id of organiaztion
	 */
	private final void clearOrgCaches(@NotNull Long orgId) {
		Objects.requireNonNull(orgId, "Cannot clean remote signature provider and identity caches. OrgId is null.");
		CacheManager.getInstance().clearCache(orgId, RemoteSignatureService.class, String.class, RemoteSigProvList.class);
		CacheManager.getInstance().clearCache(orgId, SignMeRemoteSigner.class, String.class, SignMeApiSession.class);
		CacheManager.getInstance().clearCache(orgId, RemoteSignatureService.class, String.class, RemSigProvAccntList.class);
	}

	/**
	 * Clears cached remote signature provider account information of session user.
	 */
	public void clearAccountCache() {
		accountListCache().clear();
	}

	/**
	 * Clears all cached data related to the session user.
	 */
	public void clearSessionCache() {
		CacheManager.getInstance().clearCaches(sessionUser, RemoteSignatureService.class);
	}

	/**
	 * Clears all cached data related to the identity verification state of user in
	 * the context of the current session.
	 */
	public void clearIdentityStateCache() {
		identityStateCache().clear();
	}

	public boolean isContingentFree(Long provId, Long userId) {
		AccountUrlResolver dao = DaoFactory.getDao(AccountUrlResolver.class);
		try {
			List<RemSigProvAccnt> accounts = dao.findAccountsByOrgId(provId, userId, connection);
			    
			for (RemSigProvAccnt account : accounts) {
				if (Boolean.TRUE.equals(account.getSigningPossible()) &&
				    account.getValidUntil().after(new Date())) {
					return false;
				}
			}
			return true;
		} catch(ServiceException e) {
			Logger.error(e);
			return true;
		} catch (SQLException e) {
			Logger.error(e);
			return true;
		}
	}

	/**
	 * Check if for the given signer, action code and organization a contingent
	 * check is necessary. If yes true will be returned, false otherwise.
	 * 
	 * @param actionCode
	 *            Action code of the signing/sealing process.
	 * @param signer
	 *            Signer of the signing/sealing process.
	 * @param orgId
	 *            Organization Id of the signing/sealing process.
	 * 
	 * @return false if this signing/DT action not contingent relevant, true if
	 *         necessary.
	 */
	public boolean isContingentCheckNeeded(@NotNull Long actionCode, @Nullable WorkflStepSigner signer, @NotNull Long orgId) throws WorkflowException {
		Objects.requireNonNull(actionCode, "Can't check if ContingentCheck is needed. workflowAction is null");
		Objects.requireNonNull(orgId, "Can't check if ContingentCheck is needed. orgID is null");
		if (actionCode.intValue() == 9 || actionCode.intValue() == 8) {
			if (SignerType2.isExternalSigner(signer)) {
				WorkflowConf config = workflowConfigs.getWorkflowConf(orgId);
				return config.getShowSignerOrdered();
			} else if (SignerType.isUserSigner(signer)) {
				WorkflowConf config = workflowConfigs.getWorkflowConf(orgId);
				return config.getSignerOrdered();
			} else if (signer != null && signer.getProviderId() != null) {
				WorkflowConf config = workflowConfigs.getWorkflowConf(orgId);
				if (config.getSignerOrdered()) {
					return isContingentFree(signer.getProviderId(), orgId);
				}
			}
		}
		return false;
	}
	
	@NotNull
	public LoginProcess createLoginProcess(@NotNull String signerIdentityId) throws WorkflowException, SignMeApiException {
		Objects.requireNonNull(signerIdentityId, "Cannot create login process for signer identity id. Signer identity id is null.");
		if(SignMeRemoteSigner.isSha256Hex(signerIdentityId) == false) {
			throw new WorkflowException("Cannot create login process for signer identity id. The given signer identity id has the wrong format.", 400);
		}
		
		RemSigProvAccnt account  = getSessionUserAccount(signerIdentityId);
		if(account == null || RemSigProvTypeRepository.isSignMeProvider(account.getProviderTypeId()) == false) {
			throw new WorkflowException("Cannot create login process for signer identity id. The account for the given signer identity id was not found or does ot belong to sign-me.", 400);
		}
		
		RemoteSigProv provider = getAvailableProviders().stream()
			.filter(sigprov -> sigprov.getProviderTypeId().equals(account.getProviderTypeId()))
			.findFirst().orElseThrow(() -> new WorkflowException("Did not found a remote signature provider accessible by the user to login the account '" + signerIdentityId + "'."));
		
		SignMeRemoteSigner signme;
		try {
			signme = SignMeRemoteSigner.fromRemoteSigProv(provider);
		} catch (ServiceException e) {
			throw new WorkflowException(e.getMessage(), e);
		} 

		return signme.startLogin(signerIdentityId, null);
	}

	/**
	 * Create account at remote signature provider. Person is identified by data
	 * provided by user.
	 * <p>
	 * This method can be used, if provided account is an identity account or a
	 * shadow account.
	 * 
	 * @param remoteSigProv
	 *            Provider to create account at.
	 * @param username
	 *            Username of account
	 * @param email
	 *            Email address of the person
	 * @param isShadowAccount
	 *            if a shadow account must be created (<code>true</code>) or an
	 *            identified user is provided
	 * @param duplicateEmail
	 *            if the username must be the valid email address of the person
	 * @param isExternal
	 *            if the created shadow account shall be stored
	 * @param saveUserData
	 *            if the identified account shall be stored
	 * @param baseUrl
	 *            address of application. At his address identity verification
	 *            process will redirect user if identity has verified.
	 * @param identity
	 *            person data used as identification criteria at provider
	 * @param callbacks
	 *            callbacks of the identity verification process
	 * @throws WorkflowException
	 *             An error occured while using provided user data as identification
	 *             criteria. Data was not given or provided identity could not be
	 *             assigned to an identifier at remote signature provider.
	 * @throws ServiceException
	 *             A technical error occured while accessing the remote signature
	 *             provider or the account data.
	 * @throws SQLException
	 *             can not perform SQL statement to insert data into database
	 */
	public SignMeIdentProcess startRegistrationProcess(RemoteSigProv remoteSigProv, String username, String email, boolean isShadowAccount, boolean duplicateEmail,
			boolean isExternal, boolean saveUserData, String baseUrl, SignMePerson identity, SignatureCallbacks callbacks) throws WorkflowException, ServiceException, SQLException {
		SignMeRemoteSigner remoteSignature = SignMeRemoteSigner.fromRemoteSigProv(remoteSigProv);
		IdentityVerificationProcess process;
		Long orgId = getOrgId();
		Long userId = getUserId();
		String extUsername = sessionUser instanceof ExternalSignerSession ? ((ExternalSignerSession) sessionUser).getEmail() : null;

		try {
			remoteSignature.setPerson(identity);
		} catch (Exception ex) {
			throw new WorkflowException("Cannot parse additional values for person identification: " + ex.getMessage(), 400, ex);
		}

		//
		// CASE 1: shadow account
		//
		RemSigProvAccnt account = new RemSigProvAccnt();
		account.setProviderTypeId(remoteSigProv.getProviderTypeId());
		account.setUserId(getUserId());

		if (isShadowAccount) {
			try {
				process = remoteSignature.registerShadowAccount(callbacks, connection);
				CacheManager.getInstance().getCache(SignMeRemoteSigner.class, sessionUser, Long.class, IdentityVerificationProcess.class).put(getUserId(), process);

				// !!! only insert or update account, if it shall be stored.
				// otherwise identity id is stored only in the account object

				//
				// CASE 1: shadow account AND store data permission
				//
				String identityId = process.getIdentityId();

				if (isExternal) {
					if (orgId != null) {
						account = DaoFactory.getDao(AccountUrlResolver.class).findAccount(orgId, identityId, remoteSigProv.getProviderType(), userId, connection);
						accountWriter.createOrUpdateBySignMeData(userId, identityId, remoteSignature, account);
					} else if (extUsername != null) {
						account = DaoFactory.getDao(AccountUrlResolver.class).findAccount(extUsername, identityId, remoteSigProv.getProviderType(), userId, connection);
						accountWriter.createOrUpdateBySignMeData(userId, identityId, remoteSignature, account);
					} else {
						throw new WorkflowException("Cannot save remote signature provider account. UserId and external username are both null.", 400);
					}
				}
				//
				// CASE 2: shadow account AND NO store data permission
				//
				else {
					account.setSignMeIdentityId(identityId);
				}
			} catch (SignMeApiException ex) {
				Logger.error(ex);

				if ("E002.000.27/08001b".equals(ex.getErrorCode())) {
					process = new IdentityVerificationProcess();
					process.setListener(SignerStatus.UNKNOWN);
				} else {
					throw new WorkflowException(ex.getMessage(), ex);
				}
			}
		}
		//
		// CASE 2: identified account
		//
		else {
			//
			// CASE 1: user sent email address for identification
			//
			if (StringUtils.isNotBlank(username) == true) {
				account.setRemSigProvUsername(username);

				if (duplicateEmail) {
					//
					// CASE 1: do not allow a username that differs from the email address
					//
					if (identity != null && username.equalsIgnoreCase(identity.getNationality()) == false) {
						throw new WorkflowException(
								"Could not create account and start identity verification process. The username '" + username + "' differs from the email address.", 400);
					} else if (InputValidator.isValidEmailAddress(username) == false) {
						throw new WorkflowException(
								"Could not create account and start identity verification process. " + "The username '" + username + "' is not a valid email address.", 400);
					}
				}

				try {
					process = remoteSignature.registerPerson(username, email, callbacks, connection);
					CacheManager.getInstance().getCache(SignMeRemoteSigner.class, sessionUser, Long.class, IdentityVerificationProcess.class).put(getUserId(), process);

					//
					// CASE 1: store identified account
					//
					if (saveUserData) {
						if (orgId != null) {
							account = DaoFactory.getDao(AccountUrlResolver.class).insertAccount(orgId, username, remoteSigProv.getProviderType(), userId, connection);
						} else {
							account = DaoFactory.getDao(AccountUrlResolver.class).insertAccount(extUsername, username, remoteSigProv.getProviderType(), userId, connection);
						}
					}
				} catch (SignMeApiException ex) {
					Logger.error(ex);

					if ("E002.000.27/08001b".equals(ex.getErrorCode())) {
						process = new IdentityVerificationProcess();
						process.setListener(SignerStatus.UNKNOWN);

						//
						// CASE 1: user wants to save user
						//
						if (saveUserData) {
							if (orgId != null) {
								account = DaoFactory.getDao(AccountUrlResolver.class).insertAccount(orgId, username, remoteSigProv.getProviderType(), getUserId(), connection);
							} else {
								account = DaoFactory.getDao(AccountUrlResolver.class).insertAccount(extUsername, username, remoteSigProv.getProviderType(), getUserId(), connection);
							}
						}
					} else {
						throw new WorkflowException(ex.getMessage(), ex);
					}
				}
			}
			//
			// CASE 2: username is missing
			//
			else {
				throw new WorkflowException("Could not create account and start identity verification process. Given username is null.", 400);
			}

		}

		if (SignMeRemoteSigner.isSha256Hex(process.getIdentityId())) {
			Logger.info("Sign-me registration succeeded, taking full identity id and creating a new IdentifiedUser");
			accountWriter.createOrUpdateBySignMeData(getUserId(), process.getIdentityId(), remoteSignature, account);
		} else {
			Logger.info("Sign-me registration returned an already existing person, not creating any IdentifiedUser because no full identity id is present");
		}

		return createIdentProcess(process, baseUrl, remoteSigProv, account);
	}

	/**
	 * Starts the re-identification process for the given signer or updates the
	 * identification. The ident process is executed on pages that are provided by
	 * sign-me. After performing the identification, the URL in SignMeIdentProcess
	 * is called. At that address application has to check if
	 * {@link SignMeIdentProcess} has been performed and a
	 * {@link IdentityVerificationProcess} is success.
	 * 
	 * @param remoteSigProv
	 *            sign-me provider information
	 * @param accountId
	 *            id of the account to re-identify, may be null
	 * @param username
	 *            username of signer that will be re-identified.
	 * @param returnUrl
	 *            Url path for redirection after identification process
	 * @param person
	 *            the regsitered person data. will be used to compare with the
	 *            identity data saved for the account.
	 * @param process
	 *            callbacks of the identity verification process
	 * @return ident process for sign me
	 */
	public SignMeIdentProcess startReidentification(RemoteSigProv remoteSigProv, Long accountId, String username, String returnUrl, SignMePerson person, SignatureCallbacks process)
			throws WorkflowException, ServiceException, SQLException {
		Logger.info("Identity must be re-identified.");
		Long orgId = getOrgId();
		Long userId = getUserId();
		String extUsername = sessionUser instanceof ExternalSignerSession ? ((ExternalSignerSession) sessionUser).getEmail() : null;

		RemSigProvAccnt account = null;

		//
		// CASE 1: update account id is provided
		//
		if (accountId != null) {
			account = DaoFactory.getDao(AccountUrlResolver.class).getAccount(accountId, userId, connection);
		}
		//
		// CASE 2: find matching and persisted account
		//
		else {
			List<RemSigProvAccnt> accounts;
			if (orgId != null) {
				accounts = DaoFactory.getDao(AccountUrlResolver.class).findAccounts(orgId, remoteSigProv.getProviderType(), userId, connection);
			} else if (extUsername != null) {
				accounts = DaoFactory.getDao(AccountUrlResolver.class).findAccounts(extUsername, remoteSigProv.getProviderType(), userId, connection);
			} else {
				throw new WorkflowException("Cannot start reidentification for user. Neither UsyerId nor external username was given.", 400);
			}

			if (accounts.isEmpty() == false) {
				account = accounts.get(0);
			} else {
				//
				// CASE 1: temporarily stored (non-persisted) session user account
				//
				account = getCachedAccount(remoteSigProv.getProviderType());
			}
		}

		//
		// CASE 3: temporarily stored (non-persisted) session user account
		//
		if (account == null) {
			if (StringUtils.isNotBlank(username)) {
				account = new RemSigProvAccnt();
				account.setUserId(getUserId());

				if (SignMeRemoteSigner.isSha256Hex(username)) {
					account.setSignMeIdentityId(username);
				} else {
					account.setRemSigProvUsername(username);
				}
			}
		} else if (RemSigProvTypeRepository.isSignMeProvider(account.getProviderTypeId()) == false) {
			throw new WorkflowException(
					"Cannot re-identity userfor signme. The remote signature account belongs to remote signature provider of type " + RemSigProvTypeRepository.getProviderName(account.getProviderTypeId()));
		}

		if (account != null && (account.getRemSigProvUsername() != null || account.getSignMeIdentityId() != null)) {
			String accountIdentifier = AccountUrlResolver.getAccountIdentifier(account);
			SignMeRemoteSigner signme = SignMeRemoteSigner.fromRemoteSigProv(remoteSigProv);

			IdentityState iState = fetchSignmeIdentityState(remoteSigProv, account, false);
			SignerStatus state = iState.getSignerStatus();

			IdentityVerificationProcess result = null;

			// identity is an active account
			if (state != null && state.getIdentState() == IdentityVerificationState.LAWFULLY_VERIFIED_HIGH) {
				//
				// CASE 1: user ident is correct
				//
				if (state.getIdentState() == IdentityVerificationState.LAWFULLY_VERIFIED_HIGH) {
					result = new IdentityVerificationProcess();
					result.setListener(SignerStatus.UNKNOWN);
					identityStateCache().clear();
				}
			} else {
				//
				// CASE 2: update changed identity data
				//
				if (isIdentityDataChanged(person, iState.getPerson())) {
					try {
						signme.addVerification(accountIdentifier, person, iState.getPerson(), connection);
					} catch (SignMeApiException ex) {
						throw new WorkflowException("Could not manage identity '" + accountIdentifier + "': " + ex.getMessage(), ex);
					}
				}

				//
				// CASE 2: start identification process
				//
				try {
					result = signme.registerShadowPerson(accountIdentifier, process, connection);
				} catch (SignMeApiException ex) {
					throw new WorkflowException("Could not start re-identification process: " + ex.getMessage(), ex);
				}

			}

			return createIdentProcess(result, returnUrl, remoteSigProv, account);
		} else {
			// ERROR: no username found and signer identity id is null
			throw new WorkflowException("Could not re-identify account and start identity verification process. Username and signer identity id is null.",
					500);
		}

	}

	private final boolean isIdentityDataChanged(SignMePerson source, Identity target) {
		if ((source == null || source.isEmpty())) {
			return false;
		} else if (target == null) {
			return true;
		} else if (source.getFirstName() != null && !source.getFirstName().equalsIgnoreCase(target.getGivenNames())) {
			return true;
		} else if (source.getLastName() != null && !source.getLastName().equalsIgnoreCase(target.getFamilyNames())) {
			return true;
		} else if (source.getNationality() != null && !source.getNationality().equalsIgnoreCase(target.getEmailAddress())) {
			return true;
		} else if (source.getPhone() != null) {
			String targetPhone = StringUtils.truncate(source.getPhone(), 3);
			String checkPhone = StringUtils.truncate(target.getMobilePhoneNumber(), 3);

			if (targetPhone != null && !targetPhone.equalsIgnoreCase(checkPhone)) {
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Get the identity verification state of the user that created the process.
	 * <p>
	 * NOTE: Method expects that {@link SignMeIdentProcess} is already stored in
	 * cache. If not, process will not be found and this method throws a
	 * WorkflowException.
	 * </p>
	 * 
	 * @param identProcessId
	 *            Id of the current identification process.
	 * @return BaseState Multiple different states are possible based on the
	 *         requested provider (Swisscom, SignMe, Other).
	 * @throws WorkflowException
	 *             could not find an identity verification process with provided id
	 *             in current cache. Error occured during checking the current state
	 *             of identity verification process at sign-me.
	 * @throws ServiceException
	 *             the remote signature provider could not be accessed.
	 */
	@NotNull
	public BaseState getIdentityState(@NotNull String identProcessId) throws WorkflowException, ServiceException {
		Objects.requireNonNull(identProcessId, "Cannot check identification process state. Icdent process ID is null.");

		SignMeIdentProcess signMeIdentProcess = getIdentProcess(identProcessId);
		if (signMeIdentProcess == null) {
			throw new WorkflowException("Cannot check the identification process state. The ident process '" + identProcessId + "' could not be found.", 404);
		}

		if (RemSigProvTypeRepository.isSignMeProvider(signMeIdentProcess.getRemoteSigProvider().getProviderTypeId())) {
			try {
				handleIdentProcessResult(signMeIdentProcess);
			} catch (ServiceException | WorkflowException | SignMeApiException e) {
				throw new WorkflowException("Cannot check the identification process state: " + e.getMessage(), e);
			}
		}

		return getIdentityVerificationState(signMeIdentProcess.getRemoteSigProvider(), signMeIdentProcess.getRemSigProvAccount());
	}

	private final void handleIdentProcessResult(@NotNull SignMeIdentProcess signMeIdentProcess) throws ServiceException, WorkflowException, SignMeApiException {
		IdentityVerificationProcess result = identProcessReader.checkSignMeIdentProcess(signMeIdentProcess);
		IdentEventCode status = signMeIdentProcess.getIdentStatus();
		if (status == IdentEventCode.IdentCancel) {
			identProcessHandler.insertCanceledOnWebpage(signMeIdentProcess);
		} else if (status == IdentEventCode.IdentError) {
			identProcessHandler.insertFailed(signMeIdentProcess);
		} else if (result.getState() == IdentityVerificationState.LAWFULLY_VERIFIED_HIGH) {
			identProcessHandler.insertSuccessful(signMeIdentProcess);
		}
	}

	/**
	 * Finds an identity verification process of the session user.
	 * 
	 * @param identProcessId
	 *            Identifier of the verification process.
	 * @return the identity verification process, or null if not found
	 */
	@Nullable
	public SignMeIdentProcess getIdentProcess(@NotNull String identProcessId) {
		Objects.requireNonNull(identProcessId, "Cannot get an identity verification process. The process id is null.");

		return (SignMeIdentProcess) IdentVerificationScheduler.getInstance().findByKey(identProcessId, sessionInfo);
	}

	/**
	 * Finds a identity verification process by sign-me identity id.
	 * 
	 * @param identityVerificationProcessId
	 *            Identifier of the verification process.
	 * @return the identity verification process, or null if not found
	 */
	@Nullable
	public SignMeIdentProcess findIdentProcessByIdentityId(@NotNull String identityVerificationProcessId) {
		Objects.requireNonNull(identityVerificationProcessId, "Cannot find an identity verification process. The identityVerificationProcessId is null.");

		return (SignMeIdentProcess) IdentVerificationScheduler.getInstance().findMatching(process -> identityVerificationProcessId.equals(process.getIdentityId()), sessionInfo);
	}

	/**
	 * @param baseUrl
	 *            the base url
	 * @param username
	 *            the username (or email) of user
	 * @return the url with the template params filled in
	 */
	public static String fillUrlTemplate(String baseUrl, String username) {
		String url = baseUrl;

		if (!SignMeRemoteSigner.isSha256Hex(username) && StringUtils.isNotBlank(username)) {
			url = UrlHelper.fillTemplate(url, new Pair<>("USERNAME", username));
		}

		return fillDefaultTemplate(url);
	}

	/**
	 * set default template params
	 * 
	 * @param baseUrl
	 *            The base url
	 * 
	 * @return The base url with default insertion tags replaced
	 */
	public static String fillDefaultTemplate(String baseUrl) {
		return UrlHelper.fillTemplate(baseUrl, new Pair<>("LO", "M"));
	}

	/**
	 * Creates a unified object from verification process and profil information for
	 * further handling.
	 * 
	 * @param verificationProcess
	 *            Contains information about the state of the process.
	 * @param baseUrl
	 *            The url of application to which the process will redirect.
	 * @param remoteSigProv
	 *            The provider of the remote signature.
	 * @param account
	 *            The account of the person belonging to the profil.
	 * @return Unified object of provided information.
	 */
	private final SignMeIdentProcess createIdentProcess(@NotNull IdentityVerificationProcess verificationProcess, @NotNull String baseUrl, RemoteSigProv remoteSigProv,
			RemSigProvAccnt account) {
		SignMeIdentProcess process;
		if (sessionUser instanceof ExternalSignerSession) {
			process = new SignMeIdentProcess(baseUrl, getUserId(), ((ExternalSignerSession) sessionUser).getEmail(), verificationProcess);
		} else {
			process = new SignMeIdentProcess(baseUrl, getUserId(), getOrgId(), verificationProcess);
		}

		process.setRemoteSigProvider(remoteSigProv);
		process.setRemSigProvAccount(account);

		// @formatter:off
		if(verificationProcess.isActive() == false) {
			process.addHandler(t -> ServiceLocator.getInstance().resolve(IdentVerifyHistoryService.class).insertSuccessful(t));
			process.addHandler(t -> {
				try {
					LicenceCounters.getInstance().increaseRemoteIdentification(1, t.getContingentUserId(), t.getOrgId(), t.getExternalEmailAddress());
				} catch (LicenceExhaustedException e) {
					throw new WorkflowException("Licence is exhausted for identity verification. Please contact the support to increase your licence limits", 400, e);
				} catch (ContingencyException e) {	
					throw new WorkflowException(e.getMessage(), 400, e);
				}
			});

			IdentVerificationScheduler.getInstance().enqueue(process);
		}
		// @formatter:on

		return process;
	}

	private static class RemoteSigProvList extends ArrayList<RemoteSigProv> {
		private static final long serialVersionUID = 4501693287505488461L;

		public static RemoteSigProvList of(List<RemoteSigProv> active) {
			return new RemoteSigProvList(active);
		}

		public RemoteSigProvList(List<RemoteSigProv> active) {
			super();
			addAll(active);
		}

	}

	private static class RemSigProvAccntList extends ArrayList<RemSigProvAccnt> {
		private static final long serialVersionUID = -1228176870166581804L;

		public static RemSigProvAccntList of(List<RemSigProvAccnt> active) {
			return new RemSigProvAccntList(active);
		}

		public RemSigProvAccntList(List<RemSigProvAccnt> active) {
			super();
			addAll(active);
		}

	}
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.RemoteSigProv;

/**
 * Service to get, create, update, (de)activate and delete remote signature providers.<br>
 * <br>
 * <b>Method: </b><i>{@code GET}</i><br>
 * To get the details for a remote signature provider specified by id.<br>
 * <br>
 * <b>Path-Params:</b><br>
 * <ul>
 * <li>Remote signature provider id</li>
 * </ul>
 * As path param<br>
 * <br>
 * <b>Method: </b><i>{@code GET}</i><br>
 * To get the details for all (or only the active) remote signature providers.<br>
 * <br>
 * <b>Query-Params:</b><br>
 * <ul>
 * <li>activeonly (optional)</li>
 * </ul>
 * As query param<br>
 * <br>
 * <b>Method: </b><i>{@code POST}</i><br>
 * To create a remote signature provider with all attributes for the given remote signature provider
 * type.<br>
 * <br>
 * To update an already existing remote signature provider specified by id, either completely or only
 * its <code>active</code> property (parameter <code>update=status</code>).<br>
 * <br>
 * <b>Path-Params:</b><br>
 * <ul>
 * <li>Remote signature provider id (optional)</li>
 * </ul>
 * As path param.<br>
 * <br>
 * <b>Method: </b><i>{@code DELETE}</i><br>
 * To delete an existing remote signature provider specified by id.<br>
 * <br>
 * <b>Path-Params:</b><br>
 * <ul>
 * <li>Remote signature provider id</li>
 * </ul>
 * As path param.<br>
 *
 * @see LoginStepBase
 */
public class RemoteSigProvService extends LoginStepBase {

	/**
	 * Filled only by a single GET and kept out of result. It is merged with result only when the
	 * details template is rendered.
	 */
	private Map<String, Object> providerDetails = new HashMap<>();

	/**
	 * Resolved from the registry on each call, not cached in this instance.
	 */
	private final RemoteSigProvService2 getSigProvService() throws WorkflowException {
		return ServiceLocator.getInstance().getRemoteSigProvService2();
	}
	
	@Override
	protected void doGet(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, WorkflowException {
		if (hasPathSegments()) {
			//get details for remoteSigProv (pathparam: remotesigprovid)
			requirePermission("welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderDetails");
			// A missing path param fails with 400 before any lookup.
			Long remoteSigProvId = ValueUtils.requireValue(getPathSegmentAsLong(0), () -> new WorkflowException("Cannot get remote signature provider details. No remote signature provider id sent.", 400));
			RemoteSigProv provider = ServiceLocator.getInstance().getRemoteSigProvService2().getById(getOrgId(), remoteSigProvId);
			responseData = getSigProvService().getDetailsAsMap(provider);
			providerDetails.put("partneraccount", provider.getPartnerAccount());
			providerDetails.put("partneraccountpwd", provider.getPartnerAccountPwd());
			providerDetails.put("httpbasicauthuser", provider.getHttpBasicAuthUser());
			providerDetails.put("httpbasicauthpwd", provider.getHttpBasicAuthPwd());
			providerDetails.put("partnerrole", provider.getPartnerRole());
			// Defaults to empty so the template always gets a value. A seal config overwrites it,
			// and a sign config below overwrites it again, so the sign config wins when both are
			// set.
			responseData.put("sealofsignconfigname", "");
			if (provider.getSealConfigId() != null) {
				// A seal config that cannot be loaded is only logged, and the details are still
				// returned without sealconfig.
				try {
					Map<String, Object> sealConfig = ServiceLocator.getInstance().getSealSignConfigService().getSealConfigMap(provider.getSealConfigId(), getOrgId());
					responseData.put("sealconfig", sealConfig);
					responseData.put("sealofsignconfigname", sealConfig.get("shortname"));
				} catch (Exception e) {
					Logger.warn("Could not load the seal config; " + e.getMessage());
				}
			} 
			if (provider.getSignConfigId() != null) {
				Map<String, Object> signConfig;
				// Unlike the seal config, a sign config that cannot be loaded aborts the request
				// with 404.
				try {
					signConfig = ServiceLocator.getInstance().getSealSignConfigService().getSignConfigAsMap(provider.getSignConfigId(), getOrgId());
				} catch (Exception e) {					
					throw new WorkflowException("SignConfig could not be found", 404, e);
				}
				responseData.put("signconfig", signConfig);
				responseData.put("sealofsignconfigname",signConfig.get("shortname"));
			}
		}
		else {
			//get list of remoteSigProvs
			requirePermission("welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderList");
			// A missing or non-"true" activeonly lists all providers.
			boolean activeOnly = Boolean.valueOf(getParameter("activeonly"));
			for (RemoteSigProv provider : getSigProvService().list(activeOnly, getOrgId())) {
				// Keyed by the provider id as a string. The list template iterates these entries.
				responseData.put(provider.getId().toString(), getSigProvService().getDetailsAsMap(provider));
			}
		}
	}

	@Override
	protected void doPost(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, WorkflowException {
		// With a path param the provider is updated; without one a new provider is created. The
		// cache is flushed after either branch, but not when an exception is thrown.
		if (hasPathSegments()) {
			requirePermission("welroren.secsignid.rest.v1.RemoteSignatureProvider.updateRemoteSignatureProvider");
			Long remoteSigProvId = ValueUtils.requireValue(getPathSegmentAsLong(0), () -> new WorkflowException("Cannot update remote signature provider. No remote signature provider id sent.", 400));
			// update=status is matched case-insensitively and changes only the active flag; no
			// other provider fields are read.
			if ("status".equalsIgnoreCase(getParameter("update"))) {
				// parseBoolean yields false for a missing or non-"true" value, so such a request
				// deactivates the provider.
				boolean active = Boolean.parseBoolean(getParameter("active"));
				setStatus(remoteSigProvId, active);
			} else {
				updateProvider(remoteSigProvId, requestContext, connection);
			}
		} else {
			createProvider(requestContext, connection);
		}
		// Delete cache
		ServiceLocator.getInstance().getRemoteSignatureService().initialize();
	}


	@Override
	protected void doDelete(RequestContext requestContext, Connection connection) throws WorkflowException, SQLException, ServiceException {
		if (hasPathSegments()) {
			requirePermission("welroren.secsignid.rest.v1.RemoteSignatureProvider.deleteRemoteSignatureProvider");
			Long remoteSigProvId = ValueUtils.requireValue(getPathSegmentAsLong(0), () -> new WorkflowException("Cannot delete remote signature provider. No remote signature provider id sent.", 400));
			// The cache is flushed only after the removal returns without an exception.
			getSigProvService().delete(getOrgId(), remoteSigProvId);
			// Delete cache
			ServiceLocator.getInstance().getRemoteSignatureService().initialize();
		} else {
			// Deleting needs a provider id; a request without one is rejected.
			throw badRequest();
		}
	}

	/**
	 * Method to build a remote signature provider from the request parameters according to the
	 * remote sig type, collecting the fields which are not set
	 *
	 * @param type the sig type
	 * @param expectAllParams the boolean to indicate if all parameter shall be expected. This is
	 *                        <code>true</code> in case a <code>POST</code> request for an existing remote signature
	 *                        provider is received or <code>false</code> in case a new remote signature provider
	 *                        shall be created.
	 * @return the provider built from the request parameters
	 */
	@NotNull
	private final RemoteSigProv buildProvider(int type, boolean expectAllParams) throws WorkflowException {
		// Collects fields this type never uses, plus optional fields left blank. Each type adds
		// the fields of the other types as a fixed list.
		ArrayList<String> missingFields = new ArrayList<>();
		RemoteSigProv provider = new RemoteSigProv();

		provider.setOrgId(getOrgId());
		provider.setProviderTypeId((long) type);
		//Set an explicit visibility, default takes over if not given
		Long visibility = ParamUtils.getLongValue(getParameters(), "visibleintenant", "tenantvisibilityid");
		// Without an explicit value, a tenant organisation defaults to visible on parent and
		// tenants; otherwise the provider is visible only on the parent.
		if (visibility == null)
			visibility = OrgManager.isTenantCached(getOrgId()) ? TenantVisibilityBL.VISIBLE_ON_PARENT_AND_TENANTS : TenantVisibilityBL.VISIBLE_ONLY_ON_PARENT;
		provider.setVisibility(visibility);

		String remotesigprovname = getParameter("remotesigprovname");
		if (StringUtils.isNotBlank(remotesigprovname)) {
			provider.setName(remotesigprovname);
		} else {
			// A blank name is not rejected here; it is only recorded as missing.
			missingFields.add("name");
		}

		provider.setDeleted(false);
		// A missing flag reads as false for all three signature kinds.
		provider.setAdvancedSigAllowed(Boolean.valueOf(getParameter("advancedsigallowed")));
		provider.setQualSigAllowed(Boolean.valueOf(getParameter("qualsigallowed")));
		provider.setDigSealSigAllowed(Boolean.valueOf(getParameter("digsealsigallowed")));
		// Defaults to true for every type; only the Swisscom branch overrides it from the request.
		provider.setMabEidas(true);

		// Every sign-me value except prefidentvertype is mandatory. The first blank one fails with
		// 400 before the later ones are read.
		if (RemSigProvTypeRepository.isSignMeProvider(type)) {
			missingFields.add("signUrl");
			missingFields.add("pendingUrl");
			missingFields.add("verifyEvidenceUrl");
			missingFields.add("mabRedirectUri");
			missingFields.add("mabWellKnownUrl");
			missingFields.add("mabClientId");
			missingFields.add("mabClientSecret");
			missingFields.add("claimedIdentity");
			missingFields.add("cloudSigCBaseUrl");
			missingFields.add("cloudsigcaccountid");

			String sign_me_api_url = getParameter("signmeapiurl");
			if (StringUtils.isBlank(sign_me_api_url))
				throw new WorkflowException("No signme api url given.", 400);
			provider.setSignMeApiUrl(sign_me_api_url);

			String sign_me_web_url = getParameter("signmeweburl");
			if (StringUtils.isBlank(sign_me_web_url))
				throw new WorkflowException("No signme web url given.", 400);
			provider.setSignMeWebUrl(sign_me_web_url);

			String partner_role = getParameter("partnerrole");
			if (StringUtils.isBlank(partner_role))
				throw new WorkflowException("No signme partner role given.", 400);
			provider.setPartnerRole(partner_role);

			String partner_account = getParameter("partneraccount");
			if (StringUtils.isBlank(partner_account))
				throw new WorkflowException("No signme partner account given.", 400);
			provider.setPartnerAccount(partner_account);

			String partner_account_pwd = getParameter("partneraccountpwd");
			if (StringUtils.isBlank(partner_account_pwd))
				throw new WorkflowException("No signme partner account password given.", 400);
			provider.setPartnerAccountPwd(partner_account_pwd);

			String auth_user = getParameter("httpbasicauthuser");
			if (StringUtils.isBlank(auth_user))
				throw new WorkflowException("No signme http basic auth user given.", 400);
			provider.setHttpBasicAuthUser(auth_user);

			String auth_pwd = getParameter("httpbasicauthpwd");
			if (StringUtils.isBlank(auth_pwd))
				throw new WorkflowException("No signme http basic auth password given.", 400);
			provider.setHttpBasicAuthPwd(auth_pwd);

			// A blank value falls back to FT_E_ID.
			String prefered_identificationverification_type = getParameter("prefidentvertype");
			if (StringUtils.isBlank(prefered_identificationverification_type))
				prefered_identificationverification_type = "FT_E_ID";
			provider.setPrefIdentVerType(prefered_identificationverification_type);
		} else if (type == 7) { // Cloud sig consortium
			missingFields.add("signmeApiUrl");
			missingFields.add("signmeWebUrl");
			missingFields.add("prefIdentVerType");
			missingFields.add("partnerRole");
			missingFields.add("partnerAccount");
			missingFields.add("partnerAccountPwd");
			missingFields.add("httpBasicAuthUser");
			missingFields.add("httpBasicAuthPwd");
			missingFields.add("pendingUrl");
			missingFields.add("verifyEvidenceUrl");
			missingFields.add("mabWellKnownUrl");
			missingFields.add("claimedIdentity");
			missingFields.add("signUnitId");

			String baseUrl = getParameter("cloudsigcbaseurl");
			if (StringUtils.isBlank(baseUrl))
				throw new WorkflowException("No CSC API base URL.", 400);
			provider.setCloudSigCBaseUrl(baseUrl);

			String acctId = getParameter("cloudsigcaccountid");
			if (StringUtils.isBlank(acctId))
				missingFields.add("cloudsigcaccountid");
			else
				provider.setCloudSigCAccountId(acctId);

			String redirectUri = getParameter("mabredirecturi");
			if (StringUtils.isBlank(redirectUri))
				missingFields.add("mabredirecturi");
			else
				provider.setMabRedirectUri(redirectUri);

			String mabClientId = getParameter("mabclientid");
			if (StringUtils.isBlank(mabClientId))
				missingFields.add("mabclientid");
			else
				provider.setMabClientId(mabClientId);

			String mabClientSecret = getParameter("mabclientsecret");
			if (StringUtils.isBlank(mabClientSecret))
				missingFields.add("mabclientsecret");
			else
				provider.setMabClientSecret(mabClientSecret);
		} else if (type == 3 || type == 4) { // Swisscom
			missingFields.add("signmeApiUrl");
			missingFields.add("signmeWebUrl");
			missingFields.add("prefIdentVerType");
			missingFields.add("httpBasicAuthUser");
			missingFields.add("httpBasicAuthPwd");
			missingFields.add("partnerRole");
			missingFields.add("partnerAccount");
			missingFields.add("partnerAccountPwd");
			missingFields.add("cloudSigCBaseUrl");
			missingFields.add("cloudsigcaccountid");

			String sign_url = getParameter("signurl");
			if (StringUtils.isBlank(sign_url))
				throw new WorkflowException("No swisscom sign url given.", 400);
			provider.setSignUrl(sign_url);

			String pending_url = getParameter("pendingurl");
			if (StringUtils.isBlank(pending_url))
				throw new WorkflowException("No swisscom pending url given.", 400);
			provider.setPendingUrl(pending_url);

			String verify_evidence_url = getParameter("verifyevidenceurl");
			if (StringUtils.isBlank(verify_evidence_url))
				throw new WorkflowException("No swisscom verify evidence url given.", 400);
			provider.setVerifyEvidenceUrl(verify_evidence_url);

			String mabRedirectUri = getParameter("mabredirecturi");
			if (StringUtils.isBlank(mabRedirectUri))
				missingFields.add("mabredirecturi");
			else
				provider.setMabRedirectUri(mabRedirectUri);

			String mabWellKnownUrl = getParameter("mabwellknownurl");
			if (StringUtils.isBlank(mabWellKnownUrl))
				throw new WorkflowException("No swisscom MAB well known URL given.", 400);
			provider.setMabWellKnownUrl(mabWellKnownUrl);

			String mabClientId = getParameter("mabclientid");
			if (StringUtils.isBlank(mabClientId))
				missingFields.add("mabclientid");
			else
				provider.setMabClientId(mabClientId);

			String mabClientSecret = getParameter("mabclientsecret");
			if (StringUtils.isBlank(mabClientSecret))
				missingFields.add("mabclientsecret");
			else
				provider.setMabClientSecret(mabClientSecret);

			// Must be present, but any value other than "true" stores false.
			String mabEidas = getParameter("mabeidas");
			if (StringUtils.isBlank(mabEidas))
				throw new WorkflowException("No swisscom MAB eIDAS/ETSI switch value given.", 400);
			provider.setMabEidas(Boolean.valueOf(mabEidas));

			String claimedIdentity = getParameter("claimedidentity");
			if (StringUtils.isBlank(claimedIdentity))
				missingFields.add("claimedidentity");
			else
				provider.setClaimedIdentity(claimedIdentity);
		} else {
			// Any type id outside 1–4 and 7 is rejected here.
			throw badRequest("Unsupported remote signature provider type " + type + ".");
		}

		// The list is attached only for updates; on create it is discarded.
		if (expectAllParams && !missingFields.isEmpty())
			provider.setMissingFields(missingFields.toArray(new String[0]));
		return provider;
	}

	/**
	 * Method to create a new remote signature provider. This method expects the following data:
	 *
	 * <ul>
	 * <li>remotesigprovname</li>
	 * <li>advancedsigallowed</li>
	 * <li>qualsigallowed</li>
	 * <li>digsealsigallowed</li>
	 * <li>remotesigprovtypeid</li>
	 * <li>signurl, pendingurl, verifyevidenceurl, mabwellknownurl, mabeidas (only for swisscom)</li>
	 * <li>mabredirecturi, mabclientid, mabclientsecret (optional, only for swisscom and cloud
	 * signature consortium)</li>
	 * <li>claimedidentity (optional, only for swisscom)</li>
	 * <li>signconfig (optional, only for swisscom), the id of the sign config</li>
	 * <li>signmeapiurl, signmeweburl, partnerrole, partneraccount, partneraccountpwd,
	 * httpbasicauthuser, httpbasicauthpwd (only for sign-me)</li>
	 * <li>prefidentvertype (optional, only for sign-me, default: FT_E_ID)</li>
	 * <li>sealconfig (optional, only for sign-me), the id of the seal config</li>
	 * <li>cloudsigcbaseurl, cloudsigcaccountid (optional) (only for cloud signature consortium)</li>
	 * </ul>
	 *
	 * @param requestContext the current request context<br>
	 * @param connection the connection<br>
	 * @return a Map<String, Object> of the different configured values of the new Remote Signature
	 *         Provider
	 * @throws SQLException if failed to store the state
	 */
	private final Map<String, Object> createProvider(RequestContext requestContext, Connection connection) throws WorkflowException, SQLException, ServiceException {
		if (!this.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureProvider.createRemoteSignatureProvider"))
			throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to create a remote signature provider.", 403);
		// The type id must be a numeric parameter; it selects every type-specific rule below.
		int remoteSigProvTypeId;
		try {
			remoteSigProvTypeId = Integer.parseInt(getParameter("remotesigprovtypeid"));
		} catch (NumberFormatException  e) {
			throw new WorkflowException("Given remote signature provider type id is not a number: " + e.getMessage(), 400, e);
		}
		RemoteSigProv provider = buildProvider(remoteSigProvTypeId, false);
		// The new provider is stored disabled. It is switched active only after it has been
		// created.
		provider.setEnabled(false);

		// Type-specific fields
		if (RemSigProvTypeRepository.isSwisscomProvider(remoteSigProvTypeId)) {
			// Only Swisscom reads signconfig and only sign-me reads sealconfig. A non-numeric id
			// fails with 400.
			String signConfigData = getParameter("signconfig");
			if (StringUtils.isNotBlank(signConfigData)) {
				try {
					provider.setSignConfigId(Long.valueOf(signConfigData));
				} catch (NumberFormatException  e) {
					throw new WorkflowException("Given sign config id specified for TLS auth for swisscom is not a number: " + e.getMessage(), 400, e);
				}
			}
		} else if (RemSigProvTypeRepository.isSignMeProvider(remoteSigProvTypeId)) {
			String sealConfigData = getParameter("sealconfig");
			if (StringUtils.isNotBlank(sealConfigData)) {
				try {
					provider.setSealConfigId(Long.valueOf(sealConfigData));
				} catch (NumberFormatException  e) {
					throw new WorkflowException("Given seal config id specified for TLS auth for signme is not a number: " + e.getMessage(), 400, e);
				}
			}
		}
		// Checked before persisting, so a failed check leaves nothing created.
		checkConnection(provider, requestContext, connection);
		getSigProvService().save(provider, getOrgId());
		// Runs only after creation returns without an exception.
		setActive(provider.getId(), true);
		return getSigProvService().getDetailsAsMap(provider);
	}

	/**
	 * Update an existing remote signature provider specified by remoteSigProvId. The remoteSigProvId
	 * needs to be a pathparam.
	 *
	 * @param remoteSigProvId the possibly existing remote signature provider id
	 * @param requestContext the current request context<br>
	 * @param connection the connection<br>
	 * @throws SQLException if failed to updated the data
	 */
	private final Map<String, Object> updateProvider(@NotNull Long remoteSigProvId, RequestContext requestContext, Connection connection) throws WorkflowException, SQLException, ServiceException {
		// Fails fast on a null id before anything is loaded.
		Objects.requireNonNull(remoteSigProvId, "Cannot update remote signature provider. remoteSigProvId is null.");

		// Load current provider
		RemoteSigProv current = getSigProvService().getById(getOrgId(), remoteSigProvId);
		// The type comes from the stored provider, not from the request, so an update never
		// changes the provider type.
		RemoteSigProv provider = buildProvider(current.getProviderTypeId().intValue(), true);

		if (RemSigProvTypeRepository.isSwisscomProvider(current.getProviderTypeId())) {
			//Type-specific fields
			String signConfigData = getParameter("signconfig");
			// A blank signconfig marks both config references as ignored. A given one marks only
			// the seal reference as ignored.
			if (StringUtils.isBlank(signConfigData)) {
				//No config id given: ignore both config references
				provider.setIgnoredFields("sealconfigid", "signconfigid");
			} else {
				try {
					provider.setSignConfigId(Long.valueOf(signConfigData));
				} catch (NumberFormatException  e) {
					throw new WorkflowException("Given sign config id specified for TLS auth for swisscom is not a number: " + e.getMessage(), 400, e);
				}
				provider.setIgnoredFields("sealconfigid");
			}
		} else if (RemSigProvTypeRepository.isSignMeProvider(current.getProviderTypeId())){
			String sealConfigData = getParameter("sealconfig");
			// Mirrors the Swisscom rule: a given sealconfig marks only the sign reference as
			// ignored; a blank one marks both.
			if (StringUtils.isNotBlank(sealConfigData)) {
				try {
					provider.setSealConfigId(Long.valueOf(sealConfigData));
				} catch (NumberFormatException  e) {
					throw new WorkflowException("Given seal config id specified for TLS auth for signme is not a number: " + e.getMessage(), 400, e);
				}
				provider.setIgnoredFields("signconfigid");
			} else {
				//No config id given: ignore both config references
				provider.setIgnoredFields("sealconfigid", "signconfigid");
			}
		}
		//Copy the provider, to test if the connection to the remote signature provider can be established or not
		RemoteSigProv newProvider = new RemoteSigProv();
		// Stored values are copied first and request values second, so request values win in the
		// copy used for the check.
		AbstractDao.copyFields(current, newProvider, true);
		AbstractDao.copyFields(provider, newProvider, true);
		//Only update in case the connection to the remote signature provider is OK.
		checkConnection(newProvider, requestContext, connection);
		// Reached only when the connection check passed; otherwise the stored provider stays
		// unchanged.
		getSigProvService().update(getOrgId(), remoteSigProvId, provider);
		// Returns the state loaded before the update, not the updated values.
		return getSigProvService().getDetailsAsMap(current);
	}

	/**
	 * (De)activates a remote signature provider which is specified using its provider id. No
	 * permission checks are done.<br>
	 * <br>
	 *
	 * @param remoteSigProvId the provider id
	 * @param status <code>true</code> for active - <code>false</code> for inactive
	 * @throws SQLException in case of a database error
	 */
	protected void setStatus(@NotNull Long remoteSigProvId, boolean status) throws WorkflowException, SQLException, ServiceException  {
		// No permission check is made here. doPost checks the update permission before calling
		// this.
		setActive(remoteSigProvId, status);
	}

	protected void setActive(@NotNull Long remoteSigProvId, boolean newActiveStatus) throws WorkflowException, SQLException, ServiceException  {
		getSigProvService().setActive(getOrgId(), remoteSigProvId, newActiveStatus);
	}

	/**
	 * Method to check the connection to the sig provider to test before it is created or updated.
	 *
	 * @param remoteSigProv the provider object
	 * @param requestContext the current request context<br>
	 * @param connection the connection<br>
	 * @throws WorkflowException in case the given payload is not correct or the connection could not
	 *                           be checked
	 */
	private final void checkConnection(RemoteSigProv remoteSigProv, RequestContext requestContext, Connection connection) throws WorkflowException, ServiceException {

		if (remoteSigProv == null) {
			throw new WorkflowException("Cannot check connection to remote signature provider. remoteSigProv is null.", 400);
		} else {
			// The type id is narrowed to int to select the check.
			switch ((int) remoteSigProv.getProviderTypeId().longValue()) {
			case 1: // sign-me
			case 2:
				SignMeProcess sp = SignMeProcess.fromRemoteSigProv(remoteSigProv);
				try {
					sp.connect();
				} catch (SignMeApiException e) {
					String msg = e.getMessage();
					// An error message containing "401" or "Unauthorized" maps to 401; every other
					// API error maps to 400.
					if (msg.contains("401") || msg.contains("Unauthorized")) {
						throw new WorkflowException(e.getMessage(), 401, e);
					}
					throw new WorkflowException(e.getMessage(), 400, e);
				}
				break;
			case 3: // swisscom
			case 4:
				// No connection check is made for Swisscom types.
				break;
			case 7: //Cloud Sig Consortium
				// Only builds the API object and discards it. A failure while building it
				// propagates to the caller.
				CloudSigConsortiumApi.fromProvider(remoteSigProv);
				break;
			default:
				// Unknown types fail with 501 before anything is created or updated.
				throw new WorkflowException("Cannot check connection to remote signature provider because an unknown remote signature provider is configured.", 501);
			}
		}
	}

	/*
	 * Protected/private methods
	 ******************************/

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return DASHBOARD_SESSION_TYPES;
	}

	/* Response renderer */

	@Override
	public StringBuilder render() {
		if (hasPathSegments()) {
			StringBuilder pattern = loadPattern("pattern/pattern_remote_signature_provider_details.html");
			// The details template receives result and the credential fields together.
			return StringUtils.replaceTokens(pattern, toPlaceholderMap(MapMerger.merge(responseData, providerDetails)));
		}
		else {
			StringBuilder pattern = loadPattern("pattern/pattern_remote_signature_provider_list.html");
			return StringUtils.replaceTokens(pattern, Collections.singletonMap("%remote-sig-provider-list%", PatternRenderer.buildItemsFromTemplate(this, responseData, "pattern/pattern_remote_signature_provider_tile.html").toString()), false);
		}
	}
	
	/**
	 * Maps a type id to its icon key. Types 1/2 and 3/4 share a key; unknown ids map to "".
	 */
	public static String getProviderTypeKey(int providerTypeId) {
		switch (providerTypeId) {
		case 1:
		case 2:
			return "sign-me";
		case 3:
		case 4:
			return "swisscom";
		case 7:
			return "cloudsigcons";
		default:
			return "";
		}
	}
}

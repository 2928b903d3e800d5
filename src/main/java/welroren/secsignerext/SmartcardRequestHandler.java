/*
 * Shared request logic for smartcard endpoints. authenticateExternalRequest reads a renewal or
 * softkey download code from the request or the server settings, and may replace the inherited
 * session with a session built for that code. searchUsersForCertificates finds the LDAP
 * directories open to the session user and passes them to collectMatchingUsers. That method
 * searches the local database first, then each directory, keeps only members of the user's allowed
 * groups and can reject users disabled in Active Directory. getSmartcardProfileDetails checks
 * access, then joins a smartcard profile with its PIN letter and certificate profiles into one
 * map, using certProfileToMap and pinLetterToMap. These methods read and may replace the session
 * field, so code that reads the session sees the new one only after authenticateExternalRequest
 * has run.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.CrtProfExtKeyUsg;
import welroren.ca.certmanage.bo.RegAuthPinLetter;
import welroren.ca.certmanage.bo.SmartCrdCertProf;
import welroren.ca.certmanage.bo.SmartcardProfile;
import welroren.mobile.bo.GenericUserGroup;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.IdProfile;

public abstract class SmartcardRequestHandler extends LoginStepBase
{

	/**
	 * The request parameter takes precedence over the server setting of the same name; returns
	 * null when neither is set.
	 */
	protected String getRenewalAuthCode()
	{
		String authCode = getParameter(new String[] { "renewalAuthCode" });

		if (null == authCode)
			return ServerContext.getInstance().getSettings().get("renewalAuthCode", null);
		else
			return authCode;
	}

	/**
	 * The request parameter takes precedence over the server setting of the same name; returns
	 * null when neither is set.
	 */
	protected String getSoftkeyDownloadAuthCode()
	{
		String authCode = getParameter(new String[] { "softkeyDownloadAuthCode" });

		if (null == authCode)
			return ServerContext.getInstance().getSettings().get("softkeyDownloadAuthCode", null);
		else
			return authCode;
	}

	/**
	 * Checks whether the current session user is logged in. Users of type 13 and 22 always count
	 * as logged in, all other users only if they are enabled.
	 */
	public boolean isLoggedIn()
	{
		if (session != null)
		{
			switch (session.getSessionType())
			{
				case 13:
				case 22:
				{
					return true;
				}
			}

			return session.isActive();
		}

		return false;
	}

	/**
	 * Replaces the session user with the user belonging to the renewal or softkey download
	 * authentication code given in the request or in the settings, if any: a session of type 13
	 * (renewal) or 22 (softkey download, for the soft sign unit of the code) that carries the code.
	 */
	protected void authenticateExternalRequest(RequestContext rc, Connection connection)
			throws WorkflowException
	{
		String renewalAuthCode = getRenewalAuthCode();
		String softkeyDownloadAuthCode = getSoftkeyDownloadAuthCode();

		// When both codes are present only the renewal code is handled; the softkey code is
		// ignored.
		if (renewalAuthCode != null)
		{
			if (session != null)
			{
				// An ordinary logged-in session must not be turned into an external one, so any
				// other session type is refused with HTTP 409.
				if (!(session instanceof Type13Session))
				{
					throw new WorkflowException(
							"You must logout first to process the external smartcard renewal request",
							HttpURLConnection.HTTP_CONFLICT, getPath());
				}

				// A session of the right type with a different code is dropped so that a fresh
				// session for the new code is created below; a matching session is reused
				// unchanged.
				if (!((Type13Session) session).getData().getRenewalCode().equals(renewalAuthCode))
				{
					session = null;
				}
			}

			if (session == null)
			{
				// Creates a type 13 session whose data carries the renewal code, so a later
				// request with the same code matches it at the check above.
				session = ((SecSignIdServer) getServer()).createSession(null,
						new Type13SessionData(renewalAuthCode), null, getClientAddress(), request, 13,
						getOrgId());
			}
		}
		else if (softkeyDownloadAuthCode != null)
		{
			if (session != null)
			{
				if (!(session instanceof Type22Session))
				{
					throw new WorkflowException(
							"You must logout first to process the external sotkey download request",
							HttpURLConnection.HTTP_CONFLICT, getPath());
				}

				if (!((Type22Session) session).getData().getSoftkeyCode()
						.equals(softkeyDownloadAuthCode))
				{
					session = null;
				}
			}

			if (session == null)
			{
				// findDownloadTicket runs before the session is created, so an unknown code ends
				// with HTTP 403 and no session.
				session = ((SecSignIdServer) getServer()).createSession(null, null,
						findDownloadTicket(softkeyDownloadAuthCode, rc, connection), getClientAddress(),
						request, 22, getOrgId());
			}
		}
	}

	/**
	 * The soft sign unit whose download ticket gives the authorization code (see
	 * StringUtils.toAuthCode), as the data of a softkey download session; HTTP 403 if there is none.
	 */
	private Type22SessionData findDownloadTicket(String authCode, RequestContext rc, Connection connection)
			throws WorkflowException
	{
		try
		{
			SoftSignUnit filter = new SoftSignUnit();

			// Limits the search to units that have a download ticket, since only those can produce
			// a code.
			filter.addCondition("downloadTicket", Entity.IS_NOT_NULL, null);

			for (SoftSignUnit unit : new SoftSignUnitDao(rc, getDatabase()).findByExample(filter, connection))
			{
				// The code is derived from each ticket and compared, so every unit with a ticket
				// is scanned until the first match.
				if (StringUtils.toAuthCode(unit.getDownloadTicket()).equals(authCode))
					return new Type22SessionData(authCode, unit.getId(), unit.getOrgId());
			}
		}
		catch (Exception ex)
		{
			// DAO failures and failures while deriving a code are wrapped here. The 403 below lies
			// outside the try, so it reaches the caller unchanged.
			throw newException("Could not look up the softkey download authorization code: "
					+ ex.getMessage(), ex);
		}

		// Reached when no unit matched, including when no unit has a ticket at all.
		throw new WorkflowException("The softkey download authorization code is not valid.",
				HttpURLConnection.HTTP_FORBIDDEN);
	}

	protected Map<String, Object> searchUsersForCertificates(RequestContext rc,
			Connection connection) throws WorkflowException
	{
		String userName = getParameter(new String[] { "name" });

		// A blank name returns an empty result without touching the database or LDAP.
		if (StringUtils.isBlank(userName)) { return new HashMap<String, Object>(); }

		String sortByColumn = getParameter(new String[] { "sortByColumn" });
		// Results are ranked against the search name only when no sort column is requested; with a
		// column, the order coming back from the database is kept.
		boolean sortResults = StringUtils.isBlank(sortByColumn);
		// The parameter may be absent; Boolean.TRUE.equals treats null as false, so the Active
		// Directory check runs only when it is explicitly true.
		Boolean adFilter = getBooleanParameter("forbidRevokedLdapUser");
		RegistAuthDao raDao = new RegistAuthDao(rc, null);
		List<Long> ldapServerIds;

		try
		{
			ldapServerIds = raDao.findLdapDirectoryIds(session, connection);
		}
		catch (Exception ex)
		{
			throw new WorkflowException(
					"Could not look up the LDAP directories in which the registration authorities of whose administrator user groups the session user is member may search: "
							+ ex.getMessage(),
					HttpURLConnection.HTTP_INTERNAL_ERROR, ex);
		}

		Logger.debug("The session user may search in the following LDAP directories to issue certificates: "
				+ ldapServerIds);

		// Searches all user fields as free text, limited to the allowed groups, over the LDAP
		// directories found above.
		return collectMatchingUsers(userName, true, true, sortByColumn, sortResults,
				Boolean.TRUE.equals(adFilter), true, rc, ldapServerIds, connection);
	}

	protected Map<String, Object> collectMatchingUsers(String name, boolean suffixEnabled,
			boolean freeText, String sortByColumn, boolean sortResults, boolean checkAd,
			boolean limitGroups, RequestContext rc, List<Long> ldapServerIds, Connection connection)
			throws WorkflowException
	{
		// Keyed by username in insertion order, local matches first and LDAP matches after. An
		// LDAP user with the same name as a local one replaces its value but keeps the local
		// entry's position.
		Map<String, Map<String, Object>> matches = new LinkedHashMap<String, Map<String, Object>>();
		RegistAuthDao raDao = new RegistAuthDao(rc, null);
		List<GenericUserGroup> adminGroups;
		Map<Long, ExternalGroup> adminExtGroups;

		// Both group collections stay null when groups are not limited; every later read of them
		// is guarded by limitGroups.
		if (limitGroups)
		{
			try
			{
				adminGroups = raDao.getAllowedUserGroups(session, connection);
			}
			catch (Exception ex)
			{
				throw new WorkflowException(
						"Could not look up the usergroups for whose members the session user is allowed to issue certificates: "
								+ ex.getMessage(),
						HttpURLConnection.HTTP_INTERNAL_ERROR, ex);
			}

			Logger.info("The session user is allowed to issue certificates to members of the usergroups: "
					+ adminGroups);

			rc.getOrgContext(getOrgId());

			Set<ExternalGroup> extGroups;

			try
			{
				extGroups = ExternalDirectory.forUser(session)
						.getAllGroups(connection, true);
			}
			catch (ServiceException ex2)
			{
				throw new WorkflowException(
						"Could not instantiate the directory services to search users to issue certificates for them: "
								+ ex2.getMessage(),
						HttpURLConnection.HTTP_INTERNAL_ERROR, ex2);
			}

			adminExtGroups = new HashMap<Long, ExternalGroup>();

			// External groups without a generic user group ID are skipped. If two share an ID, the
			// one iterated last wins.
			for (ExternalGroup extGroup : extGroups)
				extGroup.getGenericUserGroupId().ifPresent(
						groupId -> adminExtGroups.put(groupId, extGroup));
		}
		else
		{
			adminGroups = null;
			adminExtGroups = null;
		}

		SecSignIdDao securesignDao = new SecSignIdDao();
		IdProfileUpdater ipDs = new IdProfileUpdater(rc, getDatabase());

		try
		{
			// suffixEnabled chooses the set of fields matched against the name: the full user
			// search fields or the username fields only.
			for (AllSecSignIDUse match : securesignDao.findMatchingUsers(name, freeText,
					(suffixEnabled ? UserSearchService.USER_SEARCH_FIELDS
							: UserSearchService.USERNAME_FIELDS),
					sortByColumn, true, 150L, getOrgId(), connection))
			{
				String localUsername = match.getUserName();
				boolean inAllowedGroup = false;

				if (limitGroups)
				{
					// One allowed group is enough: the loop stops at the first group that contains
					// the user. With no allowed groups, no local user passes.
					for (GenericUserGroup adminGroup : adminGroups)
					{
						ExternalGroup adminExtGroup = adminExtGroups.get(adminGroup.getId());

						// A missing directory group for an allowed group aborts the whole search
						// with HTTP 500 instead of skipping that group.
						if (null == adminExtGroup)
						{
							throw new WorkflowException(
									"Could not check if the matching local user '" + localUsername
											+ "', '" + match.getEmailAddress()
											+ " is member of the generic user group "
											+ adminGroup.getId()
											+ " since there is no directory service group for it.",
									HttpURLConnection.HTTP_INTERNAL_ERROR);
						}

						// Local users are checked by username only; the LDAP pass below also
						// passes the distinguished name.
						if (adminExtGroup.isMember(localUsername, null, connection))
						{
							inAllowedGroup = true;
							break;
						}
					}
				}

				if (inAllowedGroup || !limitGroups)
				{
					IdProfile iProfile = ipDs.getProfile(match.getUserIdId(), connection);
					String fullName = iProfile.getFirstName() + " " + iProfile.getLastName();
					Map<String, Object> matchResult = ServiceLocator.getInstance().getUserSearchService()
							.buildUserResultMap(false, localUsername, fullName, iProfile);

					matches.put(match.getUserName(), matchResult);
					Logger.debug("Found matching user '" + localUsername + "', '"
							+ iProfile.getFirstName() + "', '" + iProfile.getLastName() + "', '"
							+ match.getEmailAddress() + "' in SecPKI's database to create "
							+ "a smartcard for the user.");
				}
				else
				{
					Logger.debug("The matching local user '" + localUsername + "', '"
							+ match.getEmailAddress()
							+ "' is not member of any user group for which the session user can "
							+ "issue certificates and will not be presented to him.");
				}
			}
		}
		catch (Exception ex)
		{
			// Every failure in the local pass, including the WorkflowException thrown above for a
			// missing directory group, is rethrown here as a new exception that names the search
			// term.
			throw newException("Cannot search for SecSign ID '" + name + "' in the database to "
					+ "create a smartcard for the user: " + ex.getMessage(), ex);
		}

		// Also search at the LDAP servers after the local users have been searched.
		if (null != ldapServerIds && !ldapServerIds.isEmpty())
		{
			Logger.debug("Will search the intended smartcard owner '" + name + "' on LDAP servers.");

			for (Long serverId : ldapServerIds)
			{
				List<LdapEntry> ldapUrs = searchLdapUsers(name, serverId, suffixEnabled, rc,
						connection);

				if (ldapUrs != null)
				{
					for (LdapEntry ldapUr : ldapUrs)
					{
						IdProfile iProfile = ldapUr.getProfile();
						// The connector's configured login attribute decides which LDAP attribute
						// gives the username; only the first value of that multi-valued attribute
						// is used.
						String loginAttr = getLdapConnector(serverId, connection).getSettings()
								.getUsernameAttribute();
						Map<String, Object> attrMap = ldapUr.getAttributes();
						String localUsername = LdapAccount
								.getFirstValue(
										(List<Object>) attrMap.get(loginAttr),
										loginAttr);

						// A single disabled matching user aborts the entire search with HTTP 500,
						// not only that user's entry.
						if (checkAd)
						{
							if (isDisabledInActiveDirectory(localUsername, serverId, connection))
							{
								throw new WorkflowException(
										"A smartcard for the owner username '" + localUsername
												+ "' cannot be issued since the user is disabled in the Active Directory.",
										HttpURLConnection.HTTP_INTERNAL_ERROR);
							}

							Logger.debug("The intended smartcard owner's username '" + localUsername
									+ "' is not disabled in the Active Directory. So a certificate "
									+ "can be issued for him.");
						}
						// The distinguished name lets isMember check membership by DN as well as
						// by username.
						String distName = LdapAccount
								.getFirstValue(
										(List<Object>) attrMap.get("distinguishedName"),
										"DN");
						boolean inAllowedGroup = false;

						if (limitGroups)
						{
							for (GenericUserGroup adminGroup : adminGroups)
							{
								ExternalGroup adminExtGroup = adminExtGroups.get(adminGroup.getId());

								if (null == adminExtGroup)
								{
									throw new WorkflowException(
											"Could not check if the matching LDAP user '"
													+ localUsername + "', '"
													+ iProfile.getEmailAddress()
													+ " is member of the generic user group "
													+ adminGroup.getId()
													+ " since there is no directory service group for it.",
											HttpURLConnection.HTTP_INTERNAL_ERROR);
								}

								// Unlike the local pass, a membership check failure is wrapped
								// here with the user and the group ID.
								try
								{
									if (adminExtGroup.isMember(localUsername, distName, connection))
									{
										inAllowedGroup = true;
										break;
									}
								}
								catch (Exception ex2)
								{
									throw new WorkflowException(
											"Could not check if the matching LDAP user '"
													+ localUsername + "', '"
													+ iProfile.getEmailAddress()
													+ " is member of the generic user group "
													+ adminGroup.getId() + ": " + ex2.getMessage(),
											HttpURLConnection.HTTP_INTERNAL_ERROR,
											ex2);
								}
							}
						}

						if (inAllowedGroup || !limitGroups)
						{
							// LDAP results are shown by their cn attribute; local results are
							// shown as first and last name from the ID profile.
							String cn = LdapAccount.getFirstValue(
									(List<Object>) attrMap.get("cn"),
									"cn");
							Map<String, Object> matchResult = ServiceLocator.getInstance()
									.getUserSearchService().buildUserResultMap(true, localUsername, cn,
											iProfile);

							matches.put(localUsername, matchResult);
							Logger.notice("Found matching user '" + localUsername + "', '"
									+ iProfile.getFirstName() + "', '" + iProfile.getLastName()
									+ "', '" + iProfile.getEmailAddress()
									+ "' at the LDAP server with ID " + serverId
									+ " to create a smartcard for the user.");
						}
						else
						{
							Logger.debug("The matching LDAP user '" + localUsername + "', '"
									+ iProfile.getEmailAddress()
									+ "' is not member of any user group for which the session user can "
									+ "issue certificates and will not be presented to him.");
						}
					}
				}
			}
		}
		else
		{
			Logger.debug("Will not search the intended smartcard owner '" + name + "' on LDAP servers "
					+ "since the current user is not assigned to the administrator user group of any "
					+ "registration authority that may search at any LDAP server.");
		}

		try
		{
			// The copy into a LinkedHashMap keeps the insertion order and gives the declared
			// Map<String, Object> type, which Map<String, Map<String, Object>> cannot be assigned
			// to.
			if (sortResults)
				return ServiceLocator.getInstance().getUserSearchService().orderResults(name, matches);
			else
				return new LinkedHashMap<String, Object>(matches);
		}
		catch (Exception ex2)
		{
			throw newException("Cannot sort the result map in request SPSearch: "
					+ ex2.getMessage(), ex2);
		}
	}

	protected List<LdapEntry> searchLdapUsers(String name, Long ldapServerId,
			boolean suffixEnabled, RequestContext rc, Connection connection)
			throws WorkflowException
	{
		LdapAccount connector = null;

		// A failure to load the connector is only logged. The method then returns null, so one
		// unreachable directory does not stop the search in the others.
		try
		{
			connector = getLdapConnector(ldapServerId, connection);
		}
		catch (Exception ex)
		{
			Logger.error(ex, "Could not get LDAP connectors to look up a user starting with '" + name
					+ "' to create a smartcard for him");
		}

		if (null == connector) { return null; }

		Logger.notice("Looking for users whose username, first name, last name or e-mail address starts with '"
				+ name + "' at the LDAP server at " + connector.getHost()
				+ " to create a smartcard for them.");

		try
		{
			// Passes suffixEnabled through, so this search matches the same kind of fields as the
			// local search.
			return connector.searchUsers(name, suffixEnabled, false);
		}
		catch (Exception ex2)
		{
			throw newException("Cannot search for SecSign ID '" + name + "' at an LDAP server to "
					+ "create a smartcard for the user: " + ex2.getMessage(), ex2);
		}
	}

	/**
	 * Loads the LDAP connector with the given ID. Returns null if no ID is given.
	 */
	private final LdapAccount getLdapConnector(Long ldapServerId, Connection connection)
			throws WorkflowException
	{
		ExtLdapDirSqlDao dirDs = new ExtLdapDirSqlDao(RequestContext.getCurrent(), getDatabase());

		if (null == ldapServerId) { return null; }

		LdapAccount cfg;
		boolean canReadProfiles;

		try
		{
			// The connector is looked up within the current organization.
			cfg = dirDs.getConnector(ldapServerId, getOrgId(), true, connection);

			canReadProfiles = ServiceLocator.getInstance().getUserLookupService().checkRole(cfg.getId(), 5);
		}
		catch (Exception ex)
		{
			throw newException(
					"Could not get LDAP connectors to get profile data: " + ex.getMessage(), ex);
		}

		// A connector without the profile-reading role is still returned; the missing role is only
		// logged.
		if (!canReadProfiles)
		{
			Logger.warn("The LDAP connector of this session is not configured to read user profile data.");
		}

		return cfg;
	}

	public boolean isDisabledInActiveDirectory(String name, Long serverId, Connection connection)
			throws WorkflowException
	{
		LdapAccount connector;

		try
		{
			// Unlike searchLdapUsers, a connector failure here is fatal and aborts the caller.
			connector = getLdapConnector(serverId, connection);
		}
		catch (Exception ex)
		{
			throw newException(
					"Could not get LDAP connectors to check if the user " + name
							+ " is disabled in the Active Directory: " + ex.getMessage(),
					ex);
		}

		// The connector is null only when serverId is null.
		if (null == connector) { throw newException("The LDAP connectors to check if the "
				+ "user " + name + " is disabled in the Active Directory is null."); }

		try
		{
			return connector.isDisabled(name);
		}
		catch (ServiceException ex2)
		{
			throw newException("Could not check at the LDAP server whether the user " + name
					+ " is disabled in the Active Directory: " + ex2.getMessage(), ex2);
		}
	}

	/** The number of IDs in the last path segment ("3,5" counts 2). */
	protected int getMatchCount() throws WorkflowException
	{
		// With no path segments there is no last segment to read, so the count is 0.
		return getPathSegmentCount() == 0 ? 0 : getIdsFromPath(getPathSegmentCount() - 1).size();
	}

	protected Map<String, Object> getSmartcardProfileDetails(Long id, boolean renewalRequest,
			RequestContext rc, Connection connection)
			throws WorkflowException, SQLException, ServiceException
	{
		// A valid renewal ticket skips every permission check; the access is only logged.
		if (renewalRequest)
		{
			Logger.info("The current session user has presented a valid smartcard renewal ticket "
					+ "and is therefore allowed to request details about the smartcard profile "
					+ "with ID " + id + " belonging to his own smartcard.");
		}
		else if (!hasPermission("welroren.secsignid.rest.v1.SmartcardProfile.getSmartcardProfileDetails"))
		{
			// Without the global permission, access is decided per profile for the session user
			// within the organization.
			SmartcardProfileDao scpDs = new SmartcardProfileDao(rc, getDatabase());

			try
			{
				if (!scpDs.canViewProfile(id, session.getUserId().getId(),
						getOrgId(), session, connection))
				{
					throw new WorkflowException("User '" + session.getUserName()
							+ "' is not allowed to get the details of a smartcard profile.",
							HttpURLConnection.HTTP_FORBIDDEN);
				}
			}
			catch (WorkflowException ex)
			{
				// Rethrows the 403 unchanged so the generic catch below does not turn it into HTTP
				// 500.
				throw ex;
			}
			catch (Exception ex2)
			{
				String msg = "Could not check if the user '" + session.getUserName()
						+ "' is allowed to get the details of a smartcard profile.";

				Logger.error(msg + ": " + ex2.getMessage());
				throw new WorkflowException(msg, HttpURLConnection.HTTP_INTERNAL_ERROR, ex2);
			}
		}

		// Checked after the access check: a path such as ".../3,5" is refused with HTTP 400 even
		// though only id is loaded.
		if (getMatchCount() > 1)
		{
			throw badRequest("Only a single smartcard profile ID is allowed.");
		}

		SmartcardProfile profile;
		SmartcardProfileDao scDs = new SmartcardProfileDao(rc, getDatabase());

		try
		{
			// Any lookup failure is reported as HTTP 404.
			profile = scDs.findById(id, connection);
		}
		catch (Exception ex)
		{
			throw new WorkflowException("SmartcardProfile with ID " + id + " could not be found",
					HttpURLConnection.HTTP_NOT_FOUND, ex);
		}

		CertProfileFactory cpDs = new CertProfileFactory(rc, getDatabase());
		// An example object with only the smartcard profile ID set, so findByExample returns the
		// assignments of this profile.
		SmartCrdCertProf scCertProf = new SmartCrdCertProf();

		scCertProf.setSmartcardProfileId(id);

		List<SmartCrdCertProf> scCertProfs;

		try
		{
			scCertProfs = cpDs.findByExample(scCertProf, connection);
		}
		catch (Exception ex)
		{
			throw new WorkflowException(
					"Certificate profiles assigned to the smartcard profile with ID " + id
							+ " could not be found",
					HttpURLConnection.HTTP_NOT_FOUND, ex);
		}

		// The profile's attributes form the base map; the PIN letter keys are merged in next.
		Map<String, Object> dataMap = AbstractDao.toMap(profile);

		RegAuthPinLetter pinLetter2 = null;

		// Without a PIN letter ID, pinLetterToMap(null) still adds both PIN letter keys, with null
		// values.
		if (profile.getPinLetterId() != null)
		{
			pinLetter2 = new RegAuthPinLetterService2(rc, getDatabase())
					.getPinLetter(profile.getPinLetterId(), profile.getRegistrationAuthorityId(),
							connection);
		}

		dataMap.putAll(pinLetterToMap(pinLetter2));

		List<CertProfile> certProfs;

		try
		{
			certProfs = cpDs.findAssignedCertProfiles(id, getOrgId(), connection);
		}
		catch (Exception ex2)
		{
			throw new WorkflowException(
					"Assigned certificate profiles of the smartcard profile with ID " + id
							+ " could not be found",
					HttpURLConnection.HTTP_NOT_FOUND, ex2);
		}

		// The certificate profiles are indexed by ID so each assignment is joined with one map
		// lookup.
		Map<Long, CertProfile> certProfileMap = new HashMap<Long, CertProfile>();

		for (CertProfile cp : certProfs)
		{
			certProfileMap.put(cp.getId(), cp);
		}

		if (!scCertProfs.isEmpty())
		{
			// The entries are keyed "0", "1", ... in assignment order; for example, three
			// assignments give the keys "0" to "2". The key carries the position because HashMap
			// iteration order is not defined.
			Map<String, Object> scrCertProfs = new HashMap<String, Object>();

			int idx = 0;

			for (SmartCrdCertProf scp : scCertProfs)
			{
				Map<String, Object> certProfEntry = AbstractDao.toMap(scp);
				CertProfile cp = certProfileMap.get(scp.getCertProfileId());

				// An assignment whose certificate profile is missing is logged but still listed,
				// with its own fields only.
				if (null == cp)
				{
					Logger.error("Missing CertProfile with ID " + scp.getCertProfileId()
							+ " to fill the list assigned to smartcard profile with ID " + id);
				}
				else
				{
					certProfEntry.put("certprofilename", cp.getName());
					// No key usage list is passed, so these details have no "extkeyusages" key.
					certProfEntry.put("certprofiledetails",
							certProfileToMap(cp, null));
				}

				scrCertProfs.put(Integer.toString(idx), certProfEntry);
				idx++;
			}

			dataMap.put("sccertprofiles", scrCertProfs);
		}
		else
		{
			// With no assignments the key is still present, with null rather than an empty map.
			dataMap.put("sccertprofiles", null);
		}

		return dataMap;
	}

	/**
	 * The certificate profile's ID and attributes; with a key usage list, its OIDs are added under
	 * "extkeyusages".
	 */
	protected static Map<String, Object> certProfileToMap(CertProfile certProfile,
			List<CrtProfExtKeyUsg> extKeyUsages)
	{
		Map<String, Object> map = AbstractDao.toMap(certProfile);

		// A null list adds no key; an empty list adds an empty "extkeyusages" list.
		if (extKeyUsages != null)
		{
			List<String> oids = new ArrayList<String>();

			for (CrtProfExtKeyUsg extKeyUsage : extKeyUsages)
			{
				oids.add(extKeyUsage.getOid());
			}

			map.put("extkeyusages", oids);
		}

		return map;
	}

	/**
	 * The PIN letter's ID and name under "regauthpinletterid" and "regauthpinlettername", so they
	 * can be merged into another entity's map; both are null without a letter.
	 */
	protected static Map<String, Object> pinLetterToMap(RegAuthPinLetter pinLetter)
	{
		Map<String, Object> map = new HashMap<String, Object>();

		map.put("regauthpinletterid", null == pinLetter ? null : pinLetter.getId());
		map.put("regauthpinlettername", null == pinLetter ? null : pinLetter.getPinLetterName());

		return map;
	}
}

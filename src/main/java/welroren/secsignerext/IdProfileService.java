package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ActiveDirectoryUserProfile;
import welroren.user.bo.IdProfile;
import welroren.user.bo.ProfileData;
import welroren.user.bo.UserId;

@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class IdProfileService
{
	@Injected
	private RequestContext requestContext;

	@Injected
	private Connection connection;

	@Injected
	private ServerConfig session;

	@Injected
	private ConfigService userIdDao;

	@Injected
	private ProfileDao profileDao;

	@Injected
	private UserLookupService userLookupService;

	@Injected
	private ExtLdapDirProvider ldapConfigDao;

	@Injected
	private IdProfileService2 profileMapper;

	@Injected
	private SecSignIdService2 secSignIdDao;

	/**
	 * Returns one profile per requested user id, taken from the request cache where supported and
	 * from the database otherwise. An empty input returns an immutable empty set, and userIds must
	 * not be null. If the counts of requested ids and profiles differ, a ServiceException lists
	 * the ids without a profile.
	 */
	@NotNull
	public Set<IdProfile> getIdProfilesByUserIds(Set<Long> userIds) throws WorkflowException, ServiceException
	{
		if (userIds.isEmpty())
		{
			return Collections.emptySet();
		}

		Logger.debug("Trying to get userIdIds from cache or database: " + userIds);
		Cache<Long, IdProfile> cache = null;
		Set<IdProfile> result;
		Set<Long> idsToFetch;
		// Look up cached profiles
		if (session.isSupported())
		{
			cache = CacheManager.getInstance().getCache(this.getClass(), session, Long.class, IdProfile.class);
			result = cache.getAll(userIds);
			Logger.debug("Found userIdIds in cache: " + userIds);
			idsToFetch = cache.getMissing(userIds);
			Logger.debug("Will try to get userIdIds from database: " + idsToFetch);
		}
		else
		{
			result = new HashSet<>();
			idsToFetch = userIds;
		}

		// Every id was served from the cache, so no database query runs.
		if (idsToFetch.isEmpty())
		{
			return result;
		}

		//Create the condition to fetch the missing IdProfile

		IdProfile idProfileCondition;
		try
		{
			idProfileCondition = new IdProfile();
			idProfileCondition.addCondition("userIdId", Entity.IN, idsToFetch);
		}
		catch (ValidationException e)
		{
			throw new WorkflowException("Error while building SQL to getIdProfilesFromCacheOrDatabase", e);
		}

		List<IdProfile> idProfiles;
		try
		{
			idProfiles = profileDao.findMatching(idProfileCondition);
			Logger.debug("Found " + idProfiles.size() + " in database");
		}
		catch (SecSignException e)
		{
			throw new WorkflowException("Error while getIdProfilesFromCacheOrDatabase", e);
		}

		//Cache result profiles
		Cache<Long, IdProfile> finalCache = cache;
		idProfiles.forEach(idProfile -> {
			// only cache if a cache is available
			if (session.isSupported() && finalCache != null)
			{
				finalCache.put(idProfile.getUserIdId(), idProfile);
			}
			result.add(idProfile);
		});

		if (userIds.size() != result.size())
		{
			Set<Long> diff = CollectionUtil.difference(new HashSet<Long>(userIds), result.stream().map(IdProfile::getUserIdId).collect(Collectors.toSet()));
			throw new ServiceException("Did not find an IdProfile for the following userIdIds: " + diff);
		}
		return result;
	}

	/**
	 * Get a ID profile from LDAP or the local database by a given e-mail address.
	 *
	 * @param emailAddress the e-mail address
	 * @param failOnMultiple whether to fail if more than one user is found
	 * @return the ID profile if found (the first one if more than one is found), null if not found
	 */
	public IdProfile getIdProfileByEmail(String emailAddress, boolean failOnMultiple) throws ServiceException, WorkflowException
	{

		// LDAP is tried first only if a directory is configured and its connector passes the role
		// check. Otherwise, or when LDAP finds nothing, the database is searched.
		IdProfile result = null;
		ExtLdapDir ldapConfig = ldapConfigDao.getExtLdapDir();
		if (null != ldapConfig)
		{
			//try LDAP
			LdapAccount ldapAccount;
			try
			{
				ldapAccount = DaoFactory.getDao(ExtLdapDirSqlDao.class)
						.getConnector(ldapConfig.getId(), session.getPort(), true, connection);

				if (!userLookupService.checkRole(ldapAccount.getUsage(), 5))
				{
					ldapAccount.release();
					ldapAccount = null;
				}
			}
			catch (Exception ex)
			{
				// Failure to obtain the connector is thrown, not treated as a fallback to the
				// database.
				throw new ServiceException("Could not look the LDAP connector to get the ID profile for the e-mail address " + emailAddress, ex);
			}
			if (ldapAccount != null)
			{
				if (userLookupService.authorize(session.getHostName(), ldapAccount, ldapAccount.getRequiredGroups(), session))
				{
					Logger.debug("Get profile for email address '" + emailAddress + "' from LDAP.");
					String lookupProperty = ldapAccount.getLookupAttribute();

					try
					{
						ActiveDirectoryUserProfile adProfile = ldapAccount.findProfileByAttribute(lookupProperty, emailAddress, connection);
						result = adProfile == null ? null : adProfile.getIdProfile();
					}
					catch (ServiceException e)
					{
						Logger.error(e, "Cannot query the user attribute of '" + emailAddress + "' from the LDAP server.");
						// Error code 32 returns null at once and skips the database lookup; any
						// other query failure is logged and falls through to it.
						if (e.getErrorCode() == 32)
						{
							return null;
						}
					}
					catch (Exception ex)
					{
						Logger.error(ex, "Cannot query attribute '" + lookupProperty + "' from LDAP server.");
					}
					finally
					{
						// The connector is released on every path, including the early return.
						ldapAccount.release();
					}
					Logger.debug("IdProfile result from LDAP: " + result);
				}
				else
				{
					Logger.info("User '" + session.getHostName() + "' is not allow to get profile data as the user is not in the required ldap user group " + Arrays.toString(ldapAccount.getRequiredGroups()));
					ldapAccount.release();
				}
			}
		}

		if (result == null)
		{
			//get from database only
			Logger.debug("Get profile for email address '" + emailAddress + "' from database.");
			IdProfile searchProfile = new IdProfile();
			searchProfile.setEmailAddress(emailAddress);
			UserId searchUserId = new UserId();
			// The inner join on userIdId limits the search to users whose org id is
			// session.getPort().
			searchUserId.setOrgId(session.getPort());
			searchUserId.setSelectListPattern(new UserId());
			try
			{
				searchProfile.addJoin(searchUserId, new String[] {"userIdId"}, new String[] {"userIdId"});
			}
			catch (ConditionException e)
			{
				throw new WorkflowException("Error while trying to build pattern to get IdProfile for emailAddress " + emailAddress, e);
			}

			Collection<IdProfile> idProfiles;
			try
			{
				idProfiles = new ArrayList<>(DaoFactory.getDao(IdProfileUpdater.class).findByExample(searchProfile, connection));
			}
			catch (SQLException sqlex)
			{
				throw new ServiceException("Could not retrieve the IDProfile list from the database: " + sqlex.getMessage(), sqlex);
			}
			if (!idProfiles.isEmpty())
			{
				// Several matches fail with status 409 only when failOnMultiple is set; otherwise
				// the first in the search result's order is used.
				if (idProfiles.size() > 1 && failOnMultiple)
				{
					throw new WorkflowException("Found " + idProfiles.size() + " user profiles with email address " + emailAddress, 409);
				}
				result = idProfiles.iterator().next();
			}
			return result;
		}
		return result;
	}

	/**
	 * Get the current profile of the user (session) from LDAP or the local configuration.
	 *
	 * @return profile of the user
	 * @throws ServiceException in case of failures
	 * @throws SQLException in case of failures
	 * @throws WorkflowException in case of failures
	 */
	@NotNull
	public IdProfile getCurrentIdProfile() throws ServiceException, SQLException, WorkflowException
	{
		// ExternalSignerSession is checked before the flags, and isProfileRequired before
		// isProfileSkipped. isProfileRequired returns an empty IdProfile with no lookup.
		// isProfileSkipped loads the stored profile by getLifetime instead of merging LDAP and
		// database data.
		IdProfile result;
		if (session instanceof ExternalSignerSession)
		{
			ExternalSignerSession signerSession = (ExternalSignerSession) session;
			result = IdProfileUpdater.toIdProfile(DaoFactory.getDao(ExternalUserCounter.class).findByEmail(signerSession.getEmail(), session.getPort(), connection));
		}
		// check flags
		else if (session instanceof IdProfileSourceFlags)
		{
			if (((IdProfileSourceFlags) session).isProfileRequired())
			{
				return new IdProfile();
			}
			if (((IdProfileSourceFlags) session).isProfileSkipped())
			{
				result = DaoFactory.getDao(IdProfileUpdater.class).getProfile(session.getLifetime(), connection);
			}
			else
			{
				result = getMergedIdProfile(session.getSecSignId(), session.getPort(), true);
			}
		}
		else
		{
			result = getMergedIdProfile(session.getSecSignId(), session.getPort(), true);
		}
		return result;
	}

	/**
	 * Get information about a application user filtered by the given attribute filter.
	 *
	 * @param entryName the name prefix of the attribute
	 * @param appUserId the user id of the app-user
	 * @return a map with the information about the user
	 * @throws WorkflowException if the information could not be loaded
	 */
	@NotNull
	public Map<String, Object> getUserInfoEntries(String entryName, Long appUserId, Predicate<String> attributeFilter) throws WorkflowException
	{
		// A null id fills all three entries with empty or null values. A negative id is looked up
		// in the session store, not as a user id, and its profile map stays empty. For a positive
		// id, only type 17 gets a full profile; other types get a profile holding just the user
		// name.
		Map<String, Object> velocityContext = new HashMap<>();
		if (appUserId == null)
		{
			velocityContext.put(entryName, Collections.emptyMap());
			velocityContext.put(entryName + "userid", null);
			velocityContext.put(entryName + "username", null);
			return velocityContext;
		}
		else if (appUserId < 0)
		{
			velocityContext.put(entryName, Collections.emptyMap());
			velocityContext.put(entryName + "userid", appUserId);
			BaseSession user = requestContext.getSessionStore().findSession(appUserId.intValue(), 6, session.getPort());
			String userName = null;
			if (user != null)
			{
				userName = user.getUserName();
			}
			velocityContext.put(entryName + "username", userName);
			return velocityContext;
		}
		velocityContext.put(entryName + "userid", appUserId);
		UserId userId;
		String email;
		try
		{
			userId = userIdDao.findUserId(appUserId, session.getPort());
			email = profileMapper.describeUserId(appUserId, session.getPort());
		}
		catch (ServiceException e)
		{
			throw new WorkflowException("Could not load the user id " + appUserId, e);
		}

		if (userId.getUserIdTypeId().intValue() == SecSignIdLookup.USER_ID_TYPE)
		{
			IdProfile templateUserProfile = fillProfileData(email, userId.getOrgId(), new IdProfile());
			velocityContext.put(entryName, profileMapper.toFilteredProfileMap(templateUserProfile, attributeFilter));
			velocityContext.put(entryName + "username", email);
		}
		else
		{
			IdProfile profileValue = new IdProfile();
			profileValue.setUserName(email);
			velocityContext.put(entryName, profileMapper.toFilteredProfileMap(profileValue, attributeFilter));
			velocityContext.put(entryName + "username", email);
		}
		return velocityContext;
	}

	/**
	 * Get the profile for a user name or email address.
	 *
	 * @param nameOrEmail the user name or email address
	 * @return an IdProfile containing data if found or null
	 */
	@Nullable
	public IdProfile getIdProfileForUser(String nameOrEmail, Long orgId)
	{
		// Tries the unmerged LDAP or database lookup first, then the e-mail lookup if that threw
		// or found no profile (it gives an empty one, from neither the database nor a directory).
		// All failures are logged, never thrown, and the result is null if both fail.
		IdProfile profile = null;
		try
		{
			profile = getMergedIdProfile(nameOrEmail, orgId, false);
		}
		catch (Exception ex)
		{
			Logger.error(ex, "Could not get the IdProfile for  '" + nameOrEmail + "'");
		}
		if (profile == null || profile.getUserIdId() == null && profile.getExtLdapDirId() == null)
		{
			try
			{
				profile = getIdProfileByEmail(nameOrEmail, false);
			}
			catch (Exception ex)
			{
				Logger.error(ex);
				Logger.error(ex, "Could not get the IdProfile for e-mail address  '" + nameOrEmail + "'");
			}
		}
		return profile;
	}

	/**
	 * Get information about a application user.
	 *
	 * @param mapName the name prefix of the attribute
	 * @param appUserId the user id of the app-user
	 * @return a map with the information about the user
	 * @throws WorkflowException if the information could not be loaded
	 */
	public Map<String, Object> getUserInfoMap(String mapName, Long appUserId) throws WorkflowException
	{
		return getUserInfoEntries(mapName, appUserId, null);
	}

	/**
	 * <p>
	 * Retrieves the user information as a Map of Maps.
	 * The map is prefixed by the name "UserInfoAsMap".
	 * </p>
	 *
	 * @param userId dao ID of the user
	 * @return a Map containing string keys and values of primitive type or a map
	 * @throws WorkflowException if an error occures when obtaining user data
	 */
	public Map<String, Object> getUserInfoAsMap(Long userId) throws WorkflowException
	{
		Map<String, Object> empty = getUserInfoMap("UserInfoAsMap", userId);
		// Entries are built under the prefix UserInfoAsMap and then unwrapped by that same key.
		return MapUtil.unwrap(empty, new String[] {"UserInfoAsMap"});
	}

	/**
	 * Every connector passing the role check is asked for every name, and a later connector
	 * overwrites an earlier hit for the same name.
	 */
	private final Map<String, IdProfile> getIdProfilesFromLdapOrDb(Collection<String> nameOrEmailAddresses, @NotNull Long orgId, boolean merge) throws WorkflowException, ServiceException
	{
		Map<String, IdProfile> result = new HashMap<>();

		int countLdapUsers = 0;
		// try LDAP
		try
		{
			// search each LDAP connector
			List<LdapAccount> adUserAccounts = DaoFactory.getDao(ExtLdapDirSqlDao.class).findDirectories(5, orgId, connection);
			if (!CollectionUtil.isEmpty(adUserAccounts))
			{
				for (LdapAccount adUserAccount : adUserAccounts)
				{
					if (userLookupService.checkRole(adUserAccount.getUsage(), 5))
					{
						for (String userName : nameOrEmailAddresses)
						{
							if (userLookupService.authorize(userName, adUserAccount, adUserAccount.getRequiredGroups(), session))
							{
								ActiveDirectoryUserProfile adProfile = adUserAccount.findProfile(userName, connection);
								IdProfile idProfile = adProfile == null ? null : adProfile.getIdProfile();
								Logger.debug("IdProfile result for user '" + userName + "' from LDAP: " + idProfile);
								if (idProfile != null)
								{
									result.put(userName, idProfile);
									countLdapUsers++;
								}
							}
							else
							{
								Logger.info("User '" + session.getHostName() + "' is not allow to get profile data as the user '" + userName +
										"' is not in the required ldap user group " + Arrays.toString(adUserAccount.getRequiredGroups()));
							}
						}
					}
				}
			}
		}
		catch (SQLException | ServiceException e)
		{
			throw new ServiceException("Could not retrieve LDAP connectors to get ID profiles.", e);
		}

		// The database pass runs if LDAP hit fewer names than given or merge is set. A name
		// without a SecSign ID keeps its LDAP result or stays absent. With an LDAP profile and no
		// merge, the LDAP profile is kept.
		if (countLdapUsers < nameOrEmailAddresses.size() || merge)
		{
			// get from database only
			for (String userName : nameOrEmailAddresses)
			{
				IdProfile ldapProfile = result.get(userName);
				SecSignID id = secSignIdDao.findSecSignId(userName, orgId, false);
				if (id != null)
				{
					IdProfile idProfile = profileMapper.getIdProfile(id);
					Logger.debug("IdProfile result from database: " + idProfile);
					if (ldapProfile == null)
					{
						ldapProfile = idProfile;
					}
					else if (merge)
					{
						// merge the database profile into the LDAP profile
						ldapProfile = AbstractDao.copyFields(idProfile, ldapProfile, true);
					}
					result.put(userName, ldapProfile);
				}
			}
		}
		return result;
	}

	/**
	 * Get the merged IdProfile of all existing user profiles.
	 *
	 * @param nameOrEmailAddress the user name or e-mail address
	 * @param orgId the organization id
	 * @param merge whether to merge profile data from LDAP and local configuration
	 * @return the IdProfile
	 * @throws WorkflowException if the user name is empty
	 */
	@NotNull
	public IdProfile getMergedIdProfile(String nameOrEmailAddress, @NotNull Long orgId, boolean merge) throws WorkflowException
	{
		if (StringUtils.isEmpty(nameOrEmailAddress))
		{
			throw new WorkflowException("Cannot get profile for a user. User name is null.", 400);
		}
		// The key lowercases the name and adds the merge flag, so lookups ignore case and merged
		// and unmerged results are cached apart. A name with no profile is cached as an empty
		// IdProfile, never null.
		String cacheKey = nameOrEmailAddress.toLowerCase() + "-merge:" + merge;
		Cache<String, IdProfile> cache = CacheManager.getInstance().getCache(this.getClass(), String.class, IdProfile.class);

		return cache.getOrCompute(cacheKey, () -> {
			try
			{
				return getIdProfilesFromLdapOrDb(CollectionUtil.asList(new String[] {nameOrEmailAddress}),
						orgId, merge).getOrDefault(nameOrEmailAddress, new IdProfile());
			}
			catch (WorkflowException | ServiceException e)
			{
				// Checked failures of the loader surface as IllegalArgumentException, not the
				// declared WorkflowException.
				throw new IllegalArgumentException("Cannot load profiles: " + e.getMessage(), e);
			}
		});
	}

	/**
	 * Fill a profile data object with information from the ID profile of the user with the given user name.
	 *
	 * @param userName the user name
	 * @param orgId the id of the current organization
	 * @param data the profile data object
	 * @return the object passed as parameter {@code data} with filled profile data
	 * @throws WorkflowException in case of failures
	 */
	public <T extends ProfileData> T fillProfileData(@NotNull String userName, @NotNull Long orgId, @NotNull T data) throws WorkflowException
	{
		Objects.requireNonNull(orgId, "Cannot get user profile to fill profile data object. OrgId is null.");
		Objects.requireNonNull(userName, "Cannot get user profile to fill profile data object. SecSign user name is null.");
		Objects.requireNonNull(data, "Cannot get user profile to fill profile data object. ProfileData is null.");
		// Only the user name, title, first and last name, mobile phone number and e-mail address
		// are copied. The profile is looked up with merge enabled.
		data.setUserName(userName);
		IdProfile idProfile = getMergedIdProfile(userName, orgId, true);

		data.setTitle(idProfile.getTitle());
		data.setFirstName(idProfile.getFirstName());
		data.setLastName(idProfile.getLastName());
		data.setMobilePhoneNr(idProfile.getMobilPhoneNr());
		data.setEmailAddress(idProfile.getEmailAddress());

		return data;
	}
}

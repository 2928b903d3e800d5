/*
 * Searches several sources for workflow participants and turns each hit into an attribute map,
 * keyed by an identifier string. searchParticipants picks which searches run from the requested
 * field names. When contingents are enabled it skips the group, directory and external-user
 * searches. It then either reorders the combined map by match position with ResultComparator or
 * keeps insertion order. User searches read the address book first and then the database, merging
 * entries that share a key so that earlier values win, and afterwards clear profile attributes
 * that are not public. DAO calls share the injected connection and take their org id from
 * getOrgId.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;
import welroren.user.bo.VisibilityType;

/**
 * Services class used providing basically just the users search functionality.
 *
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class UserSearchService
{

	public final static String[] USERNAME_FIELDS = new String[] {"Username"};
	/**
	 * Column names handed to the SecSignID DAO in searchUsers; the search pattern is matched
	 * against these.
	 */
	public final static String[] USER_SEARCH_FIELDS = new String[] {"Username", "Firstname", "LastName", "EmailAddress", "mobilPhoneNr"};
	/**
	 * Column names handed to the external-user DAO in searchExternalUsers; kept apart from
	 * USER_SEARCH_FIELDS because a different DAO receives it.
	 */
	public final static String[] EXTERNAL_USER_SEARCH_FIELDS = new String[] {"FirstName", "LastName", "EmailAddress", "MobilePhoneNr"};

	/**
	 * Accepts only identifier-like text: a letter or underscore, then letters, digits, underscores
	 * or dots. For example "name" and "g.name" pass, while "name desc" or "name;" fail, so
	 * isSortColumn rejects them and no ORDER BY is set.
	 */
	private static final Pattern SORT_COLUMN_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");

	@Injected
	private ServerConfig settings;
	@Injected
	private EmailNotificationListener emailNotificationListener;
	@Injected
	private ExtLdapDirProvider directoryServer;
	/**
	 * Passed to every DAO call in this class; none of the searches open or close it themselves.
	 */
	@Injected
	private Connection connection;
	@Injected
	private UserLookupService userLookupService;
	/**
	 * Asked whether contingents are enabled for the org; that answer restricts both searchUsers
	 * and searchParticipants.
	 */
	@Injected
	private ContactDirectoryChecker contingentService;
	@Injected
	private ContactDirectoryEntrySearchService addressBookService;
	@Injected
	private SecSignIdService2 secSignIdService;

	@Injected
	private ChatbotService chatbotService;

	@Injected
	private PermissionChecker permissionChecker;

	/**
	 * Value passed as the user id to the address book, contingent and chatbot lookups; it is read
	 * from settings again on each call.
	 */
	private Long getUserId()
	{
		return settings.getLifetime();
	}
	/**
	 * Value passed as the org id to the DAO, directory and service calls here; it is read from
	 * settings on each call, so searchUsers reads it once more per address book entry.
	 */
	private Long getOrgId()
	{
		return settings.getPort();
	}

	/**
	 * Search for all users that match the given user search pattern
	 *
	 * @param userSearchPattern
	 * 		Search for users whose user name, first name, last name, e-mail address or mobile phone number matches this pattern.
	 * @param sortOrder
	 * 		The field to sort by
	 * @param scopes
	 * 		Where to search
	 */
	public Map<String, Map<String, Object>> searchUsers(String userSearchPattern, String sortOrder, Set<EntityType> scopes)
			throws ServiceException
	{
		// A LinkedHashMap keeps address book hits ahead of database hits in the returned order,
		// and a merged key keeps its first position.
		Map<String, Map<String, Object>> matchingUsers = new LinkedHashMap<>();
		try
		{
			// 1. Look in ContactDirectory
			if (scopes.contains(EntityType.ADDRESSBOOK))
			{
				List<ContactResult> matchingEntries = addressBookService.searchUserEntries(getOrgId(), getUserId(), userSearchPattern, sortOrder, true);

				for (ContactResult ce : matchingEntries)
				{
					// Entries without a SecSign ID cannot be keyed and are left out of the result.
					if (ce.getSecSignId() == null)
					{
						continue;
					}
					// Failures are caught per entry, so one unresolvable ID is logged and skipped
					// without aborting the search.
					try
					{
						SecSignID secSignIdBO = secSignIdService.findSecSignId(ce.getSecSignId(), getOrgId(), true);

						Map<String, Object> userMap = contactToMap(ce);

						// Keyed by the ID as returned by the lookup. On a duplicate key the older
						// map's values are copied over the new one, so the first source wins per
						// attribute and the new one only adds missing keys; e.g. old
						// {firstname=Ann} and new {firstname=Anna, title=Dr} give {firstname=Ann,
						// title=Dr}.
						matchingUsers.merge(secSignIdBO.getSecSignId(), userMap, (oldVal, newVal) -> {
							newVal.putAll(oldVal);

							return newVal;
						});

						Logger.debug("Found matching user in address book '" + secSignIdBO.getSecSignId() + "', '" + ce.getFirstName() + "', '" + ce.getLastName()
								+ "', '" + ce.getEmailAddress() + "' in SecPKI's database.");
					}
					catch (Exception ex)
					{
						Logger.debug("Could not find a secSignID for " + ce.getSecSignId() + ". Will skip this address book entry.");
					}
				}
			}

			// 2. Look into SecSignID table
			if (scopes.contains(EntityType.TENANT) || scopes.contains(EntityType.CONTINGENT))
			{
				SecSignIdDao dao = DaoFactory.getDao(SecSignIdDao.class);
				// Database hits for the pattern across USER_SEARCH_FIELDS, ordered by sortOrder;
				// the list is narrowed below when only the contingent scope applies.
				List<AllSecSignIDUse> matchingSecSignIDs = dao.findMatchingUsers(userSearchPattern, true, USER_SEARCH_FIELDS, sortOrder, true, 150L, getOrgId(), connection);

				// Contingent filtering applies only when CONTINGENT is requested without TENANT,
				// the org is not a tenant and contingents are enabled; otherwise every database
				// hit is kept.
				if (scopes.contains(EntityType.CONTINGENT) && !scopes.contains(EntityType.TENANT) && !OrgManager.isTenant(getOrgId(), connection) && contingentService.areContingentsEnabled(getOrgId()))
				{
					if (!matchingSecSignIDs.isEmpty())
					{
						List<Long> allowedUserIds = DaoFactory.getDao(UsrCntngntAssignBl.class).getContingentUserIds(getUserId(), connection);

						// A null or empty id list becomes an empty set, so every hit is then
						// filtered out rather than all being allowed.
						if (CollectionUtil.isEmpty(allowedUserIds))
						{
							allowedUserIds = new ArrayList<>();
						}

						HashSet<Long> allowedIds = new HashSet<>(allowedUserIds);

						// Keeps only hits whose user id is in the caller's contingent; e.g.
						// allowed ids {4, 9} keep users 4 and 9 and drop user 7.
						matchingSecSignIDs = matchingSecSignIDs.stream().filter(u -> allowedIds.contains(u.getUserIdId())).collect(Collectors.toList());
					}
				}

				// Each remaining hit loads its profile separately, one query per user.
				IdProfileUpdater profileDao = DaoFactory.getDao(IdProfileUpdater.class);

				for (AllSecSignIDUse user : matchingSecSignIDs)
				{
					// Database users are always typed as local users here.
					boolean isLdap = false;
					String username = user.getUserName();
					IdProfile profile = profileDao.getProfile(user.getUserIdId(), connection);

					// The display name is the first and last name joined by one space; a null part
					// appears as the text "null" through string concatenation.
					Map<String, Object> userMap = buildUserResultMap(isLdap, username, profile.getFirstName() + ' ' + profile.getLastName(), profile);

					// Keyed by user name; when an address book entry already used this key, its
					// values win on shared attributes, as above.
					matchingUsers.merge(user.getUserName(), userMap, (oldVal, newVal) -> {
						newVal.putAll(oldVal);

						return newVal;
					});

					Logger.debug("Found matching user '" + username + "', '" + profile.getFirstName() + "', '" + profile.getLastName() + "', '"
							+ user.getEmailAddress() + "' in SecPKI's database.");
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure in either source, including a null scope set, ends the whole search with
			// one ServiceException.
			throw new ServiceException("Cannot search for SecSign ID", ex);
		}

		// Runs after merging so that values from both sources are cleared alike; it loads each
		// profile again from the database.
		filterAttributesByVisibility(matchingUsers);

		return matchingUsers;
	}

	/**
	 * Removes the attributes of users whose visibility is not set to public.
	 * @param result A map containing the user information.
	 */
	private void filterAttributesByVisibility(@NotNull Map<String, Map<String, Object>> result) throws ServiceException
	{
		// A null map fails at once; null or empty user maps inside it are skipped.
		Objects.requireNonNull(result, "Cannot filter attributes by visibility. Given result map must not be null.");

		for( Map<String, Object> user : result.values() )
		{
			// Only entries that carry a non-null useridid are filtered; a map built by
			// contactToMap alone has no such key and keeps all of its attributes.
			if( user != null && !user.isEmpty() && user.containsKey( "useridid" ) && user.get( "useridid" ) != null )
			{
				IdProfileUpdater dao = DaoFactory.getDao( IdProfileUpdater.class );
				IdProfile idProfile;
				try
				{
					// The id is read through toString, so any stored type whose text is a long
					// works; other text throws NumberFormatException, which propagates to the
					// caller.
					idProfile = dao.getProfile( Long.valueOf( user.get( "useridid" ).toString() ), connection );
				}
				catch( SQLException ex )
				{
					// A database failure for one user aborts the filtering and therefore the whole
					// search.
					throw new ServiceException( "Cannot load the profile of user " + user.get( "useridid" ), ex );
				}

				// Each check treats every visibility other than PUBLIC, including null, as hidden.
				// Values are set to null rather than removed, so the keys stay in the map.
				if( !Objects.equals( idProfile.getCityVisibility(), VisibilityType.PUBLIC ) )
				{
					user.put( "city", null );
				}
				if( !Objects.equals( idProfile.getCountryVisib(), VisibilityType.PUBLIC ) )
				{
					user.put( "country", null );
				}
				if( !Objects.equals( idProfile.getZipCodeVisib(), VisibilityType.PUBLIC ) )
				{
					user.put( "zip", null );
					user.put("zipcode", null);
				}

				if( !Objects.equals( idProfile.getAddress1Visib(), VisibilityType.PUBLIC ) )
				{
					user.put( "address1", null );
				}
				if( !Objects.equals( idProfile.getAddress2Visib(), VisibilityType.PUBLIC ) )
				{
					user.put( "address2", null );
				}
				if( !Objects.equals( idProfile.getCompanyNamVisi(), VisibilityType.PUBLIC ) )
				{
					user.put( "company", null );
					user.put("companyname", null);
				}
				if( !Objects.equals( idProfile.getDepartmentVisi(), VisibilityType.PUBLIC ) )
				{
					user.put( "department", null );
				}
				if( !Objects.equals( idProfile.getMbilPhnNrVisi(), VisibilityType.PUBLIC ) )
				{
					// All mobile number keys, raw and formatted, are cleared together so that no
					// variant still shows the hidden number.
					user.put( "mobilephonenr", null );
					user.put( "mobilphonenr", null );
					user.put( "mobilephonenrcountrycode", null );
					user.put("mobilephonenrregioncode", null);
					user.put("mobilephonenrcountrycodewithplus", null);
					user.put("mobilephonenrtrailing", null);
					user.put("mobilephonenrformatted", null);
				}
				if( !Objects.equals( idProfile.getLandlineNrVisi(), VisibilityType.PUBLIC ) )
				{
					user.put("landlinenr", null);
					user.put("landlinenrcountrycodewithplus", null);
					user.put("landlinenrtrailing", null);
					user.put("landlinenrformatted", null);
					user.put("landlinenrcountrycode", null);
					user.put("landlinenrregioncode", null);
				}
				if( !Objects.equals( idProfile.getFirstNameVisib(), VisibilityType.PUBLIC ) )
				{
					// cn holds the combined display name, so hiding either the first or the last
					// name also clears it.
					user.put("firstname", null);
					user.put( "cn", null );
				}
				if( !Objects.equals( idProfile.getLastNameVisib(), VisibilityType.PUBLIC ) )
				{
					user.put("lastname", null);
					user.put( "cn", null );
				}
				if( !Objects.equals( idProfile.getMiddleNameVisi(), VisibilityType.PUBLIC ) )
				{
					user.put("middlename", null);
				}
				if( !Objects.equals( idProfile.getTitleVisib(), VisibilityType.PUBLIC ) )
				{
					user.put("title", null);
				}
				if( !Objects.equals( idProfile.getIdentVisib(), VisibilityType.PUBLIC ) )
				{
					user.put( "identityverified", null );
				}
				if( !Objects.equals( idProfile.getPositionVisib(), VisibilityType.PUBLIC ) )
				{
					user.put( "position", null );
				}
				if( !Objects.equals( idProfile.getBirthCntryVisi(), VisibilityType.PUBLIC ) )
				{
					user.put( "birthcountry", null );
				}
				if( !Objects.equals( idProfile.getBirthDateVisib(), VisibilityType.PUBLIC ) )
				{
					user.put( "birthdate", null );
					user.put("birthdateiso", null);
				}
				if( !Objects.equals( idProfile.getBirthPlaceVisi(), VisibilityType.PUBLIC ) )
				{
					user.put( "birthplace", null );
				}
				if( !Objects.equals( idProfile.getNationltyVisib(), VisibilityType.PUBLIC ) )
				{
					user.put( "nationality", null );
				}
				if( !Objects.equals( idProfile.getMailSalutVisib(), VisibilityType.PUBLIC ) )
				{
					user.put( "mailsalutation", null );
				}
				if( !Objects.equals( idProfile.getSalutationVisi(), VisibilityType.PUBLIC ) )
				{
					user.put( "salutation", null );
				}
				if( !Objects.equals( idProfile.getNobiliTitVisib(), VisibilityType.PUBLIC ) )
				{
					user.put("nobilitytitle", null);
				}
				if( !Objects.equals( idProfile.getPrfVisibility(), VisibilityType.PUBLIC ) )
				{
					user.put("nobilitytitle", null);
				}
				if(!Objects.equals(idProfile.getCoVisibility(), VisibilityType.PUBLIC))
				{
					user.put("co", null);
				}
				if(!Objects.equals(idProfile.getStateVisib(), VisibilityType.PUBLIC))
				{
					user.put("state", null);
				}
			}
		}
	}

	/**
	 * Search for local and external user groups that match the given group search pattern.
	 *
	 * @param groupSearchPattern
	 * 		Search for groups with a name matching this pattern.
	 * @param sortOrder
	 * 		The field to sort by
	 * @param scopes
	 * 		Where to search
	 */
	public Map<String, Map<String, Object>> searchAllGroups(String groupSearchPattern, String sortOrder, Set<EntityType> scopes) throws ServiceException
	{
		// Local groups go in first; an external group with the same name replaces the local map
		// but keeps its earlier position.
		Map<String, Map<String, Object>> resultMap = new LinkedHashMap<>();
		resultMap.putAll(searchLocalGroups(groupSearchPattern, sortOrder, scopes));
		resultMap.putAll(searchExternalGroups(groupSearchPattern, sortOrder));
		return resultMap;
	}

	/**
	 * Search locally for groups that match the given group search pattern
	 *
	 * @param groupSearchPattern
	 * 		Search for groups with a name matching this pattern.
	 * @param sortOrder
	 * 		The field to sort by
	 * @param scopes
	 * 		Where to search
	 */
	public Map<String, Map<String, Object>> searchLocalGroups(String groupSearchPattern, String sortOrder, Set<EntityType> scopes) throws ServiceException
	{
		Map<String, Map<String, Object>> resultMap = new LinkedHashMap<>();
		try
		{
			// Lower-casing both sides makes the match case-insensitive; a null pattern throws here
			// and becomes a ServiceException.
			groupSearchPattern = groupSearchPattern.toLowerCase();

			UserGroup usrGrTO = new UserGroup();
			usrGrTO.setOperator("name", Entity.LOWER);
			// Wrapped in percent signs for a substring match; e.g. "dev" matches both "Developers"
			// and "Web Dev".
			usrGrTO.addCondition("name", Entity.LIKE, "%" + groupSearchPattern + "%");
			usrGrTO.setTableName("UserGroup");
			usrGrTO.setOrgId( getOrgId() );

			// Only identifier-like sort values reach the ORDER BY; anything else leaves the order
			// to the DAO.
			if (isSortColumn(sortOrder))
			{
				usrGrTO.setOrderBy(sortOrder + " ASC");
			}

			Collection<UserGroup> usrGroupTOCollection = DaoFactory.getDao(UserGroupDao.class).findByExample(usrGrTO, connection);

			for (UserGroup usrGr : usrGroupTOCollection)
			{

				Map<String, Object> map = groupToMap(usrGr);

				// Keyed by group name, so of two groups with the same name only the later one is
				// kept.
				resultMap.put(usrGr.getName(), map);
			}
		}
		catch (Exception ex)
		{
			throw new ServiceException("Cannot search for local usergroups", ex);
		}
		return resultMap;
	}

	/**
	 * Search locally for contact directory groups groups that match the given group search pattern
	 *
	 * @param sortOrder    The field to sort by
	 */
	public Map<String, Map<String, Object>> searchContactDirectoryGroups(String groupSearchPattern, @Nullable String sortOrder, Set<EntityType> scopes)
	{
		// Without the address book scope nothing is looked up and an immutable empty map is
		// returned; callers only read it through putAll.
		if (!scopes.contains(EntityType.ADDRESSBOOK))
		{
			Logger.debug("Do not lookup contact directory groups because search scopes do not allow addressbook search");
			return Collections.emptyMap();
		}

		List<SelectableItem> matchingGroups;

		try
		{
			matchingGroups = ServiceLocator.getInstance().getContactDirectoryService().searchContactDirGroups(getOrgId(), getUserId(), groupSearchPattern, sortOrder, true);
		}
		catch (WorkflowException | ServiceException e)
		{
			// Lookup failures are logged and yield an empty result instead of failing the
			// participant search.
			Logger.warn(e.getMessage());
			return Collections.emptyMap();
		}

		Map<String, Map<String, Object>> resultMap = new LinkedHashMap<>();

		for (SelectableItem group : matchingGroups)
		{
			Map<String, Object> map = contactDirGroupToMap(group);

			// The key joins name and id, e.g. "Team" with id 7 gives "Team____7", so groups that
			// share a name stay separate; contactDirGroupToMap builds the same string for "name".
			resultMap.put(group.getItemName() + "____" + group.getItemId(), map);
		}

		return resultMap;
	}

	/**
	 * Search for groups in the external directory service that meet the search criteria.
	 *
	 * @param groupSearchPattern
	 * 		Search for groups containing this value.
	 * @param sortOrder
	 * 		The field to sort by.
	 */
	public Map<String, Map<String, Object>> searchExternalGroups(String groupSearchPattern, String sortOrder)
	{
		Map<String, Map<String, Object>> resultMap = new LinkedHashMap<>();

		// Directory groups are read first; a failure here is only logged, so the database lookup
		// below still runs.
		try
		{
			ExternalDirectory extDir = ExternalDirectory.create(settings, emailNotificationListener, getOrgId()).withDirectory(DirectoryType.LDAP, 14).withDirectoryType(DirectoryType.AZUREAD);

			// Directory groups are matched by name prefix, while the database lookup below matches
			// anywhere in the name.
			List<ExternalGroup> extDirServiceGroups = extDir.getAllGroupsWithNamePrefix(groupSearchPattern, connection, false);

			for (ExternalGroup directoryServiceGroup : extDirServiceGroups)
			{
				Map<String, Object> map = directoryGroupToMap(directoryServiceGroup);
				resultMap.put(directoryServiceGroup.getName(), map);
			}
		}
		catch (Exception ex)
		{
			Logger.error(ex);
		}

		try
		{
			// A failure from here on is also only logged, and the directory groups found so far
			// are still returned.
			groupSearchPattern = groupSearchPattern.toLowerCase();

			// and external usergroups
			ExtUserGroup extUsrGrTO = new ExtUserGroup();
			extUsrGrTO.setOperator("name", Entity.LOWER);
			extUsrGrTO.addCondition("name", Entity.LIKE, "%" + groupSearchPattern + "%");
			extUsrGrTO.setTableName("ExtUserGroup");
			extUsrGrTO.setOrgId( getOrgId() );

			if (isSortColumn(sortOrder))
			{
				extUsrGrTO.setOrderBy(sortOrder + " ASC");
			}

			ExtUserGroupProviderDao daoObj = DaoFactory.getDao(ExtUserGroupProviderDao.class);
			Collection<ExtUserGroup> transObjs = daoObj.findByExample(extUsrGrTO, connection);

			for (ExtUserGroup usrGr : transObjs)
			{
				Map<String, Object> map = extGroupToMap(usrGr);

				// Database groups replace directory groups that have the same name.
				resultMap.put(usrGr.getName(), map);
			}
		}
		catch(Exception ex)
		{
			Logger.error(ex);
		}
		return resultMap;
	}

	/**
	 * Searches Azure or the LDAP server for users whose username, first name, last name
	 * or e-mail address start with the given prefix.
	 *
	 * @param prefix
	 * 		The search prefix.
	 * @param sortOrder
	 * 		The field to sort results by.
	 *
	 * @return The matching users.
	 */
	public Map<String, Map<String, Object>> searchLdapUsersByPrefix(String prefix, String sortOrder)
	{
		Map<String, Map<String, Object>> result = new LinkedHashMap<>();
		// The two branches are exclusive. When settings is an AzureAdSession only Azure is
		// queried; otherwise LDAP is used if a provider is present. With neither, the map stays
		// empty.
		if (settings instanceof AzureAdSession)
		{
			try {
				AzureAdUserSearch azureAdUserSearch = ((AzureAdSession) settings).getUserSearch();
				if (azureAdUserSearch != null)
				{
					Logger.info("Looking for e-mail addresses of users starting with '"+prefix+"' in Azure.");
					// Only e-mail addresses come back; each one becomes a minimal profile holding
					// nothing but the address.
					String[] searchResult = azureAdUserSearch.findEmailAddresses(prefix);
					Logger.info("E-mail addresses of users starting with '"+prefix+"': "+Arrays.asList(searchResult));

					for (String string : searchResult) {
						if (!StringUtils.isEmpty(string))
						{
							// Hits that differ only in case are collapsed, keeping the first; e.g.
							// "Ann" then "ann" leave one entry keyed "ann".
							if (!result.containsKey(string.toLowerCase()))
							{
								IdProfile idProfile = new IdProfile();
								idProfile.setEmailAddress(string);
								// Azure hits are typed as external users and carry no display
								// name.
								Map<String, Object> userMap = buildUserResultMap(true, string, null, idProfile);
								result.put(string.toLowerCase(), userMap);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any Azure failure is logged, and the entries found so far are returned.
				Logger.error(e);
			}
		}
		else if (directoryServer != null)
		{
			try
			{
				ExtLdapDirSqlDao ldapDao = DaoFactory.getDao(ExtLdapDirSqlDao.class);
				// Only directories returned for this org are searched, and each one must also pass
				// one of the two checkRole tests below.
				List<LdapAccount> ldapAccountList = ldapDao.findDirectories(14, getOrgId(), connection);

				boolean containsAttribute;

				if (!CollectionUtil.isEmpty(ldapAccountList))
				{
					for (LdapAccount ldapAccount : ldapAccountList)
					{
						if (userLookupService.checkRole(ldapAccount.getId(), 14) || userLookupService.checkRole(ldapAccount.getId(), 3))
						{
							Logger.info("Looking for users whose username, first name, last name or e-mail address starts with '" + prefix + "' " +
									"at the LDAP server at " + ldapAccount.getSettings().getHost());

							String usernameAttribute = ldapAccount.getSettings().getUsernameAttribute();

							// Falls back to the Active Directory login attribute when the
							// directory has no username attribute configured.
							if (StringUtils.isEmpty(usernameAttribute))
							{
								// Default username attribute
								usernameAttribute = "sAMAccountName";
							}

							containsAttribute = true;

							String usernames = ldapAccount.getSettings().getUserSearchBases();

							List<LdapEntry> ldapEntryList = new ArrayList<>();

							// Search bases are separated by semicolons and searched in turn; e.g.
							// "ou=a;ou=b" runs two searches whose hits are concatenated. Without
							// bases a single searchUsers call is made instead.
							if (StringUtils.isNotEmpty(usernames))
							{
								String[] userNames = usernames.split(";");

								for (String username : userNames)
								{
									List<LdapEntry> resultList = ldapAccount.searchUsersInBase(prefix, username, containsAttribute, false);

									ldapEntryList.addAll(resultList);
								}
							}
							else
							{
								List<LdapEntry> resultList = ldapAccount.searchUsers(prefix, containsAttribute, false);

								ldapEntryList.addAll(resultList);
							}

							for (LdapEntry ldapUserEntry : ldapEntryList)
							{
								boolean ldap = true;

								IdProfile idProfile = ldapUserEntry.getProfile();

								Map<String, Object> ldapUserAttributes = ldapUserEntry.getAttributes();

								// The username is the first value of the configured attribute; the
								// unchecked cast expects the attribute map to hold lists.
								String username = LdapAccount.getFirstValue((List<Object>) ldapUserAttributes.get(usernameAttribute), usernameAttribute);

								Map<String, Object> userMap = buildUserResultMap(ldap, username, LdapAccount.getFirstValue((List<Object>) ldapUserAttributes.get("cn"), "cn"), idProfile);

								// The lookup uses the lower-case username, while the put below
								// stores the username as returned; for a matching GUID the newest
								// map is the one kept.
								Map<String, Object> existingResult = result.get(username.toLowerCase());

								// Drop an earlier entry with the same ObjectGUID so the user is not listed twice
								if (existingResult != null && ObjectUtil.equal(existingResult.get("adobjectguid") , idProfile.getAdObjectGUID()))
								{
									result.remove(username.toLowerCase());
								}

								result.put(username, userMap);

								Logger.info("Found matching user '" + username + "', '" + idProfile.getFirstName() + "', '" + idProfile.getLastName() + "', '"
										+ idProfile.getEmailAddress() + "' at the LDAP server.");
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
				// Any LDAP failure is logged, and the users collected so far are returned.
				Logger.error(ex);
			}
		}
		return result;
	}

	/**
	 * Search for all external users that match the given user search pattern
	 * @param userSearchPattern
	 * 		Search for external users matching this pattern.
	 * @param sortOrder
	 * 		The field to sort by
	 * @param scopes
	 * 		Where to search
	 */
	public Map<String, Map<String, Object>> searchExternalUsers(String userSearchPattern, String sortOrder, Set<EntityType> scopes)
			throws ServiceException
	{
		Map<String, Map<String, Object>> resultMap = new LinkedHashMap<>();
		try
		{
			List<BaseContactDirEntry> externalSignerBOs = new ArrayList<>();

			// Address book hits are gathered before database hits, so on a shared identifier the
			// address book values win in the merge below.
			if (scopes.contains(EntityType.ADDRESSBOOK))
			{
				List<ContactResult> matchingSignerContacts = addressBookService.searchExternalEntries(getOrgId(), getUserId(), userSearchPattern, sortOrder, true);

				for (ContactResult contactResult : matchingSignerContacts)
				{
					externalSignerBOs.add(new ExternalContactDirEntryLookupResult(contactResult));
				}
			}

			if (scopes.contains(EntityType.TENANT) || scopes.contains(EntityType.CONTINGENT))
			{
				ExternalUserCounter signerDao = DaoFactory.getDao(ExternalUserCounter.class);
				List<ExternalUser> matchingSigners = signerDao.search(userSearchPattern, EXTERNAL_USER_SEARCH_FIELDS, sortOrder, true, 150L, getOrgId(), connection);

				// we found external users outside of the contact directory
				for (ExternalUser user : matchingSigners)
				{
					// Converted into a contact directory entry so that both sources are handled by
					// the same loop below.
					ExternalContactDirEntry bo = TransferObject.copyBOToTO(user, new ExternalContactDirEntry());

					externalSignerBOs.add(bo);
				}
			}

			for (BaseContactDirEntry contactDirEntry : externalSignerBOs)
			{
				Map<String, Object> userMap = TransferObject.toMap(contactDirEntry);

				// Keyed by identifier; existing values overwrite new ones on shared keys, and the
				// resulting map replaces the stored one.
				resultMap.merge(contactDirEntry.getIdentifier(), userMap, (existingMap, newMap) -> {
					newMap.putAll(existingMap);

					return newMap;
				});

				Logger.debug("Found matching external signer '" + contactDirEntry.getIdentifier() + "', '" + contactDirEntry.getFirstName() + "', '" + contactDirEntry
						.getLastName() + "', '" + contactDirEntry.getIdentifier() + "' in SecPKI's database.");
			}
		}
		catch (Exception ex)
		{
			throw new ServiceException("Cannot search for external user", ex);
		}
		return resultMap;
	}

	/**
	 * Sorts the values with ResultComparator and rebuilds a map keyed by name, username, secsignid
	 * or e-mail address, whichever is non-null first. Entries whose chosen key repeats collapse
	 * into one, the later map taking the earlier position. If sorting throws, the error is logged
	 * and the list is used in whatever order it has.
	 */
	public Map<String, Object> orderResults(String searchPattern, Map<String, Map<String, Object>> oldResult)
	{
		Map<String, Object> result = new LinkedHashMap<>();

		List<Map<String, Object>> sortedList = new ArrayList<>(oldResult.values());

		try
		{
			ResultComparator comp = new ResultComparator(searchPattern);
			sortedList.sort(comp);
		}
		catch (Exception e)
		{
			Logger.error(e);
		}

		for (Map<String, Object> map : sortedList)
		{
			if (map.get("name") != null)
			{
				result.put((String) map.get("name"), map);
			}
			else if (map.get("username") != null)
			{
				result.put((String) map.get("username"), map);

			}
			else if (map.get("secsignid") != null)
			{
				result.put((String) map.get("secsignid"), map);
			}
			else
			{
				// When none of the other three keys is set, the entry is stored under its e-mail
				// value, which may be null; LinkedHashMap accepts one null key.
				result.put((String) map.get("emailaddress"), map);
			}
		}
		return result;
	}

	/**
	 * Starts from the profile's own result map and overrides cn, username, emailaddress, type and
	 * typeid. The third argument becomes cn, the display name; callers pass a full name, the LDAP
	 * cn or null. The ldap flag chooses between extuser with the LDAP remote user type id and user
	 * with the plain user type id.
	 */
	public Map<String, Object> buildUserResultMap(boolean ldap, String username, String firstName, IdProfile idProfile)
	{
		Map<String, Object> userMap = IdProfileUpdater.toResultMap(idProfile);
		userMap.put("cn", firstName);
		userMap.put("username", username);
		userMap.put("emailaddress", idProfile.getEmailAddress());
		if (ldap)
		{
			userMap.put("type", "extuser");
			userMap.put("typeid", SignerType.LDAP_REMOTE_USER.getTypeId());
		}
		else
		{
			userMap.put("type", "user");
			userMap.put("typeid", SignerType.USER.getTypeId());
		}
		return userMap;
	}

	/**
	 * Creates the result map for an address book entry.
	 * @param c The address book entry.
	 */
	@NotNull
	private static Map<String, Object> contactToMap(@NotNull ContactResult c)
	{
		// Keys are added only for non-null contact values, so absent fields are missing from the
		// map rather than mapped to null.
		Map<String, Object> retValMap = new HashMap<>();

		StringBuilder strValName = new StringBuilder();

		if (c.getSecSignId() != null)
		{
			retValMap.put("secsignid", c.getSecSignId());
		}

		if (c.getEmailAddress() != null)
		{
			retValMap.put("emailaddress", c.getEmailAddress());
		}

		if (c.getTitle() != null)
		{
			retValMap.put("title", c.getTitle());

		}
		if (c.getFirstName() != null)
		{
			strValName.append(c.getFirstName());

			retValMap.put("firstname", c.getFirstName());
		}
		if (c.getLastName() != null)
		{

			// A space is inserted only when a first name is already present, so a contact with
			// only a last name gets no leading space.
			if (strValName.length() > 0)
			{
				strValName.append(" ");
			}
			strValName.append(c.getLastName());

			retValMap.put("lastname", c.getLastName());
		}
		if (c.getDepartment() != null)
		{

			retValMap.put("department", c.getDepartment());
		}
		if (c.getOrganization() != null)
		{
			// The organization is stored under two keys, companyName and company.
			retValMap.put("companyName", c.getOrganization());
			retValMap.put("company", c.getOrganization());
		}

		if (strValName.length() > 0)
		{
			// Stored as a StringBuilder, not a String. For example, first name "Anna" and
			// last name "Meyer" give "Anna Meyer". Readers must not cast "cn" to String.
			retValMap.put("cn", strValName);
		}

		if (c.getMobileNumber() != null)
		{
			retValMap.put("mobilephonenr", c.getMobileNumber());
		}

		retValMap.put("validident", c.getHidden());
		retValMap.put("contactrequeststatus", c.getOwnerGroupId());

		retValMap.put("type", "user");
		// Address book hits always get the plain user type, like database users.
		retValMap.put("typeid", SignerType.USER.getTypeId());

		// The full address book record is nested under origin as a map of its own.
		retValMap.put("origin", TransferObject.toMap(new AddressBookTO(c)));

		return retValMap;
	}

	/**
	 * Creates the result map for a local user group.
	 * @param group The UserGroup.
	 */
	private static Map<String, Object> groupToMap(@NotNull UserGroup group)
	{
		// A null group fails at once with a NullPointerException carrying this message.
		Objects.requireNonNull(group, "Cannot generate result map for UserGroup. Given UserGroup must not be null.");
		Map<String, Object> resultMap = new HashMap<>();

		resultMap.put("name", group.getName());
		resultMap.put("groupid", group.getId());
		resultMap.put("type", "group");
		resultMap.put("typeid", SignerType.GROUP.getTypeId());

		return resultMap;
	}

	/**
	 * Creates the result map for an external user group.
	 * @param group The ExtUserGroup.
	 */
	private static Map<String, Object> extGroupToMap(@NotNull ExtUserGroup group)
	{
		Objects.requireNonNull(group, "Cannot generate result map for ExtUserGroup. Given ExtUserGroup must not be null.");
		Map<String, Object> resultMap = new HashMap<>();

		resultMap.put("name", group.getName());
		resultMap.put("groupid", group.getGroupId());
		resultMap.put("type", "extgroup");
		resultMap.put("typeid", SignerType.LDAP_REMOTE_USER_GROUP.getTypeId());

		return resultMap;
	}

	/**
	 * Creates the result map for a group of an external directory service.
	 * @param group The directory service group.
	 */
	private static Map<String, Object> directoryGroupToMap(@NotNull ExternalGroup group)
	{
		Objects.requireNonNull(group, "Cannot generate result map for DirectoryServiceGroup. Given DirectoryServiceGroup must not be null.");
		Map<String, Object> resultMap = new HashMap<>();

		resultMap.put("name", group.getName());
		// Directory groups use the external id as groupid and share the extgroup type and type id
		// with database external groups.
		resultMap.put("groupid", group.getExternalId());
		resultMap.put("type", "extgroup");
		resultMap.put("typeid", SignerType.LDAP_REMOTE_USER_GROUP.getTypeId());

		return resultMap;
	}

	private Map<String, Object> contactDirGroupToMap(SelectableItem group)
	{
		Map<String, Object> resultMap = new HashMap<>();

		// Same name____id string as the key used in searchContactDirectoryGroups, so orderResults
		// re-keys these entries to the same value.
		resultMap.put("name", group.getItemName() + "____" + group.getItemId());
		resultMap.put("nameWithoutSuffix", group.getItemName());
		resultMap.put("type", "contactdirgroup");
		resultMap.put("typeid", SignerType.CONTACT_DIRECTORY_GROUP.getTypeId());
		resultMap.put("contactdirgroupid", group.getItemId());
		// allmustsign comes from the item's selected flag, and isempty is true when the item has
		// no member ids.
		resultMap.put("allmustsign", group.getSelected());
		resultMap.put("isempty", CollectionUtil.isEmpty(group.getItemIds()));

		Map<String, Object> origin = new HashMap<>();
		origin.put("type", "addressbook");
		origin.put("name", group.getSortOrder());

		resultMap.put("origin", origin);

		return resultMap;
	}

	/**
	 * Field names are matched case-insensitively by containsField; e.g. {"secsignid", "Extern"}
	 * runs the user search and the directory prefix search.
	 */
	public Map<String, Object> searchParticipants(String[] searchFields, String searchPattern, String sortOrder, Set<EntityType> scopes) throws ServiceException, SQLException
	{
		Map<String, Map<String, Object>> resultMap = new LinkedHashMap<>();

		// True when sortOrder is empty; in that case the combined map is reordered by match
		// position at the end, otherwise the sources' own order is kept.
		boolean searchPatternIsNullOrEmpty = StringUtils.isEmpty(sortOrder);

		boolean contingentEnabled = contingentService.areContingentsEnabled(getOrgId());

		// With contingents enabled only the user search and the chatbot lookup can run; every
		// group, directory and external user search is skipped.
		if (contingentEnabled)
		{
			Logger.debug("User contingents are enabled. Workflow participant search will only return users of the same user contingent");
		}

		if (containsField(searchFields, "SecSignId"))
		{
			// Each search is merged with putAll in this order, so a later source replaces an
			// earlier entry that has the same key.
			resultMap.putAll(searchUsers(searchPattern, sortOrder, scopes));
		}
		if (!contingentEnabled && containsField(searchFields, "UserGroup"))
		{
			resultMap.putAll(searchAllGroups(searchPattern, sortOrder, scopes));
			resultMap.putAll(searchContactDirectoryGroups(searchPattern, sortOrder, scopes));
		}
		if (!contingentEnabled && containsField(searchFields, "ExternUserGroup"))
		{
			resultMap.putAll(searchExternalGroups(searchPattern, sortOrder));
		}
		if (!contingentEnabled && containsField(searchFields, "Extern"))
		{
			resultMap.putAll(searchLdapUsersByPrefix(searchPattern, sortOrder));
		}
		if (!contingentEnabled && containsField(searchFields, "ExternMailAddress"))
		{
			resultMap.putAll(searchExternalUsers(searchPattern, sortOrder, scopes));
		}

		// Chatbots are added only when requested and when the caller holds the permission named
		// here; each is keyed by chatbot name.
		if (containsField(searchFields, "chatbot") && permissionChecker.hasPermission(
				"welroren.secsignid.rest.ai.v1.Chatbot.getChatbots"))
		{
			List<ChatbotLookupTO> chatbots = chatbotService.lookupChatbots(getOrgId(), getUserId(), searchPattern);

			chatbots.forEach(chatbot -> resultMap.put(chatbot.getName(), TransferObject.toMap(chatbot)));
		}

		// Either way a fresh map is returned; the unordered branch copies resultMap in insertion
		// order.
		return searchPatternIsNullOrEmpty ? orderResults(searchPattern, resultMap) : new LinkedHashMap<>(resultMap);
	}

	private static boolean isSortColumn(String sortOrder)
	{
		// Null or empty sort values are rejected before the regex runs.
		return !StringUtils.isEmpty(sortOrder) && SORT_COLUMN_PATTERN.matcher(sortOrder).matches();
	}

	/**
	 * Returns false for a null array and skips null entries. Matching ignores case, so "usergroup"
	 * finds "UserGroup", but whole strings are compared, so "Extern" does not match
	 * "ExternMailAddress".
	 */
	public static boolean containsField(String[] participantTypes, String field)
	{
		if (participantTypes == null)
		{
			return false;
		}

		for (String s : participantTypes)
		{
			if (s == null)
			{
				continue;
			}
			else if (s.equalsIgnoreCase(field))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Orders result maps so that entries containing the search pattern earlier come first. Entries
	 * of different types are compared on name for groups and on username otherwise. Same-type
	 * users use the first comparable field of SORT_FIELDS and groups use their name. Anything
	 * else, or a missing typeid, counts as equal.
	 */
	private static class ResultComparator implements Comparator<Map<String, Object>>
	{
		private Pattern pattern;
		@NotNull
		private final static Integer BEFORE = -1;
		@NotNull
		private final static Integer AFTER = 1;
		@NotNull
		private final static String[] SORT_FIELDS = {"username", "emailaddress", "lastname", "firstname"};

		public ResultComparator(String searchPattern)
		{
			// Quoting makes the pattern literal, so "a.b" matches only that text and not "axb"; a
			// null pattern throws here, and orderResults logs it.
			this.pattern = Pattern.compile(Pattern.quote(searchPattern), Pattern.CASE_INSENSITIVE);
		}

		@Override
		public int compare(Map<String, Object> map1, Map<String, Object> map2)
		{
			// A typeid that is not an Integer makes this cast throw, which aborts the sort in
			// orderResults.
			Integer type1 = (Integer) map1.get("typeid");
			Integer type2 = (Integer) map2.get("typeid");

			if (type1 != null && type2 != null)
			{
				if (type1.intValue() != type2.intValue())
				{
					String field1 = (type1 == SignerType.GROUP.getTypeId()) ? "name" : "username";
					String field2 = (type2 == SignerType.GROUP.getTypeId()) ? "name" : "username";

					return compareMatchPosition((String) map1.get(field1), (String) map2.get(field2));
				}

				if (type1 == SignerType.USER.getTypeId() || type1 == SignerType.LDAP_REMOTE_USER.getTypeId())
				{
					for (String field : SORT_FIELDS)
					{
						// MapUtil.canCompare decides per field; the first field it accepts settles
						// the order, and if none does, the maps count as equal.
						if (MapUtil.canCompare(map1, map2, field))
						{
							return compareMatchPosition((String) map1.get(field), (String) map2.get(field));
						}
					}
				}
				else if (type1 == SignerType.GROUP.getTypeId())
				{
					return compareMatchPosition((String) map1.get("name"), (String) map2.get("name"));
				}

				return 0;
			}
			else
			{
				return 0;
			}
		}

		/**
		 * Orders values containing the search pattern before others, earlier matches first.
		 */
		@NotNull
		private final Integer compareMatchPosition(String first, String second)
		{
			// Reference check: returns 0 when both are null or are the same object; equal text in
			// distinct strings goes on to the match test.
			if (first == second)
			{
				return 0;
			}
			// Null values sort after any non-null value.
			if (first == null && second != null)
			{
				return AFTER;
			}
			if (first != null && second == null)
			{
				return BEFORE;
			}

			Matcher matcherA = this.pattern.matcher(first);
			Matcher matcherB = this.pattern.matcher(second);

			boolean matchInA = matcherA.find();
			boolean matchInB = matcherB.find();

			// When both contain the pattern, the earlier match wins; e.g. with pattern "an",
			// "Anna" (position 0) comes before "Johann" (position 4). Equal positions count as
			// equal.
			if (matchInA && matchInB)
			{
				int matchPositionA;
				int matchPositionB;

				try
				{
					matchPositionA = matcherA.start();
					matchPositionB = matcherB.start();
				}
				catch (Exception e)
				{
					Logger.error(e);

					return 0;
				}

				return (matchPositionA == matchPositionB) ? 0 : ((matchPositionA < matchPositionB) ? BEFORE : AFTER);
			}
			else
			{
				// If only one value contains the pattern it comes first; if neither does, they
				// count as equal whatever their text.
				return (matchInA == matchInB) ? 0 : (matchInA ? BEFORE : AFTER);
			}
		}
	}
}

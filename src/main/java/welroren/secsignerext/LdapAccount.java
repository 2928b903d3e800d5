package welroren.secsignerext;

import java.net.URI;
import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.ExtLdapDir;
import welroren.user.bo.ActiveDirectoryUserProfile;
import welroren.user.bo.IdProfile;

/**
 * A user directory (LDAP or Active Directory) of an org, reached through JNDI. Its host is an LDAP
 * URL with the base DN of the users ({@code ldap://host:389/dc=example,dc=com}). Users are found by
 * {@code uid}, {@code sAMAccountName} or {@code userPrincipalName} and proven by a bind with their
 * DN.
 */
public class LdapAccount {

	private static final String USER_FILTER = "(|(uid={0})(sAMAccountName={0})(userPrincipalName={0}))";
	/** The directory attributes read into a profile, each with the profile field it fills. */
	private static final String[] PROFILE_ATTRIBUTES = { "mail", "givenName", "sn", "displayName", "uid", "sAMAccountName", "title",
			"mobile", "company", "department", "c", "st", "l", "postalCode", "streetAddress", "userPrincipalName" };
	private static final List<BiConsumer<IdProfile, String>> PROFILE_SETTERS = List.of(IdProfile::setEmailAddress, IdProfile::setFirstName,
			IdProfile::setLastName, IdProfile::setDisplayString, IdProfile::setUserName, IdProfile::setUserName, IdProfile::setTitle,
			IdProfile::setMobilPhoneNr, IdProfile::setCompanyName, IdProfile::setDepartment, IdProfile::setCountry, IdProfile::setState,
			IdProfile::setCity, IdProfile::setZipCode, IdProfile::setAddress1, IdProfile::setUserPrincipalName);

	/** The users, groups and organisational units counted as such by the import. */
	private static final String USERS = "(&(objectClass=person)(!(objectClass=computer)))";
	private static final String ACTIVE_USERS = "(&(objectClass=person)(!(objectClass=computer))(!(userAccountControl:1.2.840.113556.1.4.803:=2)))";
	private static final String GROUPS = "(|(objectClass=group)(objectClass=groupOfNames)(objectClass=groupOfUniqueNames))";
	private static final String OUS = "(objectClass=organizationalUnit)";

	@NotNull
	private final ExtLdapDir settings;
	/** The account that searches bind with, or null for anonymous searches. */
	@Nullable
	private final String bindDn;
	@Nullable
	private final String bindPassword;
	/** Where users and groups are searched, relative to the host URL ("" for its base DN). */
	@NotNull
	private final String userBaseDn;
	@NotNull
	private final String groupBaseDn;

	public LdapAccount(@NotNull ExtLdapDir settings) {
		this.settings = settings;
		this.bindDn = null;
		this.bindPassword = null;
		this.userBaseDn = "";
		this.groupBaseDn = "";
	}

	/**
	 * A directory given with its URLs (space-separated) and an account to bind with, as for an
	 * import; users and groups are read below their base DNs. The directory of the org stored with
	 * these URLs, if any, gives its name and id.
	 *
	 * @param loginTemplate the account name attribute's pattern, e.g. {@code uid={0}}, or null
	 */
	public LdapAccount(@NotNull Long orgId, @NotNull String urls, @Nullable String bindDn, @Nullable String bindPassword, @Nullable String userBaseDn,
			@Nullable String groupBaseDn, @Nullable String loginTemplate, @Nullable ExtLdapDir known) {
		if (known != null) {
			this.settings = known;
		} else {
			this.settings = new ExtLdapDir();
			this.settings.setOrgId(orgId);
			this.settings.setHost(urls);
			this.settings.setIdentifier(urls);
			this.settings.setUserSearchBases(userBaseDn);
			this.settings.setUsernameAttribute(loginTemplate == null ? null : loginTemplate.replaceAll("=.*", ""));
		}
		this.bindDn = StringUtils.isBlank(bindDn) ? null : bindDn;
		this.bindPassword = bindPassword;
		this.userBaseDn = userBaseDn == null ? "" : userBaseDn;
		this.groupBaseDn = groupBaseDn == null ? this.userBaseDn : groupBaseDn;
	}

	public Long getId() {
		return settings.getId();
	}

	public String getName() {
		return settings.getIdentifier();
	}

	@NotNull
	public ExtLdapDir getSettings() {
		return settings;
	}

	/** The groups a user must be a member of to log in; none are configured for a directory. */
	@NotNull
	public String[] getLoginGroups() {
		return new String[0];
	}

	private DirContext open(@Nullable String dn, @Nullable String password) throws NamingException {
		if (dn == null && bindDn != null) {
			dn = bindDn;
			password = bindPassword;
		}
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, settings.getHost());
		if (dn != null) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, dn);
			env.put(Context.SECURITY_CREDENTIALS, password);
		}
		return new InitialDirContext(env);
	}

	@Nullable
	private SearchResult findUser(@NotNull String userName) throws ServiceException {
		return search(USER_FILTER, userName);
	}

	@Nullable
	private SearchResult search(@NotNull String filter, @NotNull String value) throws ServiceException {
		try {
			DirContext ctx = open(null, null);
			try {
				SearchControls controls = new SearchControls();
				controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				NamingEnumeration<SearchResult> found = ctx.search(userBaseDn, filter, new Object[] { value }, controls);
				try {
					return found.hasMore() ? found.next() : null;
				} finally {
					found.close();
				}
			} finally {
				ctx.close();
			}
		} catch (NamingException e) {
			throw new ServiceException("The directory '" + getName() + "' could not be searched: " + e.getMessage(), e);
		}
	}

	/** Whether the directory knows the user. */
	public boolean containsUser(@NotNull String userName) throws ServiceException {
		return findUser(userName) != null;
	}

	/** The account name under which the directory keeps the user. */
	@NotNull
	public String resolveUserName(@NotNull String userName) throws ServiceException, ParseException {
		SearchResult user = findUser(userName);
		if (user == null) {
			throw new ParseException("No user '" + userName + "' in the directory '" + getName() + "'.", 0);
		}
		for (String name : new String[] { "uid", "sAMAccountName" }) {
			Attribute attribute = user.getAttributes().get(name);
			try {
				if (attribute != null && attribute.get() != null) {
					return attribute.get().toString();
				}
			} catch (NamingException e) {
				throw new ServiceException("The user '" + userName + "' could not be read: " + e.getMessage(), e);
			}
		}
		return userName;
	}

	/**
	 * Proves the user's password by binding with it.
	 *
	 * @return the password, for further requests in the user's name
	 */
	@NotNull
	public String authenticate(@NotNull String userName, @NotNull String password) throws ServiceException {
		SearchResult user = findUser(userName);
		if (user == null || password.isEmpty()) {
			throw new ServiceException("Unknown user or empty password for the directory '" + getName() + "'.");
		}
		try {
			open(user.getNameInNamespace(), password).close();
			return password;
		} catch (NamingException e) {
			throw new ServiceException("The password of '" + userName + "' was refused by the directory '" + getName() + "'.", e);
		}
	}

	/** The id under which the directory's use cases are kept (ExtLdapUseCase rows). */
	public Long getUsage() {
		return settings.getId();
	}

	/** The groups a user must be a member of for his profile to be read; none are configured for a directory. */
	@NotNull
	public String[] getRequiredGroups() {
		return new String[0];
	}

	/** The host of the directory's LDAP URL. */
	public String getHost() {
		return URI.create(settings.getHost().trim().split("\\s+")[0]).getHost();
	}

	/** The port of the directory's LDAP URL (389 when it names none). */
	public int getPort() {
		int port = URI.create(settings.getHost().trim().split("\\s+")[0]).getPort();
		return port < 0 ? 389 : port;
	}

	/**
	 * @return the profile fields that the directory fills and that are empty in the profile read
	 *         from it: an update writes them as null
	 */
	@NotNull
	public static String[] mergeProfile(@NotNull IdProfile profile, @Nullable Long orgId) {
		List<String> empty = new ArrayList<>();
		for (String field : new String[] { "emailAddress", "firstName", "lastName", "displayString", "userName", "title", "mobilPhoneNr",
				"companyName", "department", "country", "state", "city", "zipCode", "address1", "userPrincipalName" }) {
			if (AbstractDao.readAttribute(profile, field) == null) {
				empty.add(field);
			}
		}
		return empty.toArray(new String[0]);
	}

	/** The attribute that holds a user's e-mail address. */
	@NotNull
	public String getLookupAttribute() {
		return "mail";
	}

	/** Each search opens and closes its own context, so a connector holds nothing to release. */
	public void release() {
	}

	/** The profile of the user with the account name, or null if the directory doesn't know him. */
	@Nullable
	public ActiveDirectoryUserProfile findProfile(@NotNull String userName, @Nullable Connection con) throws ServiceException {
		return toProfile(findUser(userName));
	}

	/** The profile of the first user whose attribute has the value, or null. */
	@Nullable
	public ActiveDirectoryUserProfile findProfileByAttribute(@NotNull String attribute, @NotNull String value, @Nullable Connection con) throws ServiceException {
		return toProfile(search("(" + attribute + "={0})", value));
	}

	@Nullable
	private ActiveDirectoryUserProfile toProfile(@Nullable SearchResult user) throws ServiceException {
		if (user == null) {
			return null;
		}
		IdProfile profile = new IdProfile();
		try {
			for (int i = 0; i < PROFILE_ATTRIBUTES.length; i++) {
				Attribute attribute = user.getAttributes().get(PROFILE_ATTRIBUTES[i]);
				if (attribute != null && attribute.get() != null) {
					PROFILE_SETTERS.get(i).accept(profile, attribute.get().toString());
				}
			}
		} catch (NamingException e) {
			throw new ServiceException("The profile of '" + user.getNameInNamespace() + "' could not be read: " + e.getMessage(), e);
		}
		profile.setExtLdapDirId(getId());
		ActiveDirectoryUserProfile result = new ActiveDirectoryUserProfile();
		result.setIdProfile(profile);
		return result;
	}

	/** The users whose account name, first or last name or e-mail address starts with the text (see {@link #searchUsersInBase}). */
	@NotNull
	public List<LdapEntry> searchUsers(@NotNull String text, boolean contained, boolean exact) throws ServiceException {
		return searchUsersInBase(text, "", contained, exact);
	}

	/**
	 * The users whose account name, first or last name or e-mail address starts with the text.
	 *
	 * @param base      the DN searched in, relative to the base DN of the host URL ("" for that base)
	 * @param contained whether the text may stand anywhere in a value
	 * @param exact     whether a value must equal the text
	 */
	@NotNull
	public List<LdapEntry> searchUsersInBase(@NotNull String text, @NotNull String base, boolean contained, boolean exact) throws ServiceException {
		String value = exact ? "{0}" : contained ? "*{0}*" : "{0}*";
		String filter = "(|(uid=V)(sAMAccountName=V)(givenName=V)(sn=V)(mail=V))".replace("V", value);
		List<LdapEntry> entries = new ArrayList<>();
		try {
			DirContext ctx = open(null, null);
			try {
				SearchControls controls = new SearchControls();
				controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				NamingEnumeration<SearchResult> found = ctx.search(base, filter, new Object[] { text }, controls);
				while (found.hasMore()) {
					SearchResult user = found.next();
					Map<String, Object> attributes = new HashMap<>();
					NamingEnumeration<? extends Attribute> all = user.getAttributes().getAll();
					while (all.hasMore()) {
						Attribute attribute = all.next();
						attributes.put(attribute.getID(), Collections.list(attribute.getAll()));
					}
					entries.add(new LdapEntry(toProfile(user).getIdProfile(), attributes));
				}
			} finally {
				ctx.close();
			}
		} catch (NamingException e) {
			throw new ServiceException("The directory '" + getName() + "' could not be searched for users: " + e.getMessage(), e);
		}
		return entries;
	}

	/** @return the first of the attribute's values as text, or null if it has none */
	@Nullable
	public static String getFirstValue(@Nullable List<Object> values, @NotNull String attribute) {
		return values == null || values.isEmpty() || values.get(0) == null ? null : values.get(0).toString();
	}

	/** Whether the user's Active Directory account is disabled (flag 2 of {@code userAccountControl}); an unknown user is not. */
	public boolean isDisabled(@NotNull String userName) throws ServiceException {
		SearchResult user = findUser(userName);
		Attribute control = user == null ? null : user.getAttributes().get("userAccountControl");
		try {
			return control != null && control.get() != null && (Long.parseLong(control.get().toString()) & 2) != 0;
		} catch (NamingException e) {
			throw new ServiceException("The account of '" + userName + "' could not be read: " + e.getMessage(), e);
		}
	}

	/** Whether the user is a member of one of the groups (by {@code memberOf}). */
	public boolean isMemberOfGroups(@NotNull String userName, @NotNull String password, @NotNull String[] groups) throws ServiceException {
		SearchResult user = findUser(userName);
		Attribute memberOf = user == null ? null : user.getAttributes().get("memberOf");
		for (String group : groups) {
			if (memberOf != null && memberOf.contains(group)) {
				return true;
			}
		}
		return false;
	}

	/** The attribute names that the users of the directory have, sorted; {@code subtree}: whether users below the base's children count. */
	@NotNull
	public List<String> listFieldNames(boolean subtree) throws ServiceException {
		java.util.TreeSet<String> names = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		for (SearchResult user : searchAll(userBaseDn, USERS, subtree)) {
			try {
				NamingEnumeration<String> ids = user.getAttributes().getIDs();
				while (ids.hasMore()) {
					names.add(ids.next());
				}
			} catch (NamingException e) {
				throw new ServiceException("The attributes of '" + user.getNameInNamespace() + "' could not be read: " + e.getMessage(), e);
			}
		}
		return new ArrayList<>(names);
	}

	/** The number of users, or of those whose Active Directory account is not disabled. */
	public long countUsers(boolean subtree, boolean activeOnly) throws ServiceException {
		return searchAll(userBaseDn, activeOnly ? ACTIVE_USERS : USERS, subtree).size();
	}

	/** The names (cn) of the groups, sorted. */
	@NotNull
	public List<String> getGroupNames(boolean subtree) throws ServiceException {
		List<String> names = new ArrayList<>();
		for (SearchResult group : searchAll(groupBaseDn, GROUPS, subtree)) {
			String name = firstValue(group, "cn");
			if (name != null) {
				names.add(name);
			}
		}
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		return names;
	}

	/** The DNs of the organisational units below the users' base DN, relative to the host URL. */
	@NotNull
	public List<String> getOuNames() throws ServiceException {
		List<String> names = new ArrayList<>();
		for (SearchResult ou : searchAll(userBaseDn, OUS, true)) {
			names.add(ou.isRelative() && !userBaseDn.isEmpty() ? (ou.getName().isEmpty() ? userBaseDn : ou.getName() + "," + userBaseDn) : ou.getName());
		}
		return names;
	}

	/** The users below the organisational unit (a DN relative to the host URL), each as its attributes' raw values. */
	@NotNull
	public List<Map<String, List<byte[]>>> getUsersInOu(@NotNull String ouDn) throws ServiceException {
		List<Map<String, List<byte[]>>> users = new ArrayList<>();
		for (SearchResult user : searchAll(ouDn, USERS, true)) {
			users.add(toRecord(user));
		}
		return users;
	}

	/** The users that are members (member or uniqueMember) of the group with the name (cn), each as its attributes' raw values. */
	@NotNull
	public List<Map<String, List<byte[]>>> getUsersInGroup(@NotNull String groupName) throws ServiceException {
		java.util.Set<String> members = new java.util.HashSet<>();
		for (SearchResult group : searchAll(groupBaseDn, "(&" + GROUPS + "(cn=" + escapeFilterValue(groupName) + "))", true)) {
			for (String attribute : new String[] { "member", "uniqueMember" }) {
				Attribute values = group.getAttributes().get(attribute);
				try {
					for (Object value : values == null ? List.of() : Collections.list(values.getAll())) {
						members.add(value.toString().toLowerCase());
					}
				} catch (NamingException e) {
					throw new ServiceException("The members of the group '" + groupName + "' could not be read: " + e.getMessage(), e);
				}
			}
		}
		List<Map<String, List<byte[]>>> users = new ArrayList<>();
		for (SearchResult user : searchAll(userBaseDn, USERS, true)) {
			if (members.contains(user.getNameInNamespace().toLowerCase())) {
				users.add(toRecord(user));
			}
		}
		return users;
	}

	/** All users of the directory, each as its attributes' raw values. */
	@NotNull
	public List<Map<String, List<byte[]>>> getAllUsers() throws ServiceException {
		return getUsersInOu(userBaseDn);
	}

	@NotNull
	private List<SearchResult> searchAll(@NotNull String base, @NotNull String filter, boolean subtree) throws ServiceException {
		try {
			DirContext ctx = open(null, null);
			try {
				SearchControls controls = new SearchControls();
				controls.setSearchScope(subtree ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE);
				return Collections.list(ctx.search(base, filter, controls));
			} finally {
				ctx.close();
			}
		} catch (NamingException e) {
			throw new ServiceException("The directory '" + getName() + "' could not be searched: " + e.getMessage(), e);
		}
	}

	@NotNull
	private static Map<String, List<byte[]>> toRecord(@NotNull SearchResult entry) throws ServiceException {
		Map<String, List<byte[]>> record = new HashMap<>();
		try {
			NamingEnumeration<? extends Attribute> all = entry.getAttributes().getAll();
			while (all.hasMore()) {
				Attribute attribute = all.next();
				List<byte[]> values = new ArrayList<>();
				for (Object value : Collections.list(attribute.getAll())) {
					values.add(value instanceof byte[] ? (byte[]) value : String.valueOf(value).getBytes(java.nio.charset.StandardCharsets.UTF_8));
				}
				record.put(attribute.getID(), values);
			}
		} catch (NamingException e) {
			throw new ServiceException("The entry '" + entry.getNameInNamespace() + "' could not be read: " + e.getMessage(), e);
		}
		return record;
	}

	@Nullable
	private static String firstValue(@NotNull SearchResult entry, @NotNull String attribute) throws ServiceException {
		Attribute values = entry.getAttributes().get(attribute);
		try {
			return values == null || values.get() == null ? null : values.get().toString();
		} catch (NamingException e) {
			throw new ServiceException("The attribute " + attribute + " of '" + entry.getNameInNamespace() + "' could not be read: " + e.getMessage(), e);
		}
	}

	/** The value with the characters special in LDAP filters escaped (RFC 4515). */
	@NotNull
	private static String escapeFilterValue(@NotNull String value) {
		return value.replace("\\", "\\5c").replace("*", "\\2a").replace("(", "\\28").replace(")", "\\29").replace("\0", "\\00");
	}

	/**
	 * The user whose attribute has the value, with the values of the attribute asked for (each
	 * attribute a list of its values), or null if there is none.
	 */
	@Nullable
	public LdapEntry search(@NotNull String attribute, @NotNull String value, @NotNull String returnAttribute) throws ServiceException {
		SearchResult user = search("(" + attribute + "={0})", value);
		if (user == null) {
			return null;
		}
		Map<String, Object> attributes = new HashMap<>();
		try {
			Attribute found = user.getAttributes().get(returnAttribute);
			if (found != null) {
				attributes.put(returnAttribute, Collections.list(found.getAll()));
			}
		} catch (NamingException e) {
			throw new ServiceException("The attribute '" + returnAttribute + "' of '" + value + "' could not be read: " + e.getMessage(), e);
		}
		ActiveDirectoryUserProfile profile = toProfile(user);
		return new LdapEntry(profile == null ? new IdProfile() : profile.getIdProfile(), attributes);
	}

	/** The first value of the attribute of the user with the account name, or null. */
	@Nullable
	public String lookupValue(@NotNull String attribute, @NotNull String userName) throws ServiceException {
		SearchResult user = findUser(userName);
		try {
			Attribute found = user == null ? null : user.getAttributes().get(attribute);
			return found == null || found.get() == null ? null : found.get().toString();
		} catch (NamingException e) {
			throw new ServiceException("The attribute '" + attribute + "' of '" + userName + "' could not be read: " + e.getMessage(), e);
		}
	}

	/** @return the one value of an attribute, the JSON array of several, or null for none */
	@Nullable
	public static String joinValues(@Nullable List<?> values, @NotNull String attribute) {
		if (values == null || values.isEmpty()) {
			Logger.debug("The LDAP attribute '" + attribute + "' has no value.");
			return null;
		}
		return values.size() == 1 ? String.valueOf(values.get(0)) : JsonUtil.toJson(values);
	}
}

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

	@NotNull
	private final ExtLdapDir settings;

	public LdapAccount(@NotNull ExtLdapDir settings) {
		this.settings = settings;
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
				NamingEnumeration<SearchResult> found = ctx.search("", filter, new Object[] { value }, controls);
				return found.hasMore() ? found.next() : null;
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
		return URI.create(settings.getHost()).getHost();
	}

	/** The port of the directory's LDAP URL (389 when it names none). */
	public int getPort() {
		int port = URI.create(settings.getHost()).getPort();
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
}

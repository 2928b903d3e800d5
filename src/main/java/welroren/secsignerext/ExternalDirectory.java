package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The external directories of an org, chosen by type and use case, and the directory services
 * registered for them. Group lookups ask every registered service and join the answers.
 */
public class ExternalDirectory {

	@Nullable
	private final Object organization;
	@Nullable
	private final EmailNotificationListener settings;
	@NotNull
	private final Long orgId;
	/** The chosen directory types, each with its use case (null: every use). */
	private final Map<DirectoryType, Integer> directories = new LinkedHashMap<>();
	private final Map<String, List<DirectoryServiceApi>> services = new LinkedHashMap<>();

	private ExternalDirectory(@Nullable Object organization, @Nullable EmailNotificationListener settings, @NotNull Long orgId) {
		this.organization = organization;
		this.settings = settings;
		this.orgId = orgId;
	}

	/** The directories of the org, for the caches of the server config and with the mail listener of the request. */
	@NotNull
	public static ExternalDirectory create(@Nullable Object organization, @Nullable EmailNotificationListener settings, @NotNull Long orgId) {
		return new ExternalDirectory(organization, settings, orgId);
	}

	@NotNull
	public static ExternalDirectory forOrg(@NotNull Long orgId) {
		return create(null, null, orgId);
	}

	/** The directories of the session's org. */
	@NotNull
	public static ExternalDirectory forUser(@NotNull BaseSession session) {
		return forOrg(session.getOrgId());
	}

	/** Chooses the directories of the type that serve the use case. */
	@NotNull
	public ExternalDirectory withDirectory(@NotNull DirectoryType type, int useCase) {
		directories.put(type, useCase);
		return this;
	}

	/** Chooses every directory of the type. */
	@NotNull
	public ExternalDirectory withDirectoryType(@NotNull DirectoryType type) {
		directories.put(type, null);
		return this;
	}

	@Nullable
	public Object getOrganization() {
		return organization;
	}

	@Nullable
	public EmailNotificationListener getSettings() {
		return settings;
	}

	/**
	 * The chosen LDAP directory with the id.
	 *
	 * @return the directory, or null if the org has none with the id or LDAP is not chosen
	 */
	@Nullable
	public LdapAccount getById(@NotNull Long directoryId) throws ServiceException {
		if (!directories.containsKey(DirectoryType.LDAP)) {
			return null;
		}
		RequestContext context = RequestContext.getCurrent();
		Connection con = null;
		try {
			con = context.openConnection();
			return DaoFactory.getDao(ExtLdapDirSqlDao.class).getConnector(directoryId, orgId, false, con);
		} catch (SQLException e) {
			throw new ServiceException("The LDAP directory " + directoryId + " could not be loaded: " + e.getMessage(), e);
		} finally {
			context.closeConnection(con);
		}
	}

	public void addService(@NotNull DirectoryServiceApi service, @NotNull String name) {
		services.computeIfAbsent(name, n -> new ArrayList<>()).add(service);
	}

	@NotNull
	public List<DirectoryServiceApi> getServicesByName(@NotNull String name) {
		return services.getOrDefault(name, List.of());
	}

	@Nullable
	public DirectoryServiceApi getServiceByName(@NotNull String name) {
		List<DirectoryServiceApi> named = getServicesByName(name);
		return named.isEmpty() ? null : named.get(0);
	}

	/**
	 * The service registered under the longest name that ends the DN (a service of an LDAP
	 * directory is registered under its base DN), or null.
	 */
	@Nullable
	public DirectoryServiceApi getServiceByDn(@NotNull String dn) {
		String lowerDn = dn.toLowerCase();
		String best = null;
		for (String name : services.keySet()) {
			if (lowerDn.endsWith(name.toLowerCase()) && (best == null || name.length() > best.length())) {
				best = name;
			}
		}
		return best == null ? null : getServiceByName(best);
	}

	@NotNull
	private List<DirectoryServiceApi> getServices() {
		List<DirectoryServiceApi> all = new ArrayList<>();
		services.values().forEach(all::addAll);
		return all;
	}

	/** The groups of the user with the account name (and DN, if known) in every directory. */
	@NotNull
	public List<ExternalGroup> getUserGroups(@NotNull String userName, @Nullable String userDn, @Nullable Connection connection, boolean strict)
			throws ServiceException {
		List<ExternalGroup> groups = new ArrayList<>();
		for (DirectoryServiceApi service : getServices()) {
			groups.addAll(service.getUserGroups(userName, userDn, connection, strict));
		}
		return groups;
	}

	/** The groups of the user with the id in every directory. */
	@NotNull
	public List<ExternalGroup> getUserGroupsByUserId(@NotNull Long userId, @Nullable Connection connection, boolean strict) throws ServiceException {
		List<ExternalGroup> groups = new ArrayList<>();
		for (DirectoryServiceApi service : getServices()) {
			groups.addAll(service.getUserGroupsByUserId(userId, connection, strict));
		}
		return groups;
	}

	/** The ids of the generic user groups that the user's directory groups are mapped to, each once. */
	@NotNull
	public List<Long> getUserGroupIds(@NotNull Long userId, @Nullable Connection connection, boolean strict) throws ServiceException {
		Set<Long> ids = new LinkedHashSet<>();
		for (DirectoryServiceApi service : getServices()) {
			ids.addAll(service.getUserGroupIds(userId, connection, strict));
		}
		return new ArrayList<>(ids);
	}

	/** The groups with the name in every directory. */
	@NotNull
	public List<ExternalGroup> getAllGroupsWithName(@NotNull String name, @Nullable Connection connection, boolean strict) throws ServiceException {
		List<ExternalGroup> groups = new ArrayList<>();
		for (DirectoryServiceApi service : getServices()) {
			groups.addAll(service.getAllGroupsWithName(name, connection, strict));
		}
		return groups;
	}

	/** The groups whose names start with the prefix in every directory. */
	@NotNull
	public List<ExternalGroup> getAllGroupsWithNamePrefix(@NotNull String prefix, @Nullable Connection connection, boolean strict)
			throws ServiceException {
		List<ExternalGroup> groups = new ArrayList<>();
		for (DirectoryServiceApi service : getServices()) {
			groups.addAll(service.getAllGroupsWithNamePrefix(prefix, connection, strict));
		}
		return groups;
	}

	/** Every group of every directory. */
	@NotNull
	public Set<ExternalGroup> getAllGroups(@Nullable Connection connection, boolean strict) throws ServiceException {
		return new LinkedHashSet<>(getAllGroupsWithNamePrefix("", connection, strict));
	}

	/** The groups of each name, by name. */
	@NotNull
	public Map<String, Set<ExternalGroup>> findGroups(@NotNull List<String> names) throws ServiceException {
		Map<String, Set<ExternalGroup>> found = new LinkedHashMap<>();
		for (String name : names) {
			found.put(name, new LinkedHashSet<>(getAllGroupsWithName(name, null, false)));
		}
		return found;
	}
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.pintan.bo.Pin;

/**
 * A permission group: the user group it is stored under and the endpoint names
 * ({@code welroren.secsignid.rest.<area>.<Resource>.<method>}) its members may call. The groups are
 * registered as the definitions of {@link UserRole2}.
 */
public abstract class ApiBindingBase {

	@NotNull
	private final DefaultUserGroupName userGroup;
	/** Text ids of the group's display name and description. */
	@Nullable
	private final String nameTextId, descriptionTextId;
	@NotNull
	private final Set<String> endpoints;
	/** Further settings of the group, such as "APIPackageKey". */
	@NotNull
	protected final Map<String, String> properties = new HashMap<>();

	protected ApiBindingBase(@NotNull DefaultUserGroupName userGroup, @Nullable String nameTextId, @Nullable String descriptionTextId, String... endpoints) {
		this.userGroup = userGroup;
		this.nameTextId = nameTextId;
		this.descriptionTextId = descriptionTextId;
		this.endpoints = Collections.unmodifiableSet(new LinkedHashSet<>(List.of(endpoints)));
	}

	/** @return every registered permission group. */
	@NotNull
	public static List<ApiBindingBase> getAll() {
		List<ApiBindingBase> all = new ArrayList<>();
		for (UserRole2 role : UserRole2.values()) {
			all.add(role.getDefinition());
		}
		return all;
	}

	/** @return the names of the permission groups that the org has as user groups */
	@NotNull
	public static List<String> getDefaultGroups(@NotNull Long orgId, @NotNull Connection con) throws SQLException {
		Set<String> orgGroups = new java.util.HashSet<>();
		for (welroren.user.bo.UserGroup group : new UserGroupDao(RequestContext.getCurrent(), null).listByOrgId(con, orgId)) {
			orgGroups.add(group.getName());
		}
		List<String> names = new ArrayList<>();
		for (ApiBindingBase binding : getAll()) {
			if (orgGroups.contains(binding.getName()) && !names.contains(binding.getName())) {
				names.add(binding.getName());
			}
		}
		return names;
	}

	/** @return the name of the user group this permission group is stored under. */
	@NotNull
	public String getName() {
		return userGroup.getGroupName();
	}

	/** @return the endpoint names members of this group may call. */
	@NotNull
	public Set<String> getEndpoints() {
		return endpoints;
	}

	/** @return whether members of this group may call the given endpoint. */
	public boolean allows(@NotNull String endpoint) {
		return endpoints.contains(endpoint);
	}

	/**
	 * @return whether the group is available for the given request: the licence allows at least one
	 *         of its endpoints (data processes of {@link LicenceInfo}), without a licence none; a
	 *         group without endpoints needs none
	 */
	protected boolean isEnabled(RequestContext requestContext) {
		if (endpoints.isEmpty()) {
			return true;
		}
		LicenceContainer licence = requestContext.getLicence();
		if (licence == null || licence.getLicenceInfo() == null) {
			return false;
		}
		for (String endpoint : endpoints) {
			if (licence.isDataProcessAllowed(endpoint, false, false)) {
				return true;
			}
		}
		return false;
	}

	/** @return the PIN accounts the group grants for the given request; none here. */
	protected List<Pin> getPins(RequestContext requestContext) {
		return Collections.emptyList();
	}

	/** @return the authentication method types the group's members log in with; none here. */
	protected List<Long> getAuthMethodTypes() {
		return Collections.emptyList();
	}
}

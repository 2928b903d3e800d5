/*
 * At class load, scans every binding from ApiBindingBase.getAll() and keeps those that carry an
 * ApiBinding annotation and have a package key. The key comes from the annotation, or else from
 * the "APIPackageKey" property. Kept bindings are indexed in two immutable maps: one by lowercased
 * package key and one by binding name. Key lookups are trimmed and case-insensitive. Group lookups
 * match the given names against binding names exactly, in the caller's order.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ApiBindingRegistry {

	public static final class ResolvedApiBinding {
		private final String packageKey;
		private final String bindingName;
		private final List<String> userGroups;

		private ResolvedApiBinding(@NotNull String packageKey, @NotNull String bindingName, @NotNull List<String> userGroups) {
			this.packageKey = packageKey;
			this.bindingName = bindingName;
			// Copied and wrapped, so later changes to the caller's list do not reach this object.
			this.userGroups = Collections.unmodifiableList(new ArrayList<>(userGroups));
		}

		@NotNull
		public String getPackageKey() {
			return packageKey;
		}
		
		@Nullable
		public String getFirstUserGroup() {
			return userGroups.isEmpty() ? null : userGroups.get(0);
		}

	}

	private static final Map<String, ResolvedApiBinding> BY_PACKAGE_KEY;
	private static final Map<String, ResolvedApiBinding> BY_GROUP_NAME;

	static {
		Map<String, ResolvedApiBinding> packageMap = new LinkedHashMap<>();
		Map<String, ResolvedApiBinding> groupMap = new LinkedHashMap<>();

		for (ApiBindingBase binding : ApiBindingBase.getAll()) {
			ApiBinding annotation = binding.getClass().getAnnotation(ApiBinding.class);
			if (annotation == null) {
				continue;
			}

			// Example: a packageKey of " " trims to null, so the property is tried. If that is
			// blank too, the binding is skipped.
			String packageKey = StringUtils.trimToNull(annotation.packageKey());
			if (packageKey == null) {
				packageKey = StringUtils.trimToNull(binding.properties.get("APIPackageKey"));
			}
			if (packageKey == null) {
				continue;
			}

			List<String> userGroups = collectUserGroups(annotation, packageKey);
			ResolvedApiBinding resolvedBinding = new ResolvedApiBinding(packageKey, binding.getName(), userGroups);
			// If two bindings share a key (ignoring case) or a name, the one iterated later
			// replaces the earlier one.
			packageMap.put(packageKey.toLowerCase(), resolvedBinding);
			groupMap.put(binding.getName(), resolvedBinding);
		}

		BY_PACKAGE_KEY = Collections.unmodifiableMap(packageMap);
		BY_GROUP_NAME = Collections.unmodifiableMap(groupMap);
	}

	@Nullable
	public static ResolvedApiBinding findByPackageKey(@NotNull String packageKey) {
		Objects.requireNonNull(packageKey, "Cannot resolve API binding because packageKey is null");
		// A null key throws, but a blank one returns null. For example, " ABC " is looked up as
		// "abc".
		String normalizedPackageKey = StringUtils.trimToNull(packageKey);
		if (normalizedPackageKey == null) {
			return null;
		}

		return BY_PACKAGE_KEY.get(normalizedPackageKey.toLowerCase());
	}

	/**
	 * Returns the first registered group match in user-provided group order.
	 *
	 * @param userGroupNames ordered user group names
	 * @return resolved API binding or {@code null} when no known group is found
	 */
	@Nullable
	public static ResolvedApiBinding findByUserGroups(@NotNull Collection<String> userGroupNames) {
		Objects.requireNonNull(userGroupNames, "Cannot resolve API binding because userGroupNames is null");

		// Null entries are skipped. The first name that matches a binding name wins.
		for (String userGroupName : userGroupNames) {
			if (userGroupName == null) {
				continue;
			}

			ResolvedApiBinding match = BY_GROUP_NAME.get(userGroupName);
			if (match != null) {
				return match;
			}
		}
		return null;
	}

	/**
	 * Returns all registered bindings matching the provided user-provided group names.
	 *
	 * <p>Order follows the order of {@code userGroupNames}.</p>
	 *
	 * @param userGroupNames ordered user group names
	 * @return resolved API bindings matched by group names (possibly empty)
	 */
	@NotNull
	public static List<ResolvedApiBinding> findAllByUserGroups(@NotNull Collection<String> userGroupNames) {
		Objects.requireNonNull(userGroupNames, "Cannot resolve API bindings because userGroupNames is null");

		List<ResolvedApiBinding> matches = new ArrayList<>();
		// A binding is added once for each matching name, so duplicate input names give duplicate
		// results.
		for (String userGroupName : userGroupNames) {
			if (userGroupName == null) {
				continue;
			}

			ResolvedApiBinding match = BY_GROUP_NAME.get(userGroupName);
			if (match != null) {
				matches.add(match);
			}
		}
		return matches;
	}

	@NotNull
	private static List<String> collectUserGroups(@NotNull ApiBinding apiBinding, @NotNull String packageKey) {
		// Explicit groups are trimmed, blanks are dropped and duplicates are removed, keeping
		// first-seen order.
		LinkedHashSet<String> groups = new LinkedHashSet<>();
		for (String explicitGroup : apiBinding.userGroups()) {
			String normalizedGroup = StringUtils.trimToNull(explicitGroup);
			if (normalizedGroup != null) {
				groups.add(normalizedGroup);
			}
		}

		// The fallback group from PortalApiGroup is used only when no explicit group remains. It
		// contributes its YAML file name if that is non-empty.
		if (groups.isEmpty()) {
			PortalApiGroup legacyGroup = PortalApiGroup.fromId(packageKey);
			if (legacyGroup != null && StringUtils.isNotEmpty(legacyGroup.getYamlFile())) {
				groups.add(legacyGroup.getYamlFile());
			}
		}

		return new ArrayList<>(groups);
	}
}

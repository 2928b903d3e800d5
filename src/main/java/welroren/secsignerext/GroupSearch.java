package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Finds the permission groups of one kind ({@link GroupKind}), e.g. those granting access to all
 * portfolios.
 */
public final class GroupSearch {

	private GroupSearch() {
	}

	/** @return the registered groups whose class is marked with the given {@link GroupKind#kind()}. */
	@NotNull
	public static List<ApiBindingBase> findGroups(@NotNull String kind) {
		List<ApiBindingBase> groups = new ArrayList<>();
		for (ApiBindingBase group : ApiBindingBase.getAll()) {
			GroupKind groupKind = group.getClass().getAnnotation(GroupKind.class);
			if (groupKind != null && kind.equals(groupKind.kind())) {
				groups.add(group);
			}
		}
		return groups;
	}
}

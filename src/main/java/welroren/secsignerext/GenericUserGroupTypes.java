package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

/**
 * Names of the kinds of group a generic user group stands for, by type id: 1 a local user group,
 * 2 an external user group (the names of their REST resources).
 */
public final class GenericUserGroupTypes {

	private GenericUserGroupTypes() {
	}

	/** @return "UserGroup" for type 1, "ExtUserGroup" for type 2, else null */
	@Nullable
	public static String getTypeName(@Nullable Long typeId) {
		if (typeId == null) {
			return null;
		}
		return typeId == 1L ? "UserGroup" : typeId == 2L ? "ExtUserGroup" : null;
	}
}

package welroren.secsignerext;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stores user or technical account data permissions.
 */
public class DataPermissions {
	/**
	 * The stored permission names.
	 */
	@NotNull
	private final Set<String> permissions;

	/**
	 * A set, so duplicate names collapse and there is no order.
	 */
	public DataPermissions(){
		this.permissions = new HashSet<>();
	}

	/**
	 * Checks whether this permissions object holds the queried permission.
	 *
	 * @param queriedPermission The desired permission, may be {@code null}.
	 * @return {@code true} if the queried permission is found; {@code false} otherwise.
	 */
	public boolean hasPermission(@Nullable String queriedPermission){
		// null never matches, even if a null element was added.
		return queriedPermission != null && this.permissions.contains(queriedPermission);
	}

	/**
	 * Checks whether this permissions object holds any of the queried permissions.
	 *
	 * <p>The search stops as soon as a matching permission was found.
	 *
	 * @param queriedPermissions The desired permissions.
	 * @return {@code true} if any of the queried permissions is found; {@code false} otherwise.
	 */
	public boolean hasAnyPermission(@NotNull String... queriedPermissions){
		// An empty argument list gives false.
		for(var queriedPermission : queriedPermissions){
			if(hasPermission(queriedPermission)){
				// Stop searching with first match.
				return true;
			}
		}

		return false;
	}

	/**
	 * Adds all permissions from the given object to this object.
	 *
	 * @param otherDataPermissions The object whose permissions shall be merged into this instance.
	 */
	public void mergeFrom(@Nullable DataPermissions otherDataPermissions){
		if(otherDataPermissions == null){
			return;
		}

		this.addAll(otherDataPermissions.permissions);
	}

	/**
	 * Adds all given permissions.
	 *
	 * @param newPermissions The permission names.
	 */
	public void add(@NotNull String... newPermissions){
		// A null element in the array is stored but can never match hasPermission.
		this.addAll(Arrays.asList(newPermissions));
	}

	/**
	 * Adds all given permissions.
	 *
	 * @param newPermissions The permission names.
	 * @throws NullPointerException if {@code newPermissions} is {@code null}.
	 */
	public void addAll(@NotNull Collection<String> newPermissions){
		Objects.requireNonNull(newPermissions, "Cannot add collection of data permissions. The collection is null.");
		this.permissions.addAll(newPermissions);
	}
}

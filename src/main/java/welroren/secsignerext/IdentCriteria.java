package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

/**
 * Whose identity verification processes a caller may see: the user's own, in the user's
 * organisation, or those of an external user by user name.
 */
public interface IdentCriteria {

	@Nullable
	Long getUserId();

	@Nullable
	Long getOrgId();

	/** @return the user name (e-mail address) of an external user, or null for a local user */
	@Nullable
	String getExternalUsername();
}

package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * The org or tenant id that {@link OrgConfigService} hands to the callbacks querying a config type
 * of entities T, once per org whose configs apply.
 */
public final class OrgIdWrapper<T> {

	@NotNull
	private final Long orgId;

	private OrgIdWrapper(@NotNull Long orgId) {
		this.orgId = orgId;
	}

	@NotNull
	public static <T> OrgIdWrapper<T> of(@NotNull Long orgId) {
		return new OrgIdWrapper<>(orgId);
	}

	@NotNull
	public Long getOrgId() {
		return orgId;
	}
}

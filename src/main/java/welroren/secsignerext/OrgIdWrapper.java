package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The org or tenant id that {@link OrgConfigService} hands to the callbacks querying a config type
 * of entities T, once per org whose configs apply.
 */
public final class OrgIdWrapper<T extends Entity> {

	@NotNull
	private final Long orgId;

	@Nullable
	private final EntityRepository<T> repository;

	private OrgIdWrapper(@NotNull Long orgId, @Nullable EntityRepository<T> repository) {
		this.orgId = orgId;
		this.repository = repository;
	}

	@NotNull
	public static <T extends Entity> OrgIdWrapper<T> of(@NotNull Long orgId) {
		return new OrgIdWrapper<>(orgId, null);
	}

	/** @return the wrapper of an org whose configs are read from the given repository instead of the database */
	@NotNull
	public static <T extends Entity> OrgIdWrapper<T> of(@NotNull Long orgId, @Nullable EntityRepository<T> repository) {
		return new OrgIdWrapper<>(orgId, repository);
	}

	@NotNull
	public Long getOrgId() {
		return orgId;
	}

	@Nullable
	public EntityRepository<T> getRepository() {
		return repository;
	}
}

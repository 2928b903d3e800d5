package welroren.secsignerext;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The identity data with which an identified user of an organisation is created or updated: a
 * local user (user ID) or an external user, the identified person and how long the
 * identification is valid.
 */
public class IdentifiedUserUpdateTO extends TransferObject {

	private static final long serialVersionUID = 1L;

	private final Long orgId;
	private final Long userIdId;
	private final Long externalUserId;
	private final Identity person;
	private final Date validUntil;

	private IdentifiedUserUpdateTO(Long orgId, Long userIdId, Long externalUserId, Identity person, Date validUntil) {
		this.orgId = orgId;
		this.userIdId = userIdId;
		this.externalUserId = externalUserId;
		this.person = person;
		this.validUntil = validUntil;
	}

	@NotNull
	public static IdentifiedUserUpdateTO forUser(@NotNull Long orgId, @NotNull Long userIdId, @NotNull Identity person, @Nullable Date validUntil) {
		return new IdentifiedUserUpdateTO(orgId, userIdId, null, person, validUntil);
	}

	@NotNull
	public static IdentifiedUserUpdateTO forExternalUser(@NotNull Long orgId, @NotNull Long externalUserId, @NotNull Identity person,
			@Nullable Date validUntil) {
		return new IdentifiedUserUpdateTO(orgId, null, externalUserId, person, validUntil);
	}

	public Long getOrgId() {
		return orgId;
	}

	@Nullable
	public Long getUserIdId() {
		return userIdId;
	}

	@Nullable
	public Long getExternalUserId() {
		return externalUserId;
	}

	@NotNull
	public Identity getPerson() {
		return person;
	}

	@Nullable
	public Date getValidUntil() {
		return validUntil;
	}
}

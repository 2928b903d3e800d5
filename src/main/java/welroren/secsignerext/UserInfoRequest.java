package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

import welroren.user.bo.Person;
import welroren.user.bo.UserId;

/**
 * The data of a user to create in an organization: the user ID row and its person with contacts
 * (see {@link UserIdDao#createUser}).
 */
public class UserInfoRequest {

	@Nullable
	private UserId userId;
	private Long orgId;
	@Nullable
	private Person person;

	@Nullable
	public UserId getUserId() {
		return userId;
	}

	public void setUserId(@Nullable UserId userId) {
		this.userId = userId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	@Nullable
	public Person getPerson() {
		return person;
	}

	public void setPerson(@Nullable Person person) {
		this.person = person;
	}
}

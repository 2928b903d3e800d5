package welroren.secsignerext;

import welroren.user.bo.UserId;

/**
 * An initial password of a created soft key that is still to be mailed to its owner, with what the
 * mail names: the owner's org, the certificate profile and the org of the request.
 */
public class InitialPasswordMail {

	private final String email;
	private final UserId userId;
	private final String password;
	private final String orgName;
	private final String certProfileName;
	private final Long profileId;
	private final Long requestOrgId;

	public InitialPasswordMail(String email, UserId userId, String password, String orgName, String certProfileName, Long profileId,
			Long requestOrgId) {
		this.email = email;
		this.userId = userId;
		this.password = password;
		this.orgName = orgName;
		this.certProfileName = certProfileName;
		this.profileId = profileId;
		this.requestOrgId = requestOrgId;
	}

	public String getEmail() {
		return email;
	}

	public UserId getUserId() {
		return userId;
	}

	public String getPassword() {
		return password;
	}

	public String getOrgName() {
		return orgName;
	}

	public String getCertProfileName() {
		return certProfileName;
	}

	public Long getProfileId() {
		return profileId;
	}

	public Long getRequestOrgId() {
		return requestOrgId;
	}
}

/*
 * Holds the user id, email, org id, token type and token text as nullable values, each set through
 * its own setter without checks. defAttributes gives the Entity superclass the fixed list of these
 * five attribute names.
 */
package welroren.user.bo;

import welroren.secsignerext.Entity;

/**
 * A one-time token that lets a new user of an org log in for onboarding (table OnboardingOtp).
 */
public class OnboardingOtp extends Entity {

	private static final long serialVersionUID = 20261217001L;

	private static final String[] attributeNames = { "userIdId", "email", "orgId", "otpType", "otp" };

	private Long userIdId;
	private String email;
	private Long orgId;
	private Long otpType;
	private String otp;

	@Override
	public String[] defAttributes() {
		// Returns the single static array shared by every instance, so writes into it affect all
		// objects.
		return attributeNames;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getOtpType() {
		return otpType;
	}

	public void setOtpType(Long otpType) {
		this.otpType = otpType;
	}

	public String getOtp() {
		return otp;
	}

	public void setOtp(String otp) {
		this.otp = otp;
	}
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.OnboardingOtp;

/**
 * Data access for the onboarding tokens that new users of an org receive by e-mail.
 */
public class OnboardingOtpDao extends AbstractDao<OnboardingOtp> {

	/** The type of the tokens sent for the first login to a new org. */
	private static final Long ONBOARDING_TYPE = 1L;

	public OnboardingOtpDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected OnboardingOtp newEntity() {
		return new OnboardingOtp();
	}

	/** @return a new onboarding token for the user, the e-mail address and the org, after storing it */
	@NotNull
	public String createOtpToken(@NotNull Long userIdId, @NotNull String email, @NotNull Long orgId, @NotNull Connection con)
			throws SQLException, ServiceException {
		OnboardingOtp otp = new OnboardingOtp();
		otp.setUserIdId(userIdId);
		otp.setEmail(email);
		otp.setOrgId(orgId);
		otp.setOtpType(ONBOARDING_TYPE);
		otp.setOtp(EmailValidator.randomString(null, 32));
		try {
			insert(otp, con);
		} catch (ValidationException e) {
			throw new ServiceException(e.getMessage(), e);
		}
		return otp.getOtp();
	}

	/** @return the token of the type stored for the e-mail address in the org, or null if there is none */
	@Nullable
	public String findOnboardingOtp(@NotNull String email, @NotNull Long otpType, @NotNull Long orgId, @NotNull Connection con)
			throws SQLException {
		OnboardingOtp filter = new OnboardingOtp();
		filter.setEmail(email);
		filter.setOtpType(otpType);
		filter.setOrgId(orgId);
		OnboardingOtp otp = CollectionUtil.getFirst(findByExample(filter, con));
		return otp == null ? null : otp.getOtp();
	}
}

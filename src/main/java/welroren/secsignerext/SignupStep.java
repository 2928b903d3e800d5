package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SignUpInvite;

/**
 * Onboarding step of a user invited to sign up ({@code /rest/onboarding/v1/Signup?secret=...}): GET
 * answers what the invite holds, POST with "username" (the invite's e-mail address if none) and
 * "password" creates the SecSign ID, ends the invite and opens an {@link OnboardingSession}, with
 * whose password and QR code the SecSign ID app onboards the new account. The user then logs in: a
 * browser is sent on to the login page.
 */
public class SignupStep extends LoginStepBase implements LoginStep {

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return LOGIN_SESSION_TYPES;
	}

	/** The active invite of the "secret" parameter in the request's org: refused with 404 if there is none. */
	@NotNull
	private SignUpInvite findInvite(@NotNull RequestContext context, @NotNull Connection conn) throws WorkflowException, SQLException, ServiceException {
		String secret = getParameter("secret");
		if (StringUtils.isBlank(secret)) {
			throw missingParam("secret");
		}
		SignUpInviteBL invites = new SignUpInviteBL(context, getDatabase());
		SignUpInvite filter = new SignUpInvite();
		filter.setSecret(secret);
		filter.setOrgId(getOrgId());
		List<SignUpInvite> found = invites.findByExample(filter, conn);
		SignUpInvite invite = found.size() == 1 ? found.get(0) : invites.findByOtp(secret, getOrgId(), conn);
		if (invite == null || invite.getState() == null || !SignUpInviteBL.isActive(invite)) {
			throw new WorkflowException("There is no open sign-up invite for this link.", 404);
		}
		return invite;
	}

	@Override
	protected void doGet(RequestContext context, Connection conn) throws WorkflowException, SQLException, ServiceException {
		SignUpInvite invite = findInvite(context, conn);
		responseData.put("email", invite.getEmail());
		responseData.put("firstname", invite.getFirstName());
		responseData.put("lastname", invite.getLastName());
	}

	@Override
	protected void doPost(RequestContext context, Connection conn) throws WorkflowException, SQLException, ServiceException, ValidationException {
		SignUpInvite invite = findInvite(context, conn);
		String name = StringUtils.isBlank(getParameter("username")) ? invite.getEmail() : getParameter("username").trim().toLowerCase();
		String password = getParameter("password");
		if (StringUtils.isBlank(password)) {
			throw missingParam("password");
		}
		if (!SignUpInviteBL.isUsernameUnique(name, getOrgId(), context, conn) || !SignUpInviteBL.validateUsername(name, getOrgId(), context, conn)) {
			throw new WorkflowException("The SecSign ID '" + name + "' cannot be chosen.", 409);
		}
		String displayName = StringUtils.isBlank(invite.getLastName()) ? name
				: (StringUtils.isBlank(invite.getFirstName()) ? "" : invite.getFirstName() + " ") + invite.getLastName();
		SecSignID secSignId;
		try {
			secSignId = getEmailValidator().createSecSignId(name, displayName, getOrgId(), null, true, password.getBytes(StandardCharsets.UTF_8), true,
					invite.getEmail(), null, new AuditEntry(invite.getOriginTypeId() == null ? 0 : invite.getOriginTypeId().intValue(), "sign-up"), conn);
		} catch (SQLIntegrityConstraintViolationException e) {
			// the org has a SecSign ID of the name
			throw new WorkflowException("The SecSign ID '" + name + "' cannot be chosen.", 409, e);
		}
		new SignUpInviteBL(context, getDatabase()).deactivateInvite(null, invite.getId(), getOrgId(), conn);
		Logger.info("SignUp: The SecSign ID '" + secSignId.getSecSignId() + "' was created for the invite of " + invite.getEmail() + ".");

		responseData.put("secsignid", secSignId.getSecSignId());
		responseData.putAll(openAppOnboarding(this, secSignId.getSecSignId(), invite.getEmail(), displayName));
		responseData.put("loginurl", LoginUrls.getLoginUrl());
		if (isHtmlRequest()) {
			// a browser goes on to the login page
			forwardTo(LoginUrls.getLoginUrl());
		}
	}

	/** The invite's data and the form to choose the name and the password. */
	@Override
	public StringBuilder render() {
		return loadPattern("pattern/pattern_signup.html");
	}

	/**
	 * Opens the {@link OnboardingSession} with which the SecSign ID app onboards the account.
	 *
	 * @return its key ("onboardingsessionid") and, if they can be made, the URL the app opens
	 *         ("onboardingurl") and its QR code ("qrcode")
	 */
	@NotNull
	static Map<String, Object> openAppOnboarding(@NotNull BaseRequestHandler handler, @NotNull String secSignId, @Nullable String email, @Nullable String displayName)
			throws WorkflowException {
		OnboardingSession onboarding = (OnboardingSession) handler.getServer().createSession(secSignId, handler.getClientAddress(), handler.getRequest(), 12, handler.getOrgId());
		onboarding.setUserEmail(email);
		onboarding.setUserDisplayName(displayName);
		Map<String, Object> result = new HashMap<>();
		result.put("onboardingsessionid", onboarding.getSessionKey());
		try {
			result.put("onboardingurl", onboarding.buildOnboardingUrl());
			result.put("qrcode", onboarding.createQrCode());
		} catch (WorkflowException e) {
			Logger.warn(e, "SignUp: No QR code to onboard the app for '" + secSignId + "'.");
		}
		return result;
	}
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;

/**
 * Checks the password (parameter "password") of the SecSign ID (parameter "secsignid") in the
 * handler's org, and reports the account's onboarding: pending while the user still has to set a
 * password, else finished.
 */
public class PasswordCheckStep {

	@NotNull
	private final BaseRequestHandler handler;

	public PasswordCheckStep(@NotNull BaseRequestHandler handler) {
		this.handler = handler;
	}

	/**
	 * @param countFailure whether a wrong password raises the user's PIN error count
	 * @return "pwdcorrect"; with a right password also "status" (ONBOARDING_PENDING or
	 *         ONBOARDING_FINISHED), "hasdevice" and "resetpwd"
	 */
	@NotNull
	public Map<String, Object> execute(boolean countFailure, @NotNull RequestContext context, @NotNull Connection con)
			throws SQLException, ServiceException, WorkflowException {
		Map<String, Object> result = new HashMap<>();
		String name = handler.getParameter("secsignid");
		SecSignID secSignId = name == null ? null : new SecSignIdLookup(context, null).findByName(name, handler.getOrgId(), con);
		boolean correct;
		try {
			correct = secSignId != null && new EmailValidator(context).validatePassword(secSignId, handler.getParameter("password"),
					handler.getClientAddress(), handler.getRequest().getUserAgent(), countFailure, true, true, true, null, con);
		} catch (ValidationException e) {
			throw new ServiceException(e.getMessage(), e);
		}
		result.put("pwdcorrect", correct);
		if (correct) {
			boolean resetPwd = BooleanUtil.isTrue(secSignId.getResetPassword());
			result.put("resetpwd", resetPwd);
			result.put("hasdevice", context.getDeviceService().hasDevice(secSignId, con));
			result.put("status", resetPwd ? "ONBOARDING_PENDING" : "ONBOARDING_FINISHED");
		}
		return result;
	}
}

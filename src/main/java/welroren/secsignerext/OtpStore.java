package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * The signature portal's access checks of one session: the OTPs sent for the access to a
 * portfolio's step and for a signature approval, and whether a check was passed, each per
 * portfolio and step (a null step for step-independent portfolios). A started check is not passed
 * until its success is recorded.
 */
public final class OtpStore {

	private static final Map<BaseSession, OtpStore> STORES = new WeakHashMap<>();

	private final Map<String, String> otps = new HashMap<>();
	private final Map<String, Boolean> passed = new HashMap<>();
	private final Map<String, String> verifiedAccessOtps = new HashMap<>();

	private OtpStore() {
	}

	/** @return the store of the session, created on first use */
	@NotNull
	public static synchronized OtpStore forSession(@NotNull BaseSession session) {
		return STORES.computeIfAbsent(session, s -> new OtpStore());
	}

	public synchronized void storeStepAccessOtp(@NotNull String otp, @Nullable Long workflowId, @Nullable Long stepId) {
		otps.put(key("access", workflowId, stepId), otp);
	}

	public synchronized void storeApprovalOtp(@NotNull String otp, @Nullable Long workflowId, @Nullable Long stepId) {
		otps.put(key("approval", workflowId, stepId), otp);
	}

	@Nullable
	public synchronized String getStepAccessOtp(@Nullable Long workflowId, @Nullable Long stepId) {
		return otps.get(key("access", workflowId, stepId));
	}

	@Nullable
	public synchronized String getApprovalOtp(@Nullable Long workflowId, @Nullable Long stepId) {
		return otps.get(key("approval", workflowId, stepId));
	}

	/** Removes the OTP if it is the one stored; it is then the OTP the step's access was verified with. */
	public synchronized void removeStepAccessOtp(@Nullable String otp, @Nullable Long workflowId, @Nullable Long stepId) {
		if (otps.remove(key("access", workflowId, stepId), otp)) {
			verifiedAccessOtps.put(key("access", workflowId, stepId), otp);
		}
	}

	/** @return the OTP the access to the step was verified with, or null if it was not */
	@Nullable
	public synchronized String findAccessOtp(@Nullable Long workflowId, @Nullable Long stepId) {
		return verifiedAccessOtps.get(key("access", workflowId, stepId));
	}

	/** Whether the access to the step is protected by an OTP sent by mail or SMS (access types 2 and 3). */
	public boolean isOtpForAccessRequired(@NotNull WorkflPortfolio workflow, @NotNull WorkflPfStep step) throws SQLException {
		return hasAccessType(step, 2L, 3L);
	}

	/** Whether the access to the step needs an identification by eID (access types 6 and 7). */
	public boolean isEidForAccessRequired(@NotNull WorkflPortfolio workflow, @NotNull WorkflPfStep step) throws SQLException {
		return hasAccessType(step, 6L, 7L);
	}

	private static boolean hasAccessType(@NotNull WorkflPfStep step, Long... types) throws SQLException {
		RequestContext context = RequestContext.getCurrent();
		Connection con = context.openConnection();
		try {
			List<Long> ids = DaoFactory.getDao(ActionTypeDao.class).getAccessTypeIds(step.getWorkflowActionId(), con);
			return Arrays.stream(types).anyMatch(ids::contains);
		} finally {
			context.closeConnection(con);
		}
	}

	/** Removes the OTP if it is the one stored. */
	public synchronized void removeApprovalOtp(@Nullable String otp, @Nullable Long workflowId, @Nullable Long stepId) {
		otps.remove(key("approval", workflowId, stepId), otp);
	}

	public synchronized void startAccessCheck(@NotNull WorkflPortfolio workflow, @Nullable WorkflPfStep step) {
		passed.put(key("access", workflow, step), Boolean.FALSE);
	}

	public synchronized void startApprovalCheck(@NotNull WorkflPortfolio workflow, @Nullable WorkflPfStep step) {
		passed.put(key("approval", workflow, step), Boolean.FALSE);
	}

	public synchronized void recordAccessSuccess(@NotNull WorkflPortfolio workflow, @Nullable WorkflPfStep step) {
		passed.put(key("access", workflow, step), Boolean.TRUE);
	}

	public synchronized void recordApprovalSuccess(@NotNull WorkflPortfolio workflow, @Nullable WorkflPfStep step) {
		passed.put(key("approval", workflow, step), Boolean.TRUE);
	}

	/** Whether an access check by OTP was started for the step and has not been passed yet. */
	public synchronized boolean isOtpRequired(@NotNull WorkflPortfolio workflow, @Nullable WorkflPfStep step) {
		return Boolean.FALSE.equals(passed.get(key("access", workflow, step)));
	}

	/**
	 * Whether an access check was started for the step, has not been passed yet and sent no OTP,
	 * so it is answered with a password.
	 */
	public synchronized boolean isPasswordRequired(@NotNull WorkflPortfolio workflow, @Nullable WorkflPfStep step) {
		return isOtpRequired(workflow, step) && getStepAccessOtp(workflow.getId(), step == null ? null : step.getId()) == null;
	}

	/** Whether the signature approval of the step was passed. */
	public synchronized boolean isApprovalDone(@NotNull WorkflPortfolio workflow, @Nullable WorkflPfStep step) {
		return Boolean.TRUE.equals(passed.get(key("approval", workflow, step)));
	}

	/** Whether a started signature approval of the step is still open and, with no OTP sent and no eID step, awaits a password. */
	public synchronized boolean requiresPassword(@NotNull WorkflPortfolio workflow, @NotNull WorkflPfStep step) throws SQLException {
		return isApprovalOpen(workflow, step) && getApprovalOtp(workflow.getId(), step.getId()) == null && !isEidForAccessRequired(workflow, step);
	}

	/** Whether a started signature approval of the step is still open and awaits the OTP sent for it. */
	public synchronized boolean requiresOtp(@NotNull WorkflPortfolio workflow, @NotNull WorkflPfStep step) {
		return isApprovalOpen(workflow, step) && getApprovalOtp(workflow.getId(), step.getId()) != null;
	}

	/** Whether a started signature approval of an eID step (access types 6 and 7) is still open. */
	public synchronized boolean requiresEidIdent(@NotNull WorkflPortfolio workflow, @NotNull WorkflPfStep step) throws SQLException {
		return isApprovalOpen(workflow, step) && isEidForAccessRequired(workflow, step);
	}

	private boolean isApprovalOpen(@NotNull WorkflPortfolio workflow, @NotNull WorkflPfStep step) {
		return Boolean.FALSE.equals(passed.get(key("approval", workflow, step)));
	}

	@NotNull
	private static String key(@NotNull String purpose, @NotNull WorkflPortfolio workflow, @Nullable WorkflPfStep step) {
		return key(purpose, workflow.getId(), step == null ? null : step.getId());
	}

	@NotNull
	private static String key(@NotNull String purpose, @Nullable Long workflowId, @Nullable Long stepId) {
		return purpose + ":" + workflowId + ":" + stepId;
	}
}

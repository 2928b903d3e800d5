package welroren.secsignerext;

import java.util.HashMap;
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

	/** Removes the OTP if it is the one stored. */
	public synchronized void removeStepAccessOtp(@Nullable String otp, @Nullable Long workflowId, @Nullable Long stepId) {
		otps.remove(key("access", workflowId, stepId), otp);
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

	@NotNull
	private static String key(@NotNull String purpose, @NotNull WorkflPortfolio workflow, @Nullable WorkflPfStep step) {
		return key(purpose, workflow.getId(), step == null ? null : step.getId());
	}

	@NotNull
	private static String key(@NotNull String purpose, @Nullable Long workflowId, @Nullable Long stepId) {
		return purpose + ":" + workflowId + ":" + stepId;
	}
}

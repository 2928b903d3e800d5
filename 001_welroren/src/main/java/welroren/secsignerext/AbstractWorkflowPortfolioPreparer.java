package welroren.secsignerext;

import java.sql.SQLException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.UserId;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

/**
 * Base of the signature portal's resources and pages: they accept the sessions of dashboard
 * users and of the portal's external, validation and contact signers.
 */
public abstract class AbstractWorkflowPortfolioPreparer extends LoginStepBase {

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return PORTAL_SESSION_TYPES;
	}

	/** Whether the request has an active session. */
	protected boolean hasUsableSession() {
		return session != null && session.isActive();
	}

	/** The id of the session's user, or null when the session has none (external signers). */
	@Nullable
	protected Long getCurrentUserId() {
		UserId userId = getUserId();
		return userId == null ? null : userId.getId();
	}

	/** Checks that the user holds the permission on the portfolio, or on its step when a step id is given. */
	protected void checkAuthorization(@Nullable Long portfolioId, @Nullable Long stepId, @NotNull String permission) throws WorkflowException {
		ServiceLocator.getInstance().getWorkflowAccessChecker().checkPortfolioRight(portfolioId, stepId, permission);
	}

	/** The portfolio with the id; answers 404 when there is none. */
	@NotNull
	protected WorkflPortfolio loadPortfolio(@Nullable Long portfolioId) throws WorkflowException {
		WorkflPortfolio portfolio = portfolioId == null ? null : ServiceLocator.getInstance().getPortfolioService().findPortfolioById(portfolioId);
		if (portfolio == null) {
			throw notFound("SPPortfolio", portfolioId);
		}
		return portfolio;
	}

	/** The portfolio with the id, or null; removed portfolios only when includeRemoved is set. */
	@Nullable
	protected WorkflPortfolio loadPortfolio(@NotNull Long portfolioId, boolean includeRemoved) throws SQLException {
		return ServiceLocator.getInstance().getPortfolioService().loadPortfolio(portfolioId, includeRemoved);
	}

	/** The portfolio step with the id; answers 404 when there is none. */
	@NotNull
	protected WorkflPfStep loadStep(@Nullable Long stepId) throws WorkflowException {
		WorkflPfStep step = stepId == null ? null : ServiceLocator.getInstance().getPortfolioStepService().findPortfolioStep(stepId);
		if (step == null) {
			throw notFound("WorkflowStep", stepId);
		}
		return step;
	}

	/** The portfolio step with the id, with its signer resolved when resolveSigner is set. */
	protected WorkflPfStep loadStep(@NotNull Long stepId, boolean resolveSigner) throws WorkflowException {
		return ServiceLocator.getInstance().getPortfolioStepService().getPortfolioStepFlagged(stepId, resolveSigner);
	}

	/**
	 * The signer a request acts for when no portfolio step names one: an external signer's own
	 * signer entry, else the session's user with the e-mail address and mobile number of its ID
	 * profile.
	 */
	@NotNull
	protected WorkflStepSigner resolveStepSigner(RequestContext context, java.sql.Connection conn) throws SQLException, WorkflowException {
		if (session instanceof ExternalSignerSession && ((ExternalSignerSession) session).getSigner() != null) {
			return ((ExternalSignerSession) session).getSigner();
		}
		WorkflStepSigner signer = new WorkflStepSigner();
		String name = session.getUserName();
		signer.setSecSignIdName(name);
		signer.setUserName(name);
		if (getUserId() != null) {
			signer.setUserIdId(getUserId().getId());
		}
		IdProfile profile = name == null ? null : loadIdProfile(name, false, context, conn);
		if (profile != null) {
			signer.setEmailAddress(profile.getEmailAddress());
			signer.setMobilePhoneNr(profile.getMobilePhoneNr());
		}
		return signer;
	}
}

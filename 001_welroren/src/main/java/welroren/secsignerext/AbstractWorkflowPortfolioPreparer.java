package welroren.secsignerext;

import java.util.Set;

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
}

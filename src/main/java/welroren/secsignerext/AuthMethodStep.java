package welroren.secsignerext;

import java.sql.Connection;

/**
 * Enrollment step in which the user chooses the login method to go on with
 * ({@link SessionPages#AUTH_METHOD_PAGE}): GET lists the methods the enrollment session allows, as
 * {@link LoginMethodSelectionStep} does; POST with "method" (its code) queues the login with that
 * method if it is set up, else its setup, and forwards to the next step of the enrollment.
 */
public class AuthMethodStep extends LoginMethodSelectionStep {

	/**
	 * The enrollment session if its current step is this choice; null if not, and then the answer
	 * forwards to the step it was sent to before.
	 */
	private EnrollmentSession getEnrollmentSession() throws WorkflowException {
		if (!(session instanceof EnrollmentSession) || !((EnrollmentSession) session).isPrepared()) {
			throw new WorkflowException("This request is not allowed! Error code: LOGIN-RTL-E1", 403);
		}
		EnrollmentSession enrollmentSession = (EnrollmentSession) session;
		if (enrollmentSession.getSessionState() != LoginSession.SessionState.AUTH_METHOD) {
			responseData.putAll(enrollmentSession.forwardToStep(LoginSession.SessionState.AUTH_METHOD, null));
			return null;
		}
		return enrollmentSession;
	}

	@Override
	protected void doGet(RequestContext context, Connection conn) throws WorkflowException {
		if (getEnrollmentSession() != null) {
			super.doGet(context, conn);
		}
	}

	@Override
	protected void doPost(RequestContext context, Connection conn) throws WorkflowException {
		EnrollmentSession enrollmentSession = getEnrollmentSession();
		if (enrollmentSession == null) {
			return;
		}
		Integer code = getIntParameter("method");
		LoginMethod method = LoginMethod.fromCode(code);
		if (method == null) {
			throw badRequest("The parameter 'method' names no login method: " + code);
		}
		if (!enrollmentSession.getAllowedLoginMethods().contains(method)) {
			throw new WorkflowException("The login method " + method + " may not be used by '" + enrollmentSession.getUserName() + "'.", 403);
		}
		if (enrollmentSession.getSetupLoginMethods() != null && enrollmentSession.getSetupLoginMethods().contains(method)) {
			enrollmentSession.selectLoginMethod2(method);
		} else {
			enrollmentSession.selectOnboardingMethod(method);
		}
		responseData.putAll(enrollmentSession.process(this, context, conn));
	}
}

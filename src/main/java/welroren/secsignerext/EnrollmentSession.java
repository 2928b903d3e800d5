package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

/**
 * An EnrollmentSession is used to authenticate an already registered user who
 * needs to be onboarded again before being able to continue with the login
 * process.
 */
public class EnrollmentSession extends LoginSession {

	/** The steps yet to take in order to make the user fully onboarded */
	private EnrollmentSteps steps = new EnrollmentSteps();
	/** The step that is currently being performed or will be run next */
	private LoginStep currentStep;
	/** An indication that the user needs to be further onboarded */
	private boolean needsSetup ;

	/** An indication that the user is required to have a password */
	private boolean passwordRequired2;
	/** The login session for which the onboarding needs to be performed */
	private LoginSession parentSession;

	/**
	 * Creates a new {@code EnrollmentSession}.
	 *
	 * @param sessionId    the ID of the session
	 * @param userName     the name of the user the session has been established
	 *                     for
	 * @param address      the address of the user's device
	 * @param userAgent    the user's user agent
	 * @param orgId        the ID of the organisation the session acts for
	 */
	public EnrollmentSession(String sessionId, String userName, InetAddress address, String userAgent, Long orgId) {
		super(sessionId, userName, address, userAgent, orgId);
	}
	
	/**
	 * Sets up the login and onboarding steps the user has to take.
	 * 
	 * @param id
	 *            the SecSignID that represent the user
	 * @param requestHandler
	 *            the handler that processes HTTP requests
	 * @param context
	 *            the context of the HTTP request
	 * @param connection
	 *            the JDBC connection used to access the database
	 * @return always true
	 * @throws WorkflowException
	 *             if the session could not be set up or the user has no
	 *             login method
	 */
	@Override
	public boolean startLoginSession(SecSignID id, BaseRequestHandler requestHandler, RequestContext context, Connection connection)
			throws WorkflowException {
		// Runs the base login setup before any enrollment step is queued.
		super.startLoginSession(id, requestHandler, context, connection);

		Logger.info("Login/Enrollment: Setting up an enrollment session for " + getUserName());

		Boolean passwordRequired = id.getPasswordRequired();
		// Boolean.TRUE.equals treats a missing (null) flag as "no password required".
		passwordRequired2 = Boolean.TRUE.equals(passwordRequired);
		boolean hasPassword = StringUtils.isNotEmpty(id.getPassword());

		SecSignIdLookup lookup = new SecSignIdLookup(context, null);
		// If the lookup fails, the error is only logged and the user counts as having no email
		// address.
		boolean hasEmail = false;
		try {
			hasEmail = StringUtils.isNotEmpty(lookup.getEmailAddress(id, connection));
		} catch (SQLException | ServiceException exception) {
			Logger.error(exception, "Enrollment: Failed to check whether the user '" + getUserName() + "' has an email address.");
		}

		// Exactly one LOGIN step is queued here in every branch, so the steps list is never empty
		// and the LOGIN step is always first.
		if (hasPassword) {
			// the user logs in with the password
			buildStateKey(SessionState.LOGIN, LoginMethod.PASSWORD);
		} else if (hasEmail) {
			// the user logs in with an email OTP and the password
			buildStateKey(SessionState.LOGIN, LoginMethod.MAIL_OTP_WITH_PW);
		} else {
			Logger.error("The user '" + getUserName() + "' can't log in as they have currently neither password or email setup to " +
					"confirm their identity. Please either use the onboarding link or add a password or email address to the profile!");
			// this user has neither password, nor a mail address set up to confirm, so fall back to the password login
			buildStateKey(SessionState.LOGIN, LoginMethod.PASSWORD);
		}

		// Steps run in the order they are queued: LOGIN, then the optional password onboarding,
		// then either AUTH_METHOD or a single onboarding step.
		Set<LoginMethod> allowedMethods = getAllowedLoginMethods();
		Set<LoginMethod> setupMethods = getSetupLoginMethods();

		// check whether we now need a password
		if (passwordRequired2 && !ldapUser && !hasPassword) {
			// LDAP users are left out. For everyone else without a password, the password is set up
			// directly after the login step.
			buildStateKey(SessionState.ONBOARDING, LoginMethod.PASSWORD);
		}

		// With several allowed methods, the user chooses one on the auth-method page, and
		// selectLoginMethod2 or selectOnboardingMethod then queues it.
		if(allowedMethods.size() > 1) {
			requiresPasswordStep();
		} else if (allowedMethods.size() == 1) {
			if (passwordRequired2 && allowedMethods.contains(LoginMethod.PASSWORD)) {
				// this is handled in the step above and thus we don't need to adjust any steps here
			} else {
				// The set has exactly one element here, so get() cannot fail.
				var onboardingMethodType = allowedMethods.stream().findFirst().get();
				// This is null when nothing is set up yet. The isEmpty check below then leads to
				// onboarding.
				var setupMethodOpt = setupMethods.stream().findFirst().orElse(null);

				// only onboard user if the onboarding method is not the same as an already setup one
				if (!setupMethods.isEmpty() && onboardingMethodType == setupMethodOpt) {
					// ignore onboarding method, since the user is already setup!
				} else {
					// onboard user
					buildStateKey(SessionState.ONBOARDING, onboardingMethodType);
				}
			}
		} else {
			// An empty set of allowed methods ends the enrollment, because no step could log the
			// user in.
			throw new WorkflowException("Invalid state. The current user can't log in. Please contact your admin!");
		}

		// allowedMethods is not empty here, because the empty case threw above.
		if (allowedMethods.stream().noneMatch(LoginMethod::isSingleStepLoginType)) {
			// none of the allowed methods is a single step login type, so the user
			// needs to set up a further method
			needsSetup = true;
		}

		// We move the session to the first step.
		currentStep = steps.getFirstStep();
		// The index is still 0 and the LOGIN step exists, so toString can read steps.get(0).
		Logger.info("Login/Enrollment: The next steps for '" + getUserName() + "' are as of now: " + steps.toString());

		return true;
	}

	/**
	 * Adds an onboarding step
	 *
	 * @param lm   the type of authentication method the user may want to setup
	 */
	public void selectOnboardingMethod(LoginMethod lm) {
		// The step goes to the end of the queue and runs after every step already queued.
		addLoginStep("the user selected onboarding for the method: " + lm);
		buildStateKey(SessionState.ONBOARDING, lm);
	}

	/**
	 * Adds a step with the given session state and login method
	 *
	 * @param state  the sessionState
	 * @param lm     the login method
	 */
	private final void buildStateKey(SessionState state, LoginMethod lm) {
		LoginStep step = new LoginStep(state, lm);
		steps.addStep(step);
	}

	/**
	 * Appends a step in which the user selects the authentication method.
	 *
	 */
	public void requiresPasswordStep() {
		var step = new LoginStep(SessionState.AUTH_METHOD, null);
		steps.addStep(step);
	}

	/**
	 * Discards all steps.
	 */
	public void forwardToLoginMethod() {
		// A fresh list also resets the index, so the next resolveNextLoginStep finds no steps and
		// hands over to the login session.
		steps = new EnrollmentSteps();
	}

	public void selectLoginMethod2(LoginMethod authenticationMethod) {
		// Appended like every other step, so it runs after those already queued.
		addLoginStep("the user selected the method:" + authenticationMethod);
		buildStateKey(SessionState.LOGIN, authenticationMethod);
	}

	/**
	 * State and method are passed as null. The enrollment ignores them and follows its queue.
	 */
	public Map<String, Object> process(BaseRequestHandler requestHandler, RequestContext context, Connection connection) throws WorkflowException {
		// For abstraction, this implementation of process internally redirects to the resolveNextLoginStep
		// with otherwise nothing set.
		return resolveNextLoginStep(null, null, null, requestHandler, context, connection);
	}

	/**
	 * Resolves the next login step for the enrollment session.
	 *
	 * @param state            the next state the user requests
	 * @param authMethodType   the method type the user requests
	 * @param tenantUrl        not used by the enrollment session
	 * @param requestHandler   the current request handler
	 * @param context          the current request context
	 * @param connection       the currently used DB connection
	 * @return the forward target information
	 * @throws WorkflowException if any error occurred during the building of the correct forward target
	 */
	@Override
	public Map<String, Object> resolveNextLoginStep(SessionState state, LoginMethod authMethodType, String tenantUrl,
			BaseRequestHandler requestHandler, RequestContext context, Connection connection) throws WorkflowException {
		// The iterator index still points at the first step after startLoginSession, so the first
		// call forwards to the same step that currentStep already names.
		if (steps.hasNext()) {
			// the user has not yet completed the onboarding. Move to the next page
			currentStep = steps.next();
			return forwardTo(buildStepUrl(currentStep));
		}

		// the user has completed the onboarding steps. Hence, we hand over to the
		// login session and move the user to the next step.
		Logger.info("Login/Enrollment: The enrollment for '" + getUserName() + "' was finished and now they can resume with the normal login process.");

		// The result is cast, so the handler must return a LoginSession here.
		LoginSession loginSession = (LoginSession) requestHandler.createSession(parentSession, getUserName(), 14, true);
		SecSignID freshSecSignId = null;
		try {
			// The user is loaded again instead of reusing getSecSignId(), so the login session
			// sees the data written during onboarding.
			freshSecSignId = loadSecSignId(getSecSignId().getName(), getOrgId(), context, connection);
		} catch (SQLException | ServiceException e) {
			throw new WorkflowException(
					"Failed to refresh the user from the db!", e);
		}

		// hand over the session data to the login session
		loginSession.setSessionData(getSessionData());
		// Session data must be handed over before startLoginSession runs on the login session.
		loginSession.startLoginSession(freshSecSignId, requestHandler, context, connection);
		loginSession.setUserFound(true);

		// The recorded steps are copied before close() ends this session.
		loginSession.addLoginSteps(getLoginSteps());
		close();

		// currentStep is the last step taken, or the first step if the queue was discarded before
		// any step ran.
		LoginMethod activeMethod = currentStep.loginMethod;

		// AUTH_METHOD steps carry a null method.
		if (currentStep.state != SessionState.AUTH_METHOD) {
			// don't overwrite this as we need a valid login method to perform in the next step
			loginSession.setActiveLoginMethod(activeMethod);
		}

		// The trusted device token is saved, and the session is only marked partially
		// authenticated.
		if (loginSession.isTrustedDeviceRequired()) {
			loginSession.saveTrustedDeviceToken(context, connection);
			loginSession.setPartiallyAuthenticated(true);
		}

		requestHandler.addCookie(loginSession.getCookie());

		loginSession.setTenantUrl(getTenantUrl());
		// A short timeout carries over to the login session.
		if (isShortSession()) {
			loginSession.useShortTimeout();
		}

		// make sure we don't have an OTP of an old enrollment session saved..
		try {
			// A failure here is only logged, and the handover still completes.
			SavedOtpDao dao = new SavedOtpDao(context, requestHandler.getDatabase());
			dao.deleteOtps(freshSecSignId.getUserId(), connection);
		} catch (SQLException | ServiceException e) {
			// this is not a critical error
			Logger.error(e, "Failed to delete the saved OTPs for user:" + getUserName());
		}

		// The default enrollment cookie is added before control passes to the login session.
		requestHandler.addCookie(createDefaultSettings());
		return loginSession.resolveNextLoginStep(null, null, null, requestHandler, context, connection);
	}

	@Override
	protected String buildStepUrl(LoginStep loginStep) {
		// Only the AUTH_METHOD page is mapped here. Every other state uses the base mapping.
		if (loginStep.state == SessionState.AUTH_METHOD) {
			return SessionPages.AUTH_METHOD_PAGE;
		}
		return super.buildStepUrl(loginStep);
	}

	/**
	 * Returns a cookie that specifies the default settings for a new enrollment session.
	 *
	 * @return the default settings used for an enrollment session
	 */
	public static CookieSpec createDefaultSettings() {
		// The cookie name matches getSessionIdName().
		return new CookieSpec("secsign-server-enrollment", null, null, true, false, true);
	}

	@Override
	protected boolean isStepAllowed(SessionState requestedState, LoginMethod method, boolean generateWarning) {
		// currentStep stays null until startLoginSession has run, so no step is allowed before
		// that.
		if(currentStep == null) {
			Logger.info("Login - Enrollment: failed to check if the current step is allowed " +
					"because the current step in Session is null.");
			return false;
		}

		SessionState sessionState = currentStep.state;
		LoginMethod allowedMethod = currentStep.loginMethod;
		// Both the state and the login method family must match the current step.
		boolean ok = sessionState == requestedState && isSameLoginFamily(method, allowedMethod);

		// The comparison is logged whether it passed or failed.
		if(generateWarning)
			Logger.info("Login - Enrollment: The user requested the state '" + requestedState
					+ "' and method '" + method + "' while the " +
					"session is of state '" + sessionState + "' and the method '" + allowedMethod);
		return ok;
	}

	@Override
	protected String dumpSession() {
		return super.dumpSession() + "\nLogin - SessionDump: The currently expected step is: " + currentStep;
	}

	@Override
	protected String getSessionIdName() {
		return "secsign-server-enrollment";
	}

	@Override
	public int getSessionType() {
		return 16;
	}

	@Override
	public SessionState getSessionState() {
		// Requires startLoginSession to have run first, because currentStep is null before that.
		return currentStep.state;
	}

	@Override
	public LoginMethod getActiveLoginMethod() {
		// This is null while the current step is AUTH_METHOD.
		return currentStep.loginMethod;
	}

	/**
	 * Sets the login session for which the onboarding is performed.
	 *
	 * @param session the parent login session
	 */
	public void reportLoginFailure(LoginSession session) {
		// Only stores the session. forwardToMethodSetup reads it back, and the handover uses it as
		// the parent.
		this.parentSession = session;
	}

	/**
	 * Returns the parent login session.
	 *
	 * @return the parent login session
	 */
	public LoginSession forwardToMethodSetup() {
		return parentSession;
	}

	@Override
	public boolean isRedirectDone() {
		// The redirect counts as done when the session is not prepared, when the step has no URL,
		// or when the forward target is "/".
		return !isPrepared() || StringUtils.isEmpty(buildStepUrl(currentStep)) || getForwardTarget().equals("/");
	}

	/**
	 * Returns whether the user needs to set up a further method.
	 *
	 * @return true if a further method needs to be set up
	 */
	public boolean completeOnboarding() {
		// Set only in startLoginSession, when no allowed method is a single step login type.
		return needsSetup;
	}

	/**
	 * A class that stores the information of all the login steps
	 * performed during an enrollment session
	 */
	private class EnrollmentSteps implements Iterator<LoginStep> {
		/** Stores the next steps in ascending order */
		private ArrayList<LoginStep> steps;
		/** The index of the next step that will be fetched */
		private int index;

		/**
		 * Creates a new {@code EnrollmentSteps}.
		 */
		public EnrollmentSteps() {
			steps = new ArrayList<>();
			index = 0;
		}

		/**
		 * Adds a new step to the onboarding procedure
		 *
		 * @param step   the step to be added
		 */
		public boolean addStep(LoginStep step) {
			// There is no duplicate check, so a step added twice also runs twice.
			return steps.add(step);
		}

		@Override
		public boolean hasNext() {
			// next() may only be called while this returns true.
			return index < steps.size();
		}

		@Override
		public LoginStep next() {
			// Past the end, get(index) throws IndexOutOfBoundsException.
			LoginStep step = steps.get(index);
			index++;
			return step;
		}

		/**
		 * Returns the first registered step in the {@code EnrollmentSteps}.
		 *
		 * @return the first step in the steps or {@code null} if no steps
		 *         have been registered in {@code EnrollmentSteps}
		 */
		public LoginStep getFirstStep() {
			// Does not move the index, so next() still returns this same step first.
			return !steps.isEmpty() ? steps.get(0) : null;
		}

		/**
		 * Returns a string representation of the EnrollmentSteps
		 *
		 * @return  a string version of {@code EnrollmentSteps}
		 */
		@Override
		public String toString() {
			// Callable only while hasNext() is true, because it reads steps.get(index).
			return "Steps: " + Arrays.toString(steps.toArray()) + " Current step: " + steps.get(index);
		}

	}

}

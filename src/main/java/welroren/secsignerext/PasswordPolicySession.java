package welroren.secsignerext;

/**
 * Marks the login session of a user who sets the password during the sign-up, under the password
 * policy: such a session may go to the password onboarding step at any time.
 */
public interface PasswordPolicySession {
}

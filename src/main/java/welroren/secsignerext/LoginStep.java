package welroren.secsignerext;

/**
 * Marks a request handler that is one step of the dashboard login (username, password, OTP, ...).
 * Such handlers run on login sessions and hand over to the next step through the session.
 */
public interface LoginStep {
}

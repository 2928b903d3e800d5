package welroren.secsignerext;

/**
 * Marks a session that the server itself runs on behalf of no signed-in person (internal jobs);
 * such a session may do what the permission checks of a person would otherwise decide.
 */
public interface SystemUser {
}

package welroren.secsignerext;

/**
 * The data a session of type 22 is created with.
 */
public class Type22SessionData {
}

package welroren.secsignerext;

/**
 * The data a session of type 13 is created with.
 */
public class Type13SessionData {
}

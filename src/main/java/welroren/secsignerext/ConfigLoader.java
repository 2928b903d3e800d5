package welroren.secsignerext;

/** Loads configurations. */
public class ConfigLoader {
}

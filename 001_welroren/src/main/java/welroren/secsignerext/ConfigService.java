package welroren.secsignerext;

/** Service for the configuration. */
public class ConfigService {
}

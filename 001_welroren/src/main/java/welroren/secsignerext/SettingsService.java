package welroren.secsignerext;

/** Service for settings. */
public class SettingsService {
}

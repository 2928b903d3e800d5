package welroren.secsignerext;

/** Service for the signature settings. */
public class SignatureSettingsService {
}

package welroren.secsignerext;

/** Service for external users. */
public class ExternalUserService {
}

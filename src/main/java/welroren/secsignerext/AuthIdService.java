package welroren.secsignerext;

/** Service for authentication IDs, handed out by {@link ServiceLocator}. */
public class AuthIdService {
}

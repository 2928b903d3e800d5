package welroren.secsignerext;

/** Second service for authentication IDs, handed out by {@link ServiceLocator}. */
public class AuthIdService2 {
}

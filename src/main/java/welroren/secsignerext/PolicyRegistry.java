package welroren.secsignerext;

/**
 * The licence policies of the running server, created once when {@link LicenceInfo} is loaded.
 */
final class PolicyRegistry
{
}

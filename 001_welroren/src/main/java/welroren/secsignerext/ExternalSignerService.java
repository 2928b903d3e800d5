package welroren.secsignerext;

/** Service for external signers. */
public class ExternalSignerService {
}

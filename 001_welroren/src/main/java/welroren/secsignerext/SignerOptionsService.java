package welroren.secsignerext;

/** Service for the options of signers. */
public class SignerOptionsService {
}

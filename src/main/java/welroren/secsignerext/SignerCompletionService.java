package welroren.secsignerext;

/** Service for completing signers. */
public class SignerCompletionService {
}

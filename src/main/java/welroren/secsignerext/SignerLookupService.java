package welroren.secsignerext;

/** Service that looks up signers. */
public class SignerLookupService {
}

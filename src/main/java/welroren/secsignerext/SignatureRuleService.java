package welroren.secsignerext;

/** Service for signature rules. */
public class SignatureRuleService {
}

package welroren.secsignerext;

/** Helper for signature configurations. */
public class SignatureConfigUtil {
}

package welroren.secsignerext;

/**
 * Policy checks of RSASSA-PSS signatures of CRLs.
 */
public class PssCrlVerifier extends CrlVerifier {
}

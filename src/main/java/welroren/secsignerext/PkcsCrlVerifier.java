package welroren.secsignerext;

/**
 * Policy checks of PKCS#1 v1.5 signatures of CRLs.
 */
public class PkcsCrlVerifier extends CrlVerifier {
}

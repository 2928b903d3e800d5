package welroren.secsignerext;

/** Service for signature certificates. */
public class SignatureCertificateService {
}

/*
 * Declares the signature portal endpoint type, adding nothing to its base class.
 */
package welroren.secsignerext;

public class SignaturePortalEndpoint extends RemSigAccountService {

}

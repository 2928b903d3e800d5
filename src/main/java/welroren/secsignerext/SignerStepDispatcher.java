/*
 * For a step signer that SignerType2 does not classify as external, delegate or sealing, this
 * deletes related observer entries through the ObserverDeleter DAO on the request-scoped
 * connection. Signers of the other three kinds are left untouched.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WflPfStepSigner;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class SignerStepDispatcher {

    @Injected
    private Connection connection;

    public void dispatch(WflPfStepSigner stepSigner, Long portfolioId) throws ServiceException, SQLException {
        // The checks below run in order, and the first match wins.
        SignerType2 signerType = new SignerType2(stepSigner);

        if (signerType.isExternal()) {
            // do nothing
        } else if (signerType.isDelegate()) {
            // do nothing
        } else if (signerType.isSealing()) {
            // do nothing
        } else {
            // Reached only when none of the three checks above matched; SQLException from the
            // delete propagates to the caller.
            DaoFactory.getDao(ObserverDeleter.class).delete(stepSigner, portfolioId, connection);
        }
    }
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfManager;

/** Service for the options of signers. */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class SignerOptionsService {

    @Injected
    private Connection connection;

    /**
     * The manager counterpart of SignerStepDispatcher.dispatch: manager entries of the signer's user
     * or group are deleted, except for external, delegate and sealing signers.
     */
    public void process(WflPfStepSigner stepSigner, Long portfolioId) throws ServiceException, SQLException {
        SignerType2 signerType = new SignerType2(stepSigner);
        if (signerType.isExternal() || signerType.isDelegate() || signerType.isSealing()) {
            return;
        }
        WorkflPfManager filter = new WorkflPfManager();
        filter.setWorkflPortfolioId(portfolioId);
        filter.setOwnerUserId(stepSigner.getUserIdId());
        filter.setGenericUserGroupId(stepSigner.getUserGroupId());
        DaoFactory.getDao(ManagerDeleter.class).delete(filter, connection);
    }
}
